/*
 * Base fragment that finds its component from its arguments and keeps a Realm open from onCreate
 * to onDestroy. It registers itself as an observer of the component and of the login provider only
 * between onResume and onPause.
 */
package de.seltatec.android.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;

import io.realm.Realm;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of a component's screen: finds its component from the "appComponentId" argument and hears
 * the component's and the login's notices while it is resumed.
 */
public class AppComponentFragment extends Fragment implements Observer {

    protected SeltatecAndroidApplication application;
    protected AppComponent appComponent;
    protected Realm realm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here because onCreate, which runs after onAttach, reads it.
        application = (SeltatecAndroidApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        // Expects arguments set by a newInstance factory; with none, getArguments returns null and
        // this line throws. A missing key falls back to id 0.
        appComponent = application.getAppComponent(getArguments().getInt("appComponentId", 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume and removing on pause keeps a paused fragment from handling
        // notices and from staying referenced by the observables.
        appComponent.addObserver(this);
        if (application.loginProvider != null) {
            // loginProvider may be null, so the same check is repeated in onPause.
            application.loginProvider.addObserver(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appComponent.deleteObserver(this);
        if (application.loginProvider != null) {
            application.loginProvider.deleteObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Empty, so subclasses override it only when they need to. It is called for both the component
     * and the login provider, which can be told apart by the observable argument.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
