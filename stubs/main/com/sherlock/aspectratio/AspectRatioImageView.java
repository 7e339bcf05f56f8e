package com.sherlock.aspectratio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the third-party AspectRatioImageView, which no registry serves: an ImageView
 * whose height follows its measured width by the ratio given with setWidthHeightRatio.
 */
public class AspectRatioImageView extends ImageView {
    private float widthHeightRatio;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width divided by height; 0 keeps the plain ImageView measuring.
     */
    public void setWidthHeightRatio(float ratio) {
        widthHeightRatio = ratio;
        requestLayout();
    }

    /**
     * Takes the whole width it is given and the height of the ratio, narrower when that height
     * does not fit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (widthHeightRatio <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(width / widthHeightRatio);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * widthHeightRatio);
        }
        setMeasuredDimension(width, height);
    }
}
