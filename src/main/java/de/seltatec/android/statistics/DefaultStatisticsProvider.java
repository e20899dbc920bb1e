/*
 * Statistics provider whose tracking and initialization calls all do nothing, for use where no
 * analytics backend is set up.
 */
package de.seltatec.android.statistics;

import android.app.Activity;
import android.content.Context;

/**
 * Default statistics provider - does nothing
 */
public class DefaultStatisticsProvider extends StatisticsProvider {

	@Override
	public void trackScreen(Activity activity, String screenName, String screenClass) {

	}

	@Override
	public void initialize(Context app) {

	}

	@Override
	public void trackSelection(String contentType, String objectId, String objectName) {

	}
}
