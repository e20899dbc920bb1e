// Stand-in for Firebase Analytics (firebase-analytics 16.x, not served for the support library).
// Records the screens and events it is given (getScreens, getScreenClasses, getEventNames, getEventParams).
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private final List<String> screens = new ArrayList<>();
    private final List<String> screenClasses = new ArrayList<>();
    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(screenName);
        screenClasses.add(screenClassOverride);
    }

    public void logEvent(String name, Bundle params) {
        // Records every name and bundle unchecked; Firebase drops events whose names or parameters
        // break its naming and count limits.
        eventNames.add(name);
        eventParams.add(params);
    }

    public List<String> getScreens() {
        return screens;
    }

    public List<String> getScreenClasses() {
        return screenClasses;
    }

    public List<String> getEventNames() {
        return eventNames;
    }

    public List<Bundle> getEventParams() {
        return eventParams;
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
