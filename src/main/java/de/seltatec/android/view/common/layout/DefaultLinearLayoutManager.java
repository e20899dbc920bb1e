package de.seltatec.android.view.common.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

/**
 * {@link LinearLayoutManager} that turns off predictive animations.
 * Feel free to extend LinearLayoutManager if you need other constructors.
 */
public class DefaultLinearLayoutManager extends LinearLayoutManager {

    public DefaultLinearLayoutManager(Context context) {
        super(context);
    }

    public DefaultLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public DefaultLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false stops RecyclerView from running the pre-layout pass used for predictive item
     * animations, so adapter changes animate without that pass.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
