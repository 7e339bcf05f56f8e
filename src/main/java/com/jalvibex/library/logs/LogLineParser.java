/*
 * Scans raw logcat text for the values a record header holds. parseNumber reads number runs out of
 * a char array into a ParseCursor, and its position lets the next call resume where the last one
 * stopped. findBracketedLine picks out a record's header as the line wrapped in square brackets.
 */
package com.jalvibex.library.logs;

import com.jalvibex.library.util.MathUtils;

import java.util.List;

class LogLineParser {

   /**
    * Returns the first character followed by everything from position on, e.g. "[ 01-02 x" with
    * position 7 gives "[ x"; position 1 returns the text unchanged.
    */
   static String keepFirstCharFrom(String message, int position) {
        char[] buffer = message.toCharArray();
        StringBuilder sb = new StringBuilder();
        sb.append(buffer[0]);
        for (int i = position; i < buffer.length; i++) {
            sb.append(buffer[i]);
        }
        return sb.toString();
    }

    /**
     * Skips only plain space characters from start and returns the character reached; it returns
     * null when the scan stops on the last index.
     */
    static Character findNextNonSpace(char[] src, int start) {
        int i = start;
        while (i < src.length && src[i] == ' ') {
            i++;
        }

        if (i == src.length - 1) {
            return null;
        }

        return src[i];
    }

    /**
     * Skips to the next run of MathUtils.NUMBER_CHARS at or after start, stores its value and the
     * index just past it in result. A run that begins with "0x" is read in base 16, e.g. "0x10"
     * gives 16; any other run is read in base 10, so "07" gives 7.
     */
    static void parseNumber(char[] src, int start, ParseCursor result) {
        String hexPrefix = "0x";
        // Cleared first, so a caller sees null whenever no number was stored.
        result.value = null;

        int i = start;
        while (i < src.length && !MathUtils.NUMBER_CHARS.contains(src[i])) {
            i++;
        }

        if (i == src.length - 1) {
            return;
        }

        String value = "";
        while (i < src.length && MathUtils.NUMBER_CHARS.contains(src[i])) {
            value += src[i];
            i++;
        }

        if (value.startsWith(hexPrefix)) {
            if (value.length() > hexPrefix.length()) {
                result.value = Integer.valueOf(value.substring(hexPrefix.length()), 16);
            }
        } else {
            // A decimal run too large for an int throws NumberFormatException, which parseEvent
            // catches.
            result.value = Integer.valueOf(value);
        }

        result.position = i;
    }

    /**
     * Returns the index of the first line that both starts with '[' and ends with ']', or -1 when
     * none does.
     */
    static int findBracketedLine(List<String> logRecords) {
        for (int i = 0; i < logRecords.size(); i++) {
            String line = logRecords.get(i);
            if (line.startsWith("[") && line.endsWith("]")) {
                return i;
            }
        }
        return -1;
    }
}
