/*
 * Holds the OTP and playback token of the playback a report is about; toJson, called by
 * ReportBody, writes both as fields, and org.json's put leaves out any key whose value is null.
 */
package com.ralronia.aegis.core.report;

import org.json.JSONException;
import org.json.JSONObject;

/** Which playback a report is about. */
public class ReportMeta {
    public final String otp;
    public final String playbackToken;

    public ReportMeta(String otp, String playbackToken) {
        this.otp = otp;
        this.playbackToken = playbackToken;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("otp", otp).put("playbackToken", playbackToken);
    }
}
