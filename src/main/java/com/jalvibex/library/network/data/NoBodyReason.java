/*
 * Lists why a body was not captured, each with the string stored in
 * NetworkEventGeneralCustom.no_body_reason; None stores null.
 */
package com.jalvibex.library.network.data;

import com.jalvibex.library.util.ObjectUtils;

public enum NoBodyReason
{
    SizeTooLarge("size_too_large"),
    UnsupportedContentType("unsupported_content_type"),
    NoContentType("no_content_type"),
    CantReadData("cant_read_data"),
    None(null),
    UnsupportedCharset("cant_read_data"),
    EncodedContent("cant_read_data");

    private String mValue;

    NoBodyReason(String value)
    {
        this.mValue = value;
    }

    String getValue()
    {
        return mValue;
    }

    static NoBodyReason getByString(String value)
    {
        // The first match in declaration order wins, so the string shared by three constants
        // always resolves to CantReadData.
        for (NoBodyReason reason : values())
        {
            if (ObjectUtils.equals(reason.getValue(), value))
            {
                return reason;
            }
        }

        return null;
    }
}
