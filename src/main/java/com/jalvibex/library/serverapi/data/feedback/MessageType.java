/*
 * Message sender, each constant tied to its JSON string. get returns the constant whose string
 * matches, e.g. "developer" gives Developer, or null when none does.
 */
package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.util.ObjectUtils;

public enum MessageType {
    Developer("developer"),
    User("user");

    private String mStrValue;

    private  MessageType(String strValue) {
        mStrValue = strValue;
    }

    @Override
    public String toString() {
        return mStrValue;
    }

    public static MessageType get(String strValue) {
        for (MessageType item : MessageType.values()){
            if (ObjectUtils.equals(item.toString(), strValue)) {
                return item;
            }
        }

        return null;
    }
}
