/*
 * Opens the Web component in the main activity and checks its WebView. The first page comes from
 * the local server, an http link is loaded in place, and a mail link goes to the system as a VIEW
 * intent without changing the page. The test then drives the fragment's options menu to check that
 * the back item calls goBack when history exists. The server is started inside the test and
 * stopped in finally, so a failing assertion still frees the port.
 */
package de.seltatec.android.view.external;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import contentserver.ContentServer;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ExternalContentFragmentTest {

    @Test
    public void theWebComponentLoadsItsPageKeepsLinksInsideAndHandsMailToTheSystem() throws Exception {
        ContentServer server = serveSampleContent();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            clickComponent(activity, "Web");
            WebView webView = (WebView) activity.findViewById(R.id.webview_html);
            ShadowWebView web = shadowOf(webView);
            assertEquals("http://127.0.0.1:18080/external.html", web.getLastLoadedUrl());

            // A true result means the client handled the URL itself, here by loading it into the
            // same WebView.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:18080/imprint.html"));
            assertEquals("http://127.0.0.1:18080/imprint.html", web.getLastLoadedUrl());
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:redaktion@magazin.example"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:redaktion@magazin.example", mail.getDataString());
            // The mail link must leave the WebView on the page it showed before.
            assertEquals("http://127.0.0.1:18080/imprint.html", web.getLastLoadedUrl());

            ExternalContentFragment fragment = (ExternalContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_content);
            RoboMenu menu = new RoboMenu(activity);
            fragment.onCreateOptionsMenu(menu, null);
            // setCanGoBack makes the shadow report history, so selecting the first item reaches
            // goBack, which getGoBackInvocations counts.
            web.setCanGoBack(true);
            fragment.onOptionsItemSelected(menu.getItem(0));
            // Item titles are the icons' asset paths, with back first and forward second.
            assertEquals("menu/icon_arrow_back.svg", menu.getItem(0).getTitle());
            assertEquals("menu/icon_arrow.svg", menu.getItem(1).getTitle());
            assertEquals(1, web.getGoBackInvocations());
        } finally {
            server.stop();
        }
    }
}
