/*
 * Pairs a ScreenCoverage decision with the list of rects it applies to.
 */
package com.jalvibex.library.hiding;

import java.util.List;

public class CoverageResult {
    public final ScreenCoverage coverage;
    public final List<CoveredRect> rects;

    public CoverageResult(ScreenCoverage coverage, List<CoveredRect> rects) {
        this.coverage = coverage;
        this.rects = rects;
    }
}
