/*
 * Checks the newsletter sign-up dialog that MainActivity opens for its "Newsletter" component: the
 * inline error for empty or malformed addresses, a successful sign-up recorded by a running
 * ContentServer, and failure both with no server and with a server whose secret refuses the
 * request's checksum. open builds a fresh activity and returns the view of the fragment tagged
 * "Newsletter". submit types an address, taps save and idles. error returns the error text only
 * while its view is visible and null otherwise, so waitFor can poll for results that arrive
 * asynchronously.
 */
package de.seltatec.android.view.newsletter;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.toast;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsletterDialogFragmentTest {

    /**
     * The exact texts the dialog shows, with the umlauts written as Unicode escapes.
     */
    private static final String INVALID = "Bitte geben Sie eine g\u00fcltige E-Mail-Adresse an.";
    private static final String FAILED = "Anmeldung nicht erfolgreich. Bitte versuchen Sie es sp\u00e4ter noch einmal.";

    /**
     * Replaced by each call to open; the waits read the fragment manager through it.
     */
    private MainActivity activity;

    @Test
    public void anEmptyAddressShowsTheErrorAndAGoodOneIsSignedUpWithAnAcceptedChecksum() throws Exception {
        // The finally block stops the server even when an assertion fails, so the port is free for
        // the next test.
        ContentServer server = serveSampleContent();
        try {
            View dialog = open();
            // An empty address is rejected before any request, so the error is already visible
            // after submit's idle.
            submit(dialog, "");
            assertEquals(INVALID, error(dialog));

            String address = "leser.news+app@magazin.example";
            submit(dialog, address);
            // A successful sign-up removes the dialog fragment, so this waits until no fragment
            // carries the tag.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Newsletter") == null);
            // The server recorded exactly one address, unchanged, including its plus sign.
            assertEquals(Collections.singletonList(address), server.getNewsletterAddresses());
            assertTrue(toast().startsWith("Anmeldung erfolgreich."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMalformedAddressNoServerOrARefusedChecksumShowTheirErrorsAndKeepTheDialog() throws Exception {
        // No server runs yet, so a well-formed address fails at the request rather than at
        // validation.
        View dialog = open();
        submit(dialog, "leser@");
        assertEquals(INVALID, error(dialog));
        submit(dialog, "leser@magazin.example");
        // The failed request reports back asynchronously, so this polls until an error is visible.
        waitFor(() -> error(dialog) != null);
        assertEquals(FAILED, error(dialog));

        // A content folder holding only a newsletter.secret file; the server checks the request's
        // checksum against it, and the test expects that check to fail.
        File folder = Files.createTempDirectory("newsletter").toFile();
        Files.write(new File(folder, "newsletter.secret").toPath(), "another-secret".getBytes());
        ContentServer server = ContentServer.start(folder, ContentServer.PORT);
        try {
            submit(dialog, "leser@magazin.example");
            waitFor(() -> error(dialog) != null);
            assertEquals(FAILED, error(dialog));
            // A refused sign-up stores nothing, enables the save button again, keeps the dialog
            // showing and raises no toast.
            assertTrue(server.getNewsletterAddresses().isEmpty());
            assertTrue(dialog.findViewById(R.id.button_newsletter_save).isEnabled());
            assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Newsletter")).getDialog().isShowing());
            assertNull(ShadowToast.getLatestToast());
        } finally {
            server.stop();
        }
    }

    private View open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickComponent(activity, "Newsletter");
        return activity.getSupportFragmentManager().findFragmentByTag("Newsletter").getView();
    }

    private static void submit(View dialog, String address) {
        ((EditText) dialog.findViewById(R.id.edittext_newsletter_email)).setText(address);
        dialog.findViewById(R.id.button_newsletter_save).performClick();
        idle();
    }

    private static String error(View dialog) {
        TextView error = (TextView) dialog.findViewById(R.id.textview_newsletter_error);
        // A hidden error view counts as no error even if it still holds text from an earlier
        // attempt.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
