/*
 * Launcher activity that shows every configured component as a button and swaps the chosen screen
 * into the content area. On a fresh start it also sets up billing, opens the initial component,
 * and loads an optional start-up message on a background task. Screens are created by reflection
 * from the component's class name, so each screen class must offer a static newInstance(int) and
 * be a Fragment or DialogFragment. Purchase results arriving in onActivityResult go to the store
 * provider first.
 */
package de.seltatec.android.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.xml.InitialAppMessageParser;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.shop.ShopFragment;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * The launcher: a row with the configured components by name above the content. A component's
 * screen is made from its ControllerClass through the static newInstance(int) every screen has:
 * a fragment replaces the content, a dialog fragment is shown over it.
 */
public class MainActivity extends BasicActivity implements ShopFragment.OnShopItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LinearLayout componentsLayout = (LinearLayout) findViewById(R.id.layout_main_components);
        // The variable is final so the anonymous listener can capture it; each button opens the
        // component from its own loop iteration.
        for (final AppComponent component : application.appComponents) {
            Button button = new Button(this);
            button.setText(component.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showComponent(component);
                }
            });
            componentsLayout.addView(button);
        }

        // After a recreation the fragment manager restores the screen and billing is set up.
        if (savedInstanceState == null) {
            if (application.storeProvider != null) {
                // optString gives an empty string when the config has no LicenseKey.
                application.storeProvider.initBilling(this, application.storeProvider.getConfig().optString("LicenseKey"));
            }
            // Without an initialComponent, the first configured component opens. An empty
            // component list throws here.
            showComponent(application.initialComponent != null ? application.initialComponent : application.appComponents.get(0));
            showInitialMessage();
        }
    }

    private void showComponent(AppComponent component) {
        try {
            // The static factory is invoked with a null target and the component id. Any failure
            // along the way, such as a missing class or method, or a screen that is not a
            // Fragment, is caught below and only logged.
            Object screen = Class.forName(component.getControllerClass()).getMethod("newInstance", int.class).invoke(null, component.getId());
            if (screen instanceof DialogFragment) {
                ((DialogFragment) screen).show(getSupportFragmentManager(), component.getName());
            } else {
                // The replace is not added to the back stack, so Back does not return to the
                // previous component's screen. Only fragments set the title; dialogs leave it as
                // it is.
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_content, (Fragment) screen).commit();
                setTitle(component.getName());
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not open component " + component.getName() + ": " + Log.getStackTraceString(e));
        }
    }

    /**
     * The given activity serves as the intent's context and starts the detail screen, passing the
     * book id as the "bookId" extra.
     */
    public void openBookDetail(String bookId, Activity activity, boolean animated) {
        Intent intent = new Intent(activity, BookDetailActivity.class);
        intent.putExtra("bookId", bookId);
        activity.startActivity(intent);
    }

    @Override
    public void onShopItemSelected(String bookId) {
        openBookDetail(bookId, this, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store provider sees the result first. Only results it does not claim, or all results
        // when there is no provider, go to the default handling.
        if (application.storeProvider == null || !application.storeProvider.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The message is an XML document at the configured Url; a message with block set can't be
     * closed.
     */
    private void showInitialMessage() {
        JSONObject messageConfig = application.configuration.getInitialMessage();
        // A missing config and a missing Url both give an empty url, which ends the method before
        // any task starts.
        final String url = messageConfig == null ? "" : messageConfig.optString("Url");
        if (url.isEmpty()) {
            return;
        }
        new AsyncTask<Void, Void, InitialAppMessageParser.InitialMessage>() {
            @Override
            protected InitialAppMessageParser.InitialMessage doInBackground(Void... params) {
                // Runs off the main thread because network access there is not allowed.
                // try-with-resources closes the stream after parsing.
                try (InputStream inputStream = new URL(url).openStream()) {
                    return new InitialAppMessageParser(inputStream).parseMessage();
                } catch (Exception e) {
                    Log.e("SELTATEC", "could not load initial message: " + e.getMessage());
                    // Null signals failure to onPostExecute, which then shows nothing.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final InitialAppMessageParser.InitialMessage message) {
                // onPostExecute runs on the main thread. A finishing activity can no longer show a
                // dialog window, so the dialog is skipped.
                if (message == null || isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(message.getTitle())
                        .setMessage(message.getLongtext())
                        .setCancelable(!message.isBlock());
                // A blocking message is not cancelable and gets no positive button, so Back and
                // taps outside the dialog can't close it.
                if (!message.isBlock()) {
                    // Falls back to "OK" when the message has no button title.
                    builder.setPositiveButton(message.getButtonTitle() != null ? message.getButtonTitle() : "OK", null);
                }
                if (message.getLinkAndroid() != null) {
                    builder.setNeutralButton(message.getLinkButtonTitle(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Hands the Android link to a matching viewer app through an
                            // ACTION_VIEW intent.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLinkAndroid())));
                        }
                    });
                }
                builder.show();
            }
        }.execute();
    }
}
