/*
 * Collects up to four optional drawables through chained setters. build turns them into a state
 * list, adding the entries in a fixed priority order.
 */
package de.seltatec.android.core.utils.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds a StateListDrawable; the first matching state wins: disabled, pressed, selected, normal.
 */
public class StateDrawableBuilder {

    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private Drawable pressedDrawable;
    private Drawable disabledDrawable;

    public StateDrawableBuilder setNormalDrawable(Drawable drawable) {
        normalDrawable = drawable;
        return this;
    }

    public StateDrawableBuilder setSelectedDrawable(Drawable drawable) {
        selectedDrawable = drawable;
        return this;
    }

    public StateDrawableBuilder setPressedDrawable(Drawable drawable) {
        pressedDrawable = drawable;
        return this;
    }

    public StateDrawableBuilder setDisabledDrawable(Drawable drawable) {
        disabledDrawable = drawable;
        return this;
    }

    public StateListDrawable build() {
        // Each call makes a new StateListDrawable, but it holds the same drawable instances the
        // setters stored.
        StateListDrawable drawable = new StateListDrawable();
        if (disabledDrawable != null) {
            // A negated attribute id matches when that state is absent, so this entry applies to
            // views that are not enabled.
            drawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
        }
        if (pressedDrawable != null) {
            drawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        }
        if (selectedDrawable != null) {
            drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        }
        if (normalDrawable != null) {
            // An empty state set matches every state, so it must be added last or it would hide
            // every entry after it. A builder with no drawables set yields an empty
            // StateListDrawable.
            drawable.addState(new int[0], normalDrawable);
        }
        return drawable;
    }
}
