package com.jalvibex.library.feedback;

public class FeedbackState {

    /**
     * The kind of error shown in the chat's loading row.
     */
    public enum ErrorKind {
        NetworkRelated,
        General
    }

    public boolean loading;
    public boolean historyLoaded;
    public ErrorKind error;
}
