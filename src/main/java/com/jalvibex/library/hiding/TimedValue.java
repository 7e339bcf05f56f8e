package com.jalvibex.library.hiding;

import com.jalvibex.library.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a value with the millisecond time it was recorded; lists of these are kept in ascending
 * time order.
 */
public class TimedValue<T> implements Timestamped {
    public final T value;
    public final long timestamp;

    TimedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Collects values whose lifetime, from their own timestamp to the next item's, overlaps the
     * window; results come newest first.
     */
    public static<T> List<T> valuesInRange(final List<? extends TimedValue<T>> sourceList,
                                           final long endTime, final long durationMs, boolean addLast) {
        List<T> result = new ArrayList<>();
        // need to add overlapped items only, suppose there is single item in the range, but actually it represents
        // previous range as well. in this case we do not want to add it since it is too old and not relevant.

        //continue from end to start to find all overlaps
        for (int i = sourceList.size() - 1; i > 0; i --) {
            TimedValue<T> prevItem = sourceList.get(i - 1);
            TimedValue<T> nextItem = sourceList.get(i);

            if (MathUtils.overlaps(prevItem.timestamp, nextItem.timestamp, endTime - durationMs, endTime)) {
                result.add(prevItem.value);
            } else if (prevItem.timestamp < endTime) {
                //this is our first item that is too old, we should not consider rest of the list
                break;
            }
        }

        if (sourceList.size() > 0) {
            TimedValue<T> lastItem = sourceList.get(sourceList.size() - 1);

            // The last item has no successor, so its lifetime is treated as a single instant
            // unless addLast forces it in.
            if (addLast || MathUtils.overlaps(lastItem.timestamp, lastItem.timestamp, endTime - durationMs, endTime)) {
                result.add(lastItem.value);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "CoordinatesInfo{" +
                "Coordinates=" + value +
                ", Timestamp=" + timestamp +
                '}';
    }
}
