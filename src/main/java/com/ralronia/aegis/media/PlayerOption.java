package com.ralronia.aegis.media;

/** The metadata of the media that a player has loaded. */
public class PlayerOption {
    public final String mediaId;
    public final String title;
    /** Milliseconds. */
    public final long duration;

    public PlayerOption(String mediaId, String title, long duration) {
        this.mediaId = mediaId;
        this.title = title;
        this.duration = duration;
    }
}
