package com.jalvibex.library.feedback;

public class FeedbackOptions {

    /**
     * The category of a feedback report.
     */
    public enum Category {
        NetworkRelated,
        General
    }

    public boolean attachScreenshot;
    public boolean attachLogs;
    public Category category;
}
