/*
 * Makes a GridView as tall as all of its rows, by replacing the height limit it is measured
 * against, so a scroll view around it can scroll the whole grid.
 */
package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that is as tall as all its rows, for use inside a scroll view.
 */
public class ContentSizedGridView extends GridView {

    public ContentSizedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // it can carry; with AT_MOST, GridView then measures every row instead of the parent's
        // height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
