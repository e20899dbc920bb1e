/*
 * Drives the EPUB reader end to end. Each test serves the sample content, gets the Read intent
 * from the book's detail screen, starts the reader activity and waits for the EpubReaderFragment's
 * WebView. Because no page script runs, pageFinished and call stand in for the page by invoking
 * the WebViewClient's onPageFinished and the JSInterface methods. The RecordingWebView shadow and
 * last then report the URLs the fragment loads in reply. Settings and positions kept outside the
 * activity are checked by destroying it and opening again.
 */
package de.seltatec.android.view.reader.epubreader;

import static de.seltatec.android.AppTestSupport.copySampleContent;
import static de.seltatec.android.AppTestSupport.downloadBook;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.pressRead;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The EPUB sample book from its detail screen. A WebView runs no script here: the test calls
 * JSInterface as the page would and checks what the fragment asks of the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpubReaderFragmentTest.RecordingWebView.class)
public class EpubReaderFragmentTest {

    /**
     * Id of the sample book; it is also the name of the book's folder under booksPath and of its
     * files under books/ in the served content.
     */
    private static final String ID = "ratgeber-ausbildung";
    /**
     * Two chapters; the first label has spaces around it, which the chapter list must trim.
     */
    private static final String TOC = "[{\"label\":\" Der Weg zur Ausbildung \",\"href\":\"kapitel1.xhtml\",\"subitems\":[]},"
            + "{\"label\":\"Prüfung und Abschluss\",\"href\":\"kapitel2.xhtml\",\"subitems\":[]}]";
    /**
     * An EPUB CFI position that pageChanged reports and that the next open must return to.
     */
    private static final String PLACE = "epubcfi(/6/4!/4/2/1:0)";
    /** The origin the fragment answers for the page: its assets and the book's epub.epub. */
    private static final String PAGE = "https://appassets.androidplatform.net/";
    /**
     * Start of the call the fragment makes once the page has finished loading; tests append the
     * four remaining arguments, which are "0, '', 0.0, 2.0" when no settings are saved.
     */
    private static final String LOAD_EPUB = "javascript:loadEpub('" + PAGE + "epub.epub', ";

    /** Keeps every URL the fragment loads, "javascript:" calls into the page included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled by every shadowed WebView; tests read this list through urls() and clear it to
         * watch one step at a time.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating keeps ShadowWebView's own record, which last() reads.
            super.loadUrl(url);
        }
    }

    /**
     * Started only by download(), so it stays null in a test that never downloads.
     */
    private ContentServer server;
    private File www;
    private Realm realm;
    private Intent readIntent;
    private ActivityController<ReaderContainerActivity> controller;
    private ReaderContainerActivity reader;
    /**
     * The WebView of the current open(); each reopen replaces it.
     */
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        Realm.deleteRealm(null);
        // Copies the sample content to a folder that download() serves and that a test may change
        // first.
        www = copySampleContent();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        // Stopped only when download() started it.
        if (server != null) server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void readOpensTheBookInTheEpubReaderWhichKeepsThePlaceForTheNextOpen() throws Exception {
        download();
        open();
        // The first and only load so far is the page's index, taken from the fragment's origin.
        assertEquals(Arrays.asList(PAGE + "epubreader/index.html"), urls());
        // Opening unpacked the book's epub.epub into its folder under booksPath.
        assertTrue(new File(app().booksPath, ID + "/epub.epub").isFile());
        pageFinished();
        // With no saved settings, the book is loaded with the default arguments.
        assertEquals(LOAD_EPUB + "0, '', 0.0, 2.0);", last());
        call("ready");
        // There is no saved place yet, so ready only asks the page for its contents.
        assertEquals(Arrays.asList("javascript:getToc()"), urls());

        call("pageChanged", PLACE, "Prüfung und Abschluss", "kapitel2.xhtml");
        // pageChanged stores the position on the Book record straight away.
        assertEquals(PLACE, book().getLastPositionEpub());

        // Destroying the activity and reopening it checks what was kept outside the activity.
        controller.pause().stop().destroy();
        open();
        pageFinished();
        call("ready");
        // Now ready first goes to the saved place, quoted as a JSON string, and then asks for the
        // contents.
        assertEquals(Arrays.asList("javascript:goto(" + JSONObject.quote(PLACE) + ")", "javascript:getToc()"), urls());
    }

    @Test
    public void theChaptersMenuListsTheTableOfContentsOnceAndATapGoesToTheChapter() throws Exception {
        download();
        open();
        pageFinished();
        call("ready");
        call("initializeChapters", TOC);
        call("initializeChapters", TOC); // a page that sends its contents again repeats no entries

        // Opens the menu, which shows this fragment's chapter list.
        reader.findViewById(R.id.image_button_reader_container_menu).performClick();
        idle();
        ListView list = (ListView) reader.findViewById(R.id.listview_epubreader_chapters);
        // Two entries, not four, even though the contents arrived twice.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The label is shown trimmed.
        assertEquals("Der Weg zur Ausbildung", ((TextView) row.findViewById(R.id.textview_reader_chapters_page_title)).getText().toString());
        // Tapping the second row sends its href to the page and closes the menu.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("javascript:goto(\"kapitel2.xhtml\");", last());
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_container_menu).getVisibility());
    }

    @Test
    public void settingsReachThePageAndAreKeptForTheNextOpen() throws Exception {
        download();
        open();
        pageFinished();
        reader.findViewById(R.id.image_button_reader_container_menu).performClick();
        idle();
        ((ViewGroup) reader.findViewById(R.id.layout_reader_container_menu_icons)).findViewWithTag("submenuButton2").performClick();
        idle();
        // Cleared after the settings panel opens, so only the four setting changes are recorded.
        urls().clear();
        ((ViewGroup) reader.findViewById(R.id.layout_epubreader_settings_fonts)).getChildAt(1).performClick();
        ((SeekBar) reader.findViewById(R.id.seekbar_epubreader_font_size)).setProgress(3);
        ((SeekBar) reader.findViewById(R.id.seekbar_epubreader_line_height)).setProgress(4);
        reader.findViewById(R.id.switch_reader_menu_header).performClick();
        // The second font button, font size step 3, line height step 4 and the night switch come
        // out as these four calls, in this order; step 3 gives 2.0 and step 4 gives 8.0.
        assertEquals(Arrays.asList("javascript:setFont('Georgia')", "javascript:setFontSize(2.0)", "javascript:setLineHeight(8.0)", "javascript:setModeNight();"), urls());
        // The font choice is kept as its index, 1, under this preference key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reader).getInt("lvb_preferences_epubreader_font", 0));

        controller.pause().stop().destroy();
        open();
        pageFinished();
        // The reopened reader loads the book with the kept settings instead of "0, '', 0.0, 2.0".
        assertEquals(LOAD_EPUB + "1, 'Georgia', 2.0, 8.0);", last());
    }

    @Test
    public void aBookDownloadedAsABareEpubFileOpensInTheEpubReaderToo() throws Exception {
        // Extracts epub.epub from the sample zip into a bare books/ID.epub file beside it.
        try (ZipFile zip = new ZipFile(new File(www, "books/" + ID + ".zip"))) {
            Files.copy(zip.getInputStream(zip.getEntry("epub.epub")), new File(www, "books/" + ID + ".epub").toPath());
        }
        File index = new File(www, "channelindex.xml");
        // Points the channel index at the .epub instead of the .zip, so the download fetches the
        // bare file.
        FileUtils.write(index, FileUtils.readFileToString(index, "UTF-8").replace("books/" + ID + ".zip", "books/" + ID + ".epub"), "UTF-8");
        download();
        open();
        pageFinished();
        assertEquals(LOAD_EPUB + "0, '', 0.0, 2.0);", last());
        // The fragment serves exactly the downloaded bytes as epub.epub.
        assertArrayEquals(Files.readAllBytes(new File(www, "books/" + ID + ".epub").toPath()), served("epub.epub"));
    }

    @Test
    public void theBookGetsNoFileAccessAndThePageAndTheBookComeFromTheFragment() throws Exception {
        download();
        open();
        WebSettings settings = webView.getSettings();
        // None of the three file-access settings may be on; the page and the book are served by
        // the WebViewClient instead, as the next two checks show.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        // The index page served from the reader's assets loads epubreader.js relative to the
        // origin.
        assertTrue(new String(served("epubreader/index.html"), "UTF-8").contains("<script src=\"epubreader.js\"></script>"));
        assertArrayEquals(Files.readAllBytes(new File(app().booksPath, ID + "/epub.epub").toPath()), served("epub.epub"));
    }

    /** Book detail of the sample: Download, the host's part, then Read. */
    private void download() throws Exception {
        // Serves www on the fixed port; pressRead(downloadBook(ID)) goes through the detail screen
        // and returns the intent that Read would send.
        server = ContentServer.start(www, ContentServer.PORT);
        readIntent = pressRead(downloadBook(ID));
    }

    /** Read on the detail screen: the reader unpacks the book and shows its EPUB reader. */
    private void open() {
        controller = Robolectric.buildActivity(ReaderContainerActivity.class, readIntent).setup();
        reader = controller.get();
        // Both the fragment tagged "readerfragment" and its WebView must exist before webView can
        // be used.
        waitFor(() -> reader.getSupportFragmentManager().findFragmentByTag("readerfragment") instanceof EpubReaderFragment
                && reader.findViewById(R.id.webview_epub) != null);
        webView = (WebView) reader.findViewById(R.id.webview_epub);
    }

    /** What the page's WebViewClient answers for a URL under PAGE. */
    private byte[] served(String path) throws Exception {
        Uri url = Uri.parse(PAGE + path);
        // Asks the client directly with a GET sub-resource request whose headers are null. The
        // whole response stream is read, and a URL the client does not answer gives a
        // NullPointerException.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }).getData().readAllBytes();
    }

    private void pageFinished() {
        // Stands in for the WebView finishing the index page, which is when the fragment sends
        // loadEpub.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE + "epubreader/index.html");
    }

    /**
     * Invokes the JSInterface method the page would call, looked up by name with one String
     * parameter per argument.
     */
    private void call(String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets invoke reach the method even when the bridge's class is not public.
        m.setAccessible(true);
        // Cleared first, so urls() afterwards lists only what this call caused.
        urls().clear();
        m.invoke(bridge, (Object[]) args);
        // Runs whatever the call left on the main looper before the caller checks urls().
        idle();
    }

    private List<String> urls() {
        // The same list that RecordingWebView fills, reached through Robolectric's shadow of
        // webView.
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    private String last() {
        // The last URL loaded, whether or not urls() has been cleared since.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private Book book() {
        // The sample book's stored record, or null if it is missing.
        return realm.where(Book.class).equalTo("id", ID).findFirst();
    }

    private static SeltatecAndroidApplication app() {
        return (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }
}
