/*
 * Static helpers for arrays, lists and sets: emptiness checks that accept null, a set whose
 * elements are held weakly, array-to-list copying, index lookup under a caller-supplied equality,
 * and a key-set accessor that passes null through.
 */
package com.jalvibex.library.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils {

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Backed by a WeakHashMap, so an element drops out once nothing else references it; like that
     * map, the set is not synchronized.
     */
    public static <T> Set<T> newWeakSet() {
        Map<T, Boolean> map = new WeakHashMap<>();
        return Collections.newSetFromMap(map);
    }

    public static <T> List<T> toList(T[] array) {
        List<T> list = new ArrayList<>();

        for (T item : array) {
            list.add(item);
        }

        return list;
    }

    /**
     * Returns the first index i where areEqual(list.get(i), value) holds, or -1; the list item is
     * always the first argument.
     */
    public static <T> int indexOf(List<? extends T> list, T value, EqualityChecker<T> equalityChecker) {
        for (int i = 0; i < list.size(); ++i) {
            T item = list.get(i);
            if (equalityChecker.areEqual(item, value)) {
                return i;
            }
        }

        return -1;
    }
    
    public static <T> Set<T> keySetOrNull(ConcurrentHashMap<T, ?> map) {
        if (map == null) {
            return null;
        }

        return map.keySet();
    }
}
