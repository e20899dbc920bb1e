/*
 * Checks that the main screen, whether started through the launcher intent or built directly,
 * shows the shop first and then swaps in whichever component is picked by its title. It also
 * checks that the message configured on the content server appears as a dialog over the shop. Each
 * test runs against the sample content served by the ContentServer that startServer starts and
 * stopServer stops, so the activity always loads from the local server. The texts helper collects
 * every TextView string in a view tree, so a dialog's contents can be checked without knowing its
 * layout.
 */
package de.seltatec.android.view;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.copySampleContent;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.view.external.ExternalContentFragment;
import de.seltatec.android.view.imprint.ImprintDialogFragment;
import de.seltatec.android.view.shop.ShopFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The server for the current test; aBlockingMessageCantBeClosed replaces it, so stopServer
     * always stops whichever instance is running last.
     */
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = serveSampleContent();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherShowsTheInitialComponentThenTheChosenOnes() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the package's own launch intent proves MainActivity is the launcher entry, not
        // merely that it can be built.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // setup() alone leaves posted work pending; idle lets fragment transactions and content
        // loading finish before the fragment is looked up.
        idle();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ShopFragment);
        assertNotNull(activity.findViewById(R.id.recyclerview_shop_list));

        clickComponent(activity, "Web");
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ExternalContentFragment);
        assertNotNull(activity.findViewById(R.id.webview_html));
        assertEquals("Web", activity.getTitle());

        // The imprint opens as a dialog fragment found by its tag, so the content fragment
        // underneath must still be the external one afterwards.
        clickComponent(activity, "Impressum");
        ImprintDialogFragment imprint = (ImprintDialogFragment) fragments.findFragmentByTag("Impressum");
        assertTrue(imprint.getDialog().isShowing());
        assertTrue(fragments.findFragmentById(R.id.layout_main_content) instanceof ExternalContentFragment);
    }

    @Test
    public void theConfiguredMessageShowsOverTheShopAndItsLinkOpens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The message only appears after the server answers, so the test polls until the latest
        // dialog is an AlertDialog instead of asserting right after setup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // Walks the window's decor view because the title and body sit in views that AlertDialog
        // has no getters for.
        List<String> texts = texts(message.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Willkommen im Magazin",
                "Die neue Ausgabe ist da. Im Kiosk finden Sie alle Ausgaben, unter News die aktuellen Nachrichten.")));
        assertEquals("Weiter", message.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_content) instanceof ShopFragment);

        // The neutral button carries the message's link; clicking it must start a VIEW intent for
        // the served external page.
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:18080/external.html", link.getDataString());
    }

    @Test
    public void aBlockingMessageCantBeClosed() throws Exception {
        // The running server is stopped first because the replacement binds the same
        // ContentServer.PORT.
        server.stop();
        File folder = copySampleContent();
        File file = new File(folder, "message.xml");
        // Sets the block flag in a copied message.xml, so the shared sample content stays
        // unchanged; the capital T means the app must accept that spelling as true.
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8)
                .replace("<block>false</block>", "<block>True</block>"), StandardCharsets.UTF_8);
        server = ContentServer.start(folder, ContentServer.PORT);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        // A blocking message can't be cancelled and hides its positive button, which leaves the
        // neutral link button as its only way forward.
        assertFalse(shadowOf(message).isCancelable());
        assertEquals(View.GONE, message.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("Mehr erfahren", message.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    /**
     * Depth-first and pre-order: a TextView's own text is added before its children's, and the
     * loop condition checks for ViewGroup before each cast, so other views add nothing further; it
     * returns the same list it was given.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
