package de.seltatec.android.view.newsletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsletterDialogFragmentTest {

    private static final String INVALID = "Bitte geben Sie eine g\u00fcltige E-Mail-Adresse an.";
    private static final String FAILED = "Anmeldung nicht erfolgreich. Bitte versuchen Sie es sp\u00e4ter noch einmal.";

    private MainActivity activity;

    @Test
    public void anEmptyAddressShowsTheErrorAndAGoodOneIsSignedUpWithAnAcceptedChecksum() throws Exception {
        ContentServer server = ContentServer.start(ContentServer.SAMPLE_CONTENT, ContentServer.PORT);
        try {
            View dialog = open();
            submit(dialog, "");
            assertEquals(INVALID, error(dialog));

            String address = "leser.news+app@magazin.example";
            submit(dialog, address);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Newsletter") == null);
            assertEquals(Collections.singletonList(address), server.getNewsletterAddresses());
            TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
            assertTrue(toast.getText().toString().startsWith("Anmeldung erfolgreich."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMalformedAddressNoServerOrARefusedChecksumShowTheirErrorsAndKeepTheDialog() throws Exception {
        View dialog = open();
        submit(dialog, "leser@");
        assertEquals(INVALID, error(dialog));
        submit(dialog, "leser@magazin.example");
        waitFor(() -> error(dialog) != null);
        assertEquals(FAILED, error(dialog));

        File folder = Files.createTempDirectory("newsletter").toFile();
        Files.write(new File(folder, "newsletter.secret").toPath(), "another-secret".getBytes());
        ContentServer server = ContentServer.start(folder, ContentServer.PORT);
        try {
            submit(dialog, "leser@magazin.example");
            waitFor(() -> error(dialog) != null);
            assertEquals(FAILED, error(dialog));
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
        ViewGroup components = (ViewGroup) activity.findViewById(R.id.layout_main_components);
        for (int i = 0; i < components.getChildCount(); i++) {
            if ("Newsletter".equals(((Button) components.getChildAt(i)).getText().toString())) {
                components.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("Newsletter").getView();
    }

    private static void submit(View dialog, String address) {
        ((EditText) dialog.findViewById(R.id.edittext_newsletter_email)).setText(address);
        dialog.findViewById(R.id.button_newsletter_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(View dialog) {
        TextView error = (TextView) dialog.findViewById(R.id.textview_newsletter_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
