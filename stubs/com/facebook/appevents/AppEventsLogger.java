// Stand-in for Facebook's AppEventsLogger (facebook-core; the real one needs the SDK set up by a manifest provider).
// Keeps the activated application (getActivatedApplication).
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private static Application activatedApplication;

    public static void activateApp(Application application) {
        // Only stored here; the SDK's activateApp starts automatic app event logging.
        activatedApplication = application;
    }

    public static Application getActivatedApplication() {
        return activatedApplication;
    }
}
