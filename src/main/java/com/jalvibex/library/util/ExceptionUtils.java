/*
 * Walks a cause chain, of live throwables or of recorded crash exception records, and reports
 * whether any link matches a given exception class.
 */
package com.jalvibex.library.util;

import com.jalvibex.library.data.CrashInfo;

public class ExceptionUtils {
    public static boolean hasSpecificException(Throwable e, Class<? extends Throwable> clazz) {
        while (e != null) {
            if (clazz.isInstance(e)) {
                return true;
            }
            e = e.getCause();
        }

        return false;
    }

    /**
     * Records carry only a class name, so matching is by exact name, and a subclass of clazz does
     * not match.
     */
    public static boolean hasSpecificException(CrashInfo.ExceptionInfo exceptionInfo, Class<? extends Throwable> clazz) {
        String clazzName = clazz.getName();

        while (exceptionInfo != null) {
            if (clazzName.equals(exceptionInfo.name)) {
                return true;
            }
            exceptionInfo = exceptionInfo.cause;
        }

        return false;
    }

    private ExceptionUtils() { }
}
