package de.seltatec.android.view.common.layout;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A simple {@link GridLayoutManager} that changes span count (number of columns)
 * according to the specified column width.
 *
 * It adapts number of columns according to the device's width
 */
public class VarColumnGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private int minSpanCount;

    /**
     * Constructor
     * @param context
     * @param columWidth        The with of the columns
     * @param minSpanCount      The min span count
     */
    public VarColumnGridLayoutManager(Context context, int columWidth, int minSpanCount) {
        super(context, 1);
        this.columnWidth = columWidth;
        this.minSpanCount = minSpanCount;
    }

    private void updateSpanCount() {
        // Columns = available width / columnWidth; e.g. 1080 / 300 gives 3. columnWidth must not
        // be 0, or the integer division throws.
        int spanCount = this.getWidth() / columnWidth;
        // A result below minSpanCount, as when the width is still 0 before the first layout, falls
        // back to minSpanCount. setSpanCount rejects values below 1.
        if (spanCount < this.minSpanCount) {
            spanCount = this.minSpanCount;
        }
        setSpanCount(spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The span count must be updated before the super call so this layout pass uses the
        // current width.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
