package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.Track;

/** What the video host offers for a video: its tracks, and what a download of it needs. */
public class DownloadOptions {
    /** Set when the options were asked for with an OTP, else null. */
    public final String otp;
    /** Set when the options were asked for with a token, else null. */
    public final String token;
    public final String mediaId;
    public final String playbackInfo;
    public final String customPlayerId;
    public final String title;
    /** Milliseconds. */
    public final long duration;
    /** The HLS master playlist. */
    public final String manifestUrl;
    /** When the licence of a download ends, in epoch milliseconds. */
    public final long licenseExpiry;
    /** Video variants, then audio languages, then caption languages; each track's id is its index. */
    public final Track[] availableTracks;

    public DownloadOptions(String otp, String token, String mediaId, String playbackInfo,
                           String customPlayerId, String title, long duration, String manifestUrl,
                           long licenseExpiry, Track[] availableTracks) {
        this.otp = otp;
        this.token = token;
        this.mediaId = mediaId;
        this.playbackInfo = playbackInfo;
        this.customPlayerId = customPlayerId;
        this.title = title;
        this.duration = duration;
        this.manifestUrl = manifestUrl;
        this.licenseExpiry = licenseExpiry;
        this.availableTracks = availableTracks;
    }
}
