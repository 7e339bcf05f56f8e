/*
 * Pairs a report kind with an issue severity, both fixed at construction and read through getters.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.data.IssueSeverity;

public class Report {
    public enum Type {
        Bug("bug"),
        Crash("crash"),
        Error("error");

        private String mStringValue;

        /**
         * Each constant stores its lowercase label, which toString returns in place of the
         * constant name, so Crash prints as crash.
         */
        Type(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }

    private final Type mType;
    private final IssueSeverity mSeverity;

    public Report(Type type, IssueSeverity severity) {
        mType = type;
        mSeverity = severity;
    }

    public Type getType() {
        return mType;
    }

    public IssueSeverity getSeverity() {
        return mSeverity;
    }
}
