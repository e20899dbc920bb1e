/*
 * Sizes a cover image from its measured width and a ratio set at run time, so the slot has its
 * final height before the image arrives. A new ratio triggers a new layout pass. Without a usable
 * ratio, the size from ImageView stands.
 */
package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width by a fixed ratio (height / width), so covers line up
 * before they are loaded. Without a usable ratio it measures like an ImageView.
 */
public class CoverImageView extends ImageView {

    /**
     * Height divided by width; it stays 0 until setImageRatio is called, which counts as unset.
     */
    private float imageRatio;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        // Without a new layout pass, the new ratio would only apply at the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // NaN also fails the > 0 test, so zero, negative, NaN and infinite ratios keep ImageView's
        // size; with width 300 and ratio 1.4, the height is round(420.0) = 420.
        if (imageRatio > 0 && !Float.isInfinite(imageRatio)) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, Math.round(width * imageRatio));
        }
    }
}
