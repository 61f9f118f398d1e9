package com.ralronia.aegis.media;

public class Chapter {
    public final String title;
    /** Seconds from the start of the media. */
    public final int startTime;

    public Chapter(String title, int startTime) {
        this.title = title;
        this.startTime = startTime;
    }
}
