/*
 * Three load outcomes whose toString yields a lowercase string, e.g. Failed prints "failed".
 */
package com.jalvibex.library.serverapi.data;

public enum LoadStatus {
    Completed("completed"),
    Failed("failed"),
    Aborted("aborted");

    private String mStringValue;

    LoadStatus(String stringValue) {
        mStringValue = stringValue;
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
