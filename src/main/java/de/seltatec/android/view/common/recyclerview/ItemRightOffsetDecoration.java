/*
 * Adds a fixed horizontal gap after every RecyclerView item, read once from a dimension resource.
 */
package de.seltatec.android.view.common.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a gap of the given dimension to the right of each item.
 */
public class ItemRightOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;

    public ItemRightOffsetDecoration(Context context, @DimenRes int offsetId) {
        // The dimension is converted to whole pixels once here, not on every layout.
        offset = context.getResources().getDimensionPixelSize(offsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the gap, the last one included; top, left and bottom stay 0.
        outRect.set(0, 0, offset, 0);
    }
}
