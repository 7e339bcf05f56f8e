package com.jalvibex.library.feedback;

import java.util.ArrayList;

/**
 * Hears the texts of new developer messages in the feedback chat. Called on a background thread.
 */
public interface OnNewFeedbackListener {
    void onNewFeedback(ArrayList<String> developerMessageTexts);
}
