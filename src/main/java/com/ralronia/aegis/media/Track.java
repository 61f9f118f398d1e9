package com.ralronia.aegis.media;

import androidx.media3.common.C;

/**
 * A track of the media. Its type is one of media3's C.TRACK_TYPE_* values: audio, video or
 * text.
 */
public class Track {
    /** Given to VdoPlayer.setSelectedTracks, lets the player choose the video track again. */
    public static final Track SET_ADAPTIVE = new Track(-1, C.TRACK_TYPE_VIDEO, null, null, 0);
    /** Given to VdoPlayer.setSelectedTracks, turns captions off. */
    public static final Track DISABLE_CAPTIONS = new Track(-2, C.TRACK_TYPE_TEXT, null, null, 0);

    public final int id;
    public final int type;
    public final String language;
    public final String label;
    /** Bits per second, 0 when unknown. */
    public final int bitrate;

    public Track(int id, int type, String language, String label, int bitrate) {
        this.id = id;
        this.type = type;
        this.language = language;
        this.label = label;
        this.bitrate = bitrate;
    }
}
