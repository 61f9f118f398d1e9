package com.ralronia.aegis.core.feedback;

import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.List;

/** The categories a user can pick for feedback, as string resource ids. */
public final class FeedbackOptions {
    public static final List<Integer> options = Arrays.asList(
            R.string.vdo_feedback_video_not_playing,
            R.string.vdo_feedback_video_quality,
            R.string.vdo_feedback_audio,
            R.string.vdo_feedback_captions,
            R.string.vdo_feedback_other);

    private FeedbackOptions() {
    }
}
