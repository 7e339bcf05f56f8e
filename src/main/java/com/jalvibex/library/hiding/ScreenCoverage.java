package com.jalvibex.library.hiding;

/**
 * Represents the coverage type of the screen.
 * {@link #None} indicates that nothing needs to be done.
 * {@link #WholeScreen} indicates that the whole screen must be covered.
 * {@link #Rects} indicates that only some rectangular parts of the screen must be covered.
 */
public enum ScreenCoverage {
    None,
    Rects,
    WholeScreen
}
