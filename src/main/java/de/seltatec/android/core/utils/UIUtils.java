/*
 * Small display helpers: one reads the default display's metrics, the other widens a checkbox's
 * left padding by 7dp converted to pixels.
 */
package de.seltatec.android.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.CheckBox;

public class UIUtils {

	@SuppressWarnings("deprecation")
	public static DisplayMetrics getDisplayMetrics (Context activity) {
		DisplayMetrics display = new DisplayMetrics();
		WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(display);

		return display;
	}

	/**
	 * adds 7dp to the left padding of the checkbox
	 * @param checkbox
	 * @param context
	 */
	@SuppressWarnings("deprecation")
	public static void addLeftPadding(CheckBox checkbox, Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;

		// Rounds 7dp to pixels, so density 1.5 gives 11 and 2.0 gives 14; the amount is added to
		// the current padding, so each call widens it again.
		checkbox.setPadding(checkbox.getPaddingLeft()+(int)(7*scale+0.5f), checkbox.getPaddingTop(), checkbox.getPaddingRight(), checkbox.getPaddingBottom());
	}
}
