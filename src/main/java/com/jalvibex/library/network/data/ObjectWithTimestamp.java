/*
 * Tags a value with a timestamp, which is compared against System.currentTimeMillis when a map of
 * such values is pruned by age.
 */
package com.jalvibex.library.network.data;

import java.util.Iterator;
import java.util.Map;

public class ObjectWithTimestamp<T>
{
    public long Timestamp;
    public T Object;

    public ObjectWithTimestamp(long timestamp, T object)
    {
        this.Timestamp = timestamp;
        this.Object = object;
    }

    public static void removeOldValuesFromMap(Map<String, ? extends ObjectWithTimestamp<?>> map,
                                              long keepTimePeriodMs) {
        long currentTime = System.currentTimeMillis();

        Iterator<? extends ObjectWithTimestamp<?>> iterator = map.values().iterator();
        while (iterator.hasNext()) {
            // Drops entries strictly older than the cutoff; with now at 10000 and a 3000 ms
            // period, an entry at 6999 is removed and one at 7000 is kept.
            if (iterator.next().Timestamp < currentTime - keepTimePeriodMs) {
                iterator.remove();
            }
        }
    }
}
