/*
 * Caller-defined equality test, as used by CollectionUtils.indexOf.
 */
package com.jalvibex.library.util;

public interface EqualityChecker<T> {

    boolean areEqual(T first, T second);
}
