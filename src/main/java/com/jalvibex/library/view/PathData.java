/*
 * Holds a stroke's points together with the view size they were captured at, and rebuilds an
 * android.graphics.Path from them either unscaled or scaled to a new width. Scaling uses the same
 * factor on both axes, derived from the width alone. The class is Parcelable so strokes survive
 * being saved and restored.
 */
package com.jalvibex.library.view;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings({"MagicNumber", "PublicField"})
public class PathData implements Parcelable
{
    public final ArrayList<PointF> points = new ArrayList<PointF>();

    public void setSize(final int width, final int height)
    {
        this.width = width;
        this.height = height;
    }

    // Ratio of the target size to the captured width: width 400 and dimension 200 give 0.5. A
    // width of 0 yields Infinity, or NaN when dimension is also 0.
    public float normalize(final int dimension)
    {
        return (float)dimension / this.width;
    }

    public Path toPath()
    {
        return this.buildPath(1.0f);
    }

    public Path getPathAt(final int dimension)
    {
        return this.buildPath(this.normalize(dimension));
    }

    public PointF getPointAt(final int pathIndex, final int dimension)
    {
        final float scale = this.normalize(dimension);
        return this.scalePoint(this.points.get(pathIndex), scale);
    }

    // Moves to the first point, curves through the interior points using each previous point as
    // control, then draws a line to the last point. One point yields only a moveTo; two points
    // yield a moveTo and one line.
    private Path buildPath(final float scale)
    {
        Path result = new Path();

        if (this.points.size() > 0)
        {
            PointF p = this.scalePoint(this.points.get(0), scale);
            result.moveTo(p.x, p.y);

            for (int i = 1; i < this.points.size() - 1; i++)
            {
                final PointF cp = p;

                p = this.scalePoint(this.points.get(i), scale);
                result.quadTo(cp.x, cp.y, p.x, p.y);
            }

            if (this.points.size() > 1)
            {
                final PointF lp = this.scalePoint(this.points.get(this.points.size() - 1), scale);
                result.lineTo(lp.x, lp.y);
            }
        }

        return result;
    }

    private PointF scalePoint(final PointF point, final float scale)
    {
        if (scale == 1.0f)
        {
            // At scale 1 the stored instance itself is returned, not a copy.
            return point;
        }

        return new PointF(point.x * scale, point.y * scale);
    }

    public int width;
    public int height;

    public PathData()
    {
    }

    private PathData(final Parcel parcel)
    {
        // The version is read only to advance the parcel; the remaining reads follow the order of
        // writeToParcel.
        @SuppressWarnings("UnusedDeclaration") final int version = parcel.readInt();

        this.width = parcel.readInt();
        this.height = parcel.readInt();

        this.points.addAll(parcel.createTypedArrayList(PointF.CREATOR));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags)
    {
        // Format version, read and ignored by the parcel constructor.
        parcel.writeInt(1);

        parcel.writeInt(this.width);
        parcel.writeInt(this.height);

        parcel.writeTypedList(this.points);
    }

    public static final Parcelable.Creator CREATOR = new Creator<PathData>()
    {
        public PathData createFromParcel(Parcel parcel)
        {
            return new PathData(parcel);
        }
        public PathData[] newArray(int size)
        {
            return new PathData[size];
        }
    };
}
