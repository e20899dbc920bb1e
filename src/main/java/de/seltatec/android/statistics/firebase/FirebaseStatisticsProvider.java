/*
 * Forwards screen views and content selections to Firebase Analytics. initialize must run before
 * either tracking method, because the analytics field stays null until then.
 */
package de.seltatec.android.statistics.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.seltatec.android.statistics.StatisticsProvider;

/**
 * Firebase statistics provider implementation
 */
public class FirebaseStatisticsProvider extends StatisticsProvider {

	private FirebaseAnalytics analytics;

	@Override
	public void trackScreen(Activity activity, String screenName, String screenClass) {
		this.analytics.setCurrentScreen(activity, screenName, screenClass);
	}

	@Override
	public void initialize(Context app) {
		this.analytics = FirebaseAnalytics.getInstance(app);
	}

	@Override
	public void trackSelection(String contentType, String objectId, String objectName) {
		// Builds a SELECT_CONTENT event whose content type, item id and item name parameters come
		// straight from the three arguments.
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, objectId);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, objectName);
		this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
}
