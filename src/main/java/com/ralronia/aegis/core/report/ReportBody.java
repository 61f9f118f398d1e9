/*
 * Bundles a playback token with the report's meta and content, and toString serialises the three
 * into one JSON object, nesting meta and content through their own toJson.
 */
package com.ralronia.aegis.core.report;

import org.json.JSONException;
import org.json.JSONObject;

/** A playback report as the video host's report endpoint takes it; toString() gives its JSON. */
public class ReportBody {
    public final String playbackToken;
    public final ReportMeta meta;
    public final ReportContent content;

    public ReportBody(String playbackToken, ReportMeta meta, ReportContent content) {
        this.playbackToken = playbackToken;
        this.meta = meta;
        this.content = content;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("playbackToken", playbackToken)
                    .put("meta", meta.toJson())
                    .put("content", content.toJson())
                    .toString();
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one so toString keeps its
            // signature; a null meta or content fails earlier with a NullPointerException.
            throw new IllegalStateException(e);
        }
    }
}
