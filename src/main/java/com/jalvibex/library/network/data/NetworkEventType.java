/*
 * Names the kinds of network events together with the lowercase strings compared against
 * NetworkEvent.type.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.util.ObjectUtils;

public enum NetworkEventType
{
    Before("before"),
    Complete("complete"),
    Redirect("redirect"),
    Errors("errors"),
    WebSocket("websocket");

    private String mStringValue;

    NetworkEventType(String stringValue)
    {
        mStringValue = stringValue;
    }

    @Override
    public String toString()
    {
        return mStringValue;
    }

    public static NetworkEventType getByString(String type)
    {
        // Linear scan over the constants that returns null for an unknown string; for example,
        // "error" matches nothing because the constant's string is "errors".
        for (NetworkEventType value : values())
        {
            if (ObjectUtils.equals(value.toString(), type))
            {
                return value;
            }
        }

        return null;
    }
}
