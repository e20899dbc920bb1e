/*
 * Checks the imprint dialog. It first shows the imprint and terms text from the app configuration,
 * then replaces the imprint with HTML fetched from the server and stores that HTML under a
 * preferences key. The stored copy is kept even when the dialog was closed before the fetch
 * finished. The last test swaps in a configuration whose terms are enabled but carry no privacy
 * statements, and expects the imprint alone. open clicks the Impressum component and returns the
 * dialog's WebView, and shown reads what was last loaded into it through loadDataWithBaseURL.
 */
package de.seltatec.android.view.imprint;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.configuration.ApplicationConfigurationPlist;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImprintDialogFragmentTest {

    @Test
    public void theImprintShowsTheConfiguredTextAndTermsThenTheFetchedTextAndKeepsIt() throws Exception {
        // The activity is built before any server runs, so the fetch fails and the configured text
        // stays.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Server down: the configured imprint and the terms are shown and stay.
        String configured = shown(open(activity));
        assertTrue(configured, configured.contains("12345 Musterstadt") && configured.contains("Anmeldedaten nur auf diesem"));
        assertTrue(configured, configured.contains(activity.getString(R.string.lvb_info_terms_and_conditions)));

        ContentServer server = serveSampleContent();
        try {
            ((ImprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Impressum")).dismiss();
            // The first dialog was dismissed above, so open shows a new one, and that dialog's
            // fetch now reaches the server.
            WebView webView = open(activity);
            // Waits until the WebView is reloaded with something other than the configured text,
            // which means the fetched answer arrived.
            waitFor(() -> !shown(webView).equals(configured));
            String fetched = "<h3>Impressum</h3><p>Magazin Verlag, Musterweg 1, 12345 Musterstadt</p><p>Stand: vom Server geladen</p>";
            // The fetched HTML replaces only the imprint; the privacy line from the configuration
            // is still shown.
            assertTrue(shown(webView), shown(webView).contains(fetched) && shown(webView).contains("Anmeldedaten nur auf diesem"));
            // The fetched HTML is stored verbatim under this preferences key.
            assertEquals(fetched, PreferenceManager.getDefaultSharedPreferences(activity).getString("lvb_preferences_imprint_de", ""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theFetchedImprintIsKeptWhenTheDialogWasClosedBeforeItArrived() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentServer server = serveSampleContent();
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add); // the fetch waits until the dialog is gone
        try {
            open(activity);
            ((ImprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Impressum")).dismiss();
            idle();
            // The queued fetch runs only after the dismissal has been processed, which proves its
            // result is stored even with no dialog left to show it.
            fetches.forEach(Runnable::run);
            idle();
            String kept = PreferenceManager.getDefaultSharedPreferences(activity).getString("lvb_preferences_imprint_de", "");
            assertTrue(kept, kept.contains("Stand: vom Server geladen"));
        } finally {
            // Restores the normal executor so that later tests run their async tasks as usual.
            ShadowPausedAsyncTask.reset();
            server.stop();
        }
    }

    @Test
    public void enabledTermsWithoutPrivacyStatementsStillShowTheImprint() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        app.configuration = new ApplicationConfigurationPlist(new JSONObject()
                .put("LVBImprint", app.configuration.getImprint())
                .put("LVBTermsAndConditions", new JSONObject().put("Enabled", true)).toString());
        // The configuration now holds only the imprint and Enabled terms with no statements, so
        // the terms text must be left out while the imprint still shows.
        String shown = shown(open(activity));
        assertTrue(shown, shown.contains("12345 Musterstadt") && !shown.contains(activity.getString(R.string.lvb_info_terms_and_conditions)));
    }

    /**
     * Fails right here unless the dialog is showing; the WebView comes from the fragment's own
     * view.
     */
    private static WebView open(MainActivity activity) {
        clickComponent(activity, "Impressum");
        ImprintDialogFragment imprint = (ImprintDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Impressum");
        assertTrue(imprint.getDialog().isShowing());
        return (WebView) imprint.getView().findViewById(R.id.webview_imprint);
    }

    /**
     * Returns the data string of the last loadDataWithBaseURL call on this WebView.
     */
    private static String shown(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
