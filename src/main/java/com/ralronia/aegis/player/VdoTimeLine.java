package com.ralronia.aegis.player;

/** The timeline of the media being played. */
public class VdoTimeLine {
    /** Milliseconds, or -1 while unknown. */
    public final long duration;

    public VdoTimeLine(long duration) {
        this.duration = duration;
    }
}
