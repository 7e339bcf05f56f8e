/*
 * Throws an ArithmeticException by dividing one by zero parsed from a string, so nothing is
 * logged.
 */
package com.jalvibex.library;

import com.jalvibex.library.util.JalvibexLogger;

class CrashTestHelper
{
    static void throwTestCrash()
    {
        JalvibexLogger.logInfo("CrashTestHelper", String.valueOf(1 / Integer.parseInt("0")));
    }
}
