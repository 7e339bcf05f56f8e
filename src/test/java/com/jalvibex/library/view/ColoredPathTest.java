package com.jalvibex.library.view;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColoredPathTest {
    /**
     * Strokes leave the editor as a parcelled activity result and are replayed on a bitmap of
     * another width.
     */
    @Test
    public void strokesSurviveParcellingAndScaleToTheTargetWidth() {
        PathData data = new PathData();
        data.setSize(200, 100);
        data.points.add(new PointF(10, 20));
        data.points.add(new PointF(50, 60));
        ArrayList<ColoredPath> paths = new ArrayList<>();
        paths.add(new ColoredPath(data, 0xFFF44336));

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(paths);
        parcel.setDataPosition(0);
        @SuppressWarnings("unchecked")
        ArrayList<ColoredPath> copy = parcel.createTypedArrayList(ColoredPath.CREATOR);
        parcel.recycle();

        assertEquals(1, copy.size());
        assertEquals(0xFFF44336, copy.get(0).color);
        PathData copied = copy.get(0).pathData;
        assertEquals(200, copied.width);
        assertEquals(100, copied.height);
        assertEquals(new PointF(50, 60), copied.points.get(1));
        assertEquals(new PointF(100, 120), copied.getPointAt(1, 400));
    }
}
