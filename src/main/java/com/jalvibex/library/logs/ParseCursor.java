/*
 * Mutable result of LogLineParser.parseNumber: the index reached and the parsed value.
 */
package com.jalvibex.library.logs;

public class ParseCursor {
    public int position;
    public Integer value;
}
