/*
 * Declares the analytics calls the app makes: one-time initialization with a Context, screen-view
 * tracking tied to an activity, and content-selection tracking by type, id and name.
 */
package de.seltatec.android.statistics;

import android.app.Activity;
import android.content.Context;

/**
 * Abstract statistics provider which must be implemented to allow app-specific
 * tracking of user behavior
 */
public abstract class StatisticsProvider {

	public abstract void trackScreen(Activity activity, String screenName, String screenClass);
	public abstract void initialize(Context app);
	public abstract void trackSelection(String contentType, String objectId, String objectName);

}
