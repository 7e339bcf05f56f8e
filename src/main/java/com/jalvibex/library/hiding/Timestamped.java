package com.jalvibex.library.hiding;

import java.util.List;

/*package*/ interface Timestamped {
    long getTimestamp();

    class Expiry {
        /**
         * Drops the oldest entry while the next one is already older than the window, so the
         * newest entry before the cutoff stays and still covers the window start.
         */
        static void removeExpired(RectHistory history, long window) {
            long currentTime = System.currentTimeMillis();
            // leave at least one item in the history
            while (history.getRects().size() > 1 && history.getRects().get(1).getTimestamp() < currentTime - window) {
                history.removeAt(0);
            }
        }

        /**
         * Same rule as above, applied to a plain list; an empty or single-item list is never
         * touched.
         */
        static void removeExpired(List<? extends Timestamped> list, long window) {
            long currentTime = System.currentTimeMillis();

            // leave at least one item in the history
             while (list.size() > 1 && list.get(1).getTimestamp() < currentTime - window) {
                list.remove(0);
            }
        }
    }
}
