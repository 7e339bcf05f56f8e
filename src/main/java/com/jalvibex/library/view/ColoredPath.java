/*
 * Parcelable pairing a stroke's PathData with the ARGB color it was drawn in, so DrawingView can
 * save and restore its list of strokes.
 */
package com.jalvibex.library.view;

import android.os.Parcel;
import android.os.Parcelable;

public class ColoredPath implements Parcelable
{
    public ColoredPath(final PathData pathData, final int color)
    {
        this.pathData = pathData;
        this.color = color;
    }

    private ColoredPath(final Parcel parcel)
    {
        // A format version is written first for future changes; it is read only to advance the
        // parcel and is not checked.
        @SuppressWarnings("UnusedDeclaration") final int version = parcel.readInt();

        // Fields must be read in the same order writeToParcel writes them: version, path data,
        // then color.
        this.pathData = parcel.readParcelable(ColoredPath.class.getClassLoader());
        this.color = parcel.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags)
    {
        parcel.writeInt(1);

        parcel.writeParcelable(this.pathData, 0);
        parcel.writeInt(this.color);
    }

    public static final Parcelable.Creator CREATOR = new Creator<ColoredPath>()
    {
        public ColoredPath createFromParcel(Parcel parcel)
        {
            return new ColoredPath(parcel);
        }
        public ColoredPath[] newArray(int size)
        {
            return new ColoredPath[size];
        }
    };

    public PathData pathData;
    public int color;
}
