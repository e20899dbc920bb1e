/*
 * Base activity that stores the application and opens one Realm instance for each activity
 * lifetime.
 */
package de.seltatec.android.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's activities: gives them the application and a Realm that is open from onCreate
 * to onDestroy.
 */
public class BasicActivity extends AppCompatActivity {

    protected SeltatecAndroidApplication application;
    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (SeltatecAndroidApplication) getApplication();
        // Realm instances are counted per thread and must be closed, which is why onDestroy closes
        // this one. Subclasses can use realm once super.onCreate has returned.
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
