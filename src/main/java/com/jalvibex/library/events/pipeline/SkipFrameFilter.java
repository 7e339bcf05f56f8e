/*
 * Drops touch events that fall inside skipped-frame intervals marked by Start and End markers. The
 * constructor cleans the marker list in place: it collapses runs of the same type, then removes
 * zero-length pairs. apply then walks the list and pairs each Start with the marker after it.
 */
package com.jalvibex.library.events.pipeline;

import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.CollectionUtils;

import java.util.List;

public class SkipFrameFilter implements EventFilter<TouchEvent> {
    /**
     * The list passed in is modified in place by the constructor.
     */
    private List<SkipFrameEvent> skipFrames;

    public SkipFrameFilter(List<SkipFrameEvent> skipFrames) {
        this.skipFrames = skipFrames;
        if (this.skipFrames != null) {
            normalizeFrames();
            removeMatchedPairs();
        }
    }

    @Override
    public TouchEvent apply(TouchEvent ev) {
        // A null or empty marker list, or a null event, passes the event through unchanged.
        if (CollectionUtils.isEmpty(skipFrames) || ev == null) {
            return ev;
        }

        int i = 0;
        while (i < skipFrames.size()) {
            SkipFrameEvent se = skipFrames.get(i);

            // A leading End marks a skip already running at the start, so touches more than 50 ms
            // before it are dropped.
            if (i == 0 && se.type == SkipFrameEvent.Type.End &&
                    ev.timestamp < se.timestamp - 50) {
                return null;
            }
            // A trailing Start opens a skip with no end, so touches more than 50 ms after it are
            // dropped.
            if (i == skipFrames.size() - 1 && se.type == SkipFrameEvent.Type.Start &&
                    ev.timestamp > se.timestamp + 50) {
                return null;
            }

            // With Start 1000 and End 2000, a touch at 1500 is dropped, while touches at 1040 or
            // 1960 fall in the margins and are kept.
            if (i + 1 < skipFrames.size() && se.type == SkipFrameEvent.Type.Start) {
                SkipFrameEvent nse = skipFrames.get(i + 1);
                // drop touches inside a skipped interval, keeping a 50 ms margin at both ends

                if (ev.timestamp > se.timestamp + 50 &&
                        ev.timestamp < nse.timestamp - 50) {
                    return null;
                }

                i += 2;
            } else {
                // Reached for a leading End, or for a final Start already handled above.
                ++i;
            }
        }

        return ev;
    }

    /**
     * Collapses each run of same-type markers to one, keeping the earliest Start and the latest
     * End so the widest interval survives. For example, S1 S2 E3 E4 becomes S1 E4. Counters i and
     * start are adjusted as elements are removed.
     */
    private void normalizeFrames() {
        int start = 0;
        SkipFrameEvent.Type type = null;
        for (int i = 0; i < skipFrames.size(); ++i) {
            SkipFrameEvent sf = skipFrames.get(i);
            int count = 0;
            int idx = 0;
            if (sf.type != type && type != null) {
                count = i - start - 1;
                idx = i - 1;
            } else if (i == skipFrames.size() - 1) {
                count = i - start;
                idx = i;
            }

            for (int j = 0; j < count; ++j) {
                if (type == SkipFrameEvent.Type.Start) {
                    skipFrames.remove(idx--);
                } else {
                    skipFrames.remove(start);
                }
                --i;
            }
            if (sf.type != type) {
                start = i;
                type = sf.type;
            }
        }
    }

    private void removeMatchedPairs() {
        int i = 0;
        while (i < skipFrames.size()) {
            SkipFrameEvent sf = skipFrames.get(i);
            if (sf.type == SkipFrameEvent.Type.Start && i + 1 < skipFrames.size() &&
                    skipFrames.get(i + 1).type == SkipFrameEvent.Type.End) {
                // Equal timestamps make an empty interval; both markers are removed and i is left
                // unchanged so the next marker is checked. Otherwise the pair is stepped over
                // whole.
                if (skipFrames.get(i).timestamp == skipFrames.get(i + 1).timestamp) {
                    skipFrames.remove(i);
                    skipFrames.remove(i);
                    continue;
                } else {
                    i += 2;
                    continue;
                }
            }
            ++i;
        }
    }
}
