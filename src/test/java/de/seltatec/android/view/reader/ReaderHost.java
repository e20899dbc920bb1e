/*
 * Test helpers that drive the reader activity under Robolectric the way a user and the WebView
 * host would. startReader builds the activity and then calls waitFor, which keeps calling idle
 * until the footer text from pages is non-empty. The later helpers look up views by id or tag on
 * that running activity. swipe, openPanel and pageImage act on it through touch events, clicks and
 * the page WebView's own client, and each one idles afterwards so its effects reach the next
 * assertion.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import de.seltatec.android.view.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Test helper, not a test: what the user and the WebView host do around the reader. */
public final class ReaderHost {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private ReaderHost() {
    }

    /** Runs the main looper with the clock moving, so layout passes and posted work happen. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Checks the condition and advances the main looper 100 ms between checks; it fails with
     * "timed out" once 15 seconds of wall-clock time have passed. The final idle lets work posted
     * while the condition turned true run before the caller asserts.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        idle();
    }

    /** The reader the intent starts, once its first page shows. */
    public static ActivityController<ReaderContainerActivity> startReader(Intent intent) {
        ActivityController<ReaderContainerActivity> controller = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup();
        // An empty footer means no page has been shown yet.
        waitFor(() -> pages(controller.get()).length() > 0);
        return controller;
    }

    /** The footer's page text, e.g. "Seite 2 von 4". */
    public static String pages(ReaderContainerActivity reader) {
        return ((TextView) reader.findViewById(R.id.textview_reader_container_pagenumbers)).getText().toString();
    }

    public static ViewPager pager(ReaderContainerActivity reader) {
        return (ViewPager) reader.findViewById(R.id.readerpager);
    }

    /** A finger swiping the page to the left, to the next one. */
    public static void swipe(ReaderContainerActivity reader) {
        ViewPager pager = pager(reader);
        long start = SystemClock.uptimeMillis();
        // The touch starts at 90% of the width, half way down. Each of six steps moves a further
        // 12% of the width to the left, 10 ms apart, and the sixth step is the lift. With a width
        // of 1000 the finger goes down at 900, moves through 780, 660, 540, 420 and 300, and lifts
        // at 180.
        float x = pager.getWidth() * 0.9f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, step < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - step * pager.getWidth() * 0.12f, y, 0));
        }
        idle();
    }

    /** The WebView the reader shows at a pager position. */
    public static WebView page(ReaderContainerActivity reader, int position) {
        // The lookup is by the tag "page" plus the pager position, so a position whose page is not
        // among the pager's views gives null.
        return (WebView) pager(reader).findViewWithTag("page" + position);
    }

    public static String html(WebView page) {
        // Returns only the HTML of the most recent loadDataWithBaseURL call on that WebView.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** Opens the side menu (its first panel shows) and then the panel of the 1-based menu button. */
    public static void openPanel(ReaderContainerActivity reader, int button) {
        // The menu button is clicked only while the overlay is hidden, so a call made with the
        // menu already open goes straight to the panel button.
        if (reader.findViewById(R.id.layout_reader_container_menu_overlay).getVisibility() != View.VISIBLE) {
            reader.findViewById(R.id.image_button_reader_container_menu).performClick();
            idle();
        }
        ((ViewGroup) reader.findViewById(R.id.layout_reader_container_menu_icons)).findViewWithTag("submenuButton" + button).performClick();
        idle();
    }

    /**
     * The WebView's part for the first page image its HTML names: Robolectric's WebView keeps no
     * frame, so the size the pager measured is set, then the page's WebViewClient is asked.
     */
    public static Bitmap pageImage(WebView page, int pageNumber) {
        Matcher src = Pattern.compile("src=\"(file://[^\"]+/preview/big/" + pageNumber + "\\.jpg)\"").matcher(html(page));
        assertTrue(src.find());
        // Setting the view's right and bottom fields by reflection gives it a frame of the
        // measured size before the client is asked.
        ReflectionHelpers.setField(page, "mRight", page.getMeasuredWidth());
        ReflectionHelpers.setField(page, "mBottom", page.getMeasuredHeight());
        Uri url = Uri.parse(src.group(1));
        // Builds a minimal GET request for that URL, not for the main frame, with an empty header
        // map.
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        // Fails unless the client answers with a JPEG; a null answer fails here with a
        // NullPointerException.
        assertEquals("image/jpeg", response.getMimeType());
        // Decodes the returned stream into the bitmap the caller inspects.
        return BitmapFactory.decodeStream(response.getData());
    }
}
