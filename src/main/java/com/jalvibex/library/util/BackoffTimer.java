/*
 * Produces growing delays for repeated attempts, either by multiplying the previous delay by
 * factor or by following a sequence that starts 0, initialDelay and then multiplies; reset returns
 * to the start, and once isExhausted holds the value stops changing.
 */
package com.jalvibex.library.util;

public class BackoffTimer {
    private long initialDelay;
    private long current;
    private int count;
    private int maxCount;
    private float factor;
    private boolean useSequence;

    public BackoffTimer(long initialDelay, int maxCount, float factor, boolean useSequence) {
        this.initialDelay = initialDelay;
        this.maxCount = maxCount;
        this.factor = factor;
        this.useSequence = useSequence;
        reset();
    }

    public void reset() {
        current = initialDelay;
        count = 0;
    }

    /**
     * Example without sequence, with initialDelay 100, factor 2 and maxCount 4: calls return 100,
     * 200 and 400, then 400 on every later call because count has reached 3.
     */
    public long next() {
        if (isExhausted()) {
            return current;
        }

        if (useSequence) {
            current = nextSequenceValue();
        } else {
            float f = (count == 0) ? 1f : factor;
            current = (long) (current * f);
        }

        ++count;
        return current;
    }

    public boolean isExhausted() {
        return count >= (maxCount - 1);
    }

    /**
     * With the sequence, count 0 gives 0 and count 1 gives initialDelay; each later step rounds
     * current times factor.
     */
    private long nextSequenceValue() {
        switch (count) {
            case 0: return 0;
            case 1: return initialDelay;
            default: return Math.round(current * factor);
        }
    }
}
