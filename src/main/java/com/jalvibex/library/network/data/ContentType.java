/*
 * Mutable holder for a content type's main type and subtype strings.
 */
package com.jalvibex.library.network.data;

public class ContentType
{
    public ContentType(String type, String subtype)
    {
        Type = type;
        SubType = subtype;
    }

    public String Type;
    public String SubType;
}
