package com.jalvibex.library.util;

/**
 * Marker for generic types; declares no methods.
 */
public interface TypeMarker<T> {
}
