/*
 * Exercises the sample book's hotspots in the PDF reader: what each tapped hotspot starts, the
 * hotspot list panel and its icon switch, the sharing panel's download and print, and switching to
 * the EPUB reader for an article. downloadAndRead registers the app's content provider, starts the
 * sample server, downloads the book and starts the reader at page 1; tearDown closes the Realm
 * instance, stops the server and deletes the store. Every tap goes through tap, which checks that
 * the page's HTML carries the onclick call and then calls the same method on the JSInterface
 * registered on that page's WebView, so no JavaScript has to run. RecordingPrintManager, installed
 * as a shadow, captures the print job so its document can be written out and compared.
 */
package de.seltatec.android.view.reader;

import static de.seltatec.android.AppTestSupport.downloadBook;
import static de.seltatec.android.AppTestSupport.pressRead;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.view.reader.ReaderHost.html;
import static de.seltatec.android.view.reader.ReaderHost.idle;
import static de.seltatec.android.view.reader.ReaderHost.openPanel;
import static de.seltatec.android.view.reader.ReaderHost.page;
import static de.seltatec.android.view.reader.ReaderHost.pages;
import static de.seltatec.android.view.reader.ReaderHost.startReader;
import static de.seltatec.android.view.reader.ReaderHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.contentprovider.ContentProviderExternalFile;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.epubreader.EpubReaderFragment;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sample book's hotspots, downloaded and open at page 1. Page 1: internal link to page 3, https,
 * mailto, http and file link; page 2: video, audio, slideshow, info popup and an article.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderEnrichmentsTest.RecordingPrintManager.class)
public class ReaderEnrichmentsTest {

    /**
     * One id serves for the download, the Realm lookup and the unpacked folder.
     */
    private static final String BOOK = "magazin-2024-01";

    private final SeltatecAndroidApplication application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    /**
     * The book's unpacked folder; media and download files are read from here to compare with what
     * the app hands out.
     */
    private final File folder = new File(application.booksPath, BOOK);
    private ContentServer server;
    private Realm realm;
    /**
     * Reassigned when a test restarts the reader; tap and dialog always use the current one.
     */
    private ReaderContainerActivity reader;

    /** The system's print service: keeps the job's name and document. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Name and adapter of the last print call, static so the test can reach what the shadow
         * saw.
         */
        static String job;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            document = adapter;
            return null;
        }
    }

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null);
    }

    @Before
    public void downloadAndRead() throws Exception {
        // the manifest's provider, which Android starts with the app
        Robolectric.buildContentProvider(ContentProviderExternalFile.class).create(application.getPackageManager().resolveContentProvider(application.getPackageName(), 0));
        server = serveSampleContent();
        realm = Realm.getDefaultInstance();
        // Each test begins with the reader open and its first page shown.
        reader = startReader(pressRead(downloadBook(BOOK))).get();
    }

    @After
    public void tearDown() {
        realm.close();
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void eachHotspotTapStartsItsScreenWithTheDataOfThePageXml() throws Exception {
        // The shadow queues every started intent; each getNextStartedActivity takes the next one,
        // so intents are read in tap order.
        ShadowActivity started = shadowOf(reader);
        List<Bundle> events = FirebaseAnalytics.getInstance(application).getEventParams();
        // Marks where this test's analytics events begin, so only the events after it are checked
        // at the end.
        int before = events.size();

        // Arguments are page index and hotspot index; page 0, hotspot 1 is the https link, which
        // opens the in-app web view.
        tap("hotspotClicked(0,1)");
        Intent web = started.getNextStartedActivity();
        assertEquals("https://www.example.com/konjunkturumfrage", web.getStringExtra("URL_TO_LOAD"));
        // Building the web view activity from the intent shows that it really loads the URL it
        // receives.
        WebView webView = (WebView) Robolectric.buildActivity(ExternalWebViewActivity.class, web).setup().get().findViewById(R.id.webview_html);
        assertEquals("https://www.example.com/konjunkturumfrage", shadowOf(webView).getLastLoadedUrl());
        tap("hotspotClicked(0,2)");
        // The mailto and http links go out as ACTION_VIEW intents with the link as data, not to
        // the in-app web view.
        assertView("mailto:redaktion@example.com?subject=Konjunktur", started.getNextStartedActivity());
        tap("hotspotClicked(0,3)");
        assertView("http://www.example.com/termine", started.getNextStartedActivity());
        tap("hotspotClicked(0,4)");
        // The file link arrives as a content URI under the app's package authority, served by the
        // provider registered in setup; reading it through the resolver must give the file's
        // bytes.
        Intent file = started.getNextStartedActivity();
        assertEquals("content", file.getData().getScheme());
        assertEquals(application.getPackageName(), file.getData().getAuthority());
        try (InputStream in = application.getContentResolver().openInputStream(file.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "media/konjunkturbericht.pdf").toPath()), in.readAllBytes());
        }

        // page 2, the pager's next page
        tap("hotspotClicked(1,0)");
        Intent video = started.getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video player receives the file URI of the video as a string in the "url" extra.
        assertEquals(Uri.fromFile(new File(folder, "media/interview.mp4")).toString(), video.getStringExtra("url"));

        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; this gives the podcast a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, Uri.fromFile(new File(folder, "media/podcast.mp3"))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap("hotspotClicked(1,1)");
        DialogFragment audio = dialog();
        // The dialog's player is read through its private mediaPlayer field, as it has no
        // accessor.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(audio, "mediaPlayer")).isPlaying());
        assertEquals(View.VISIBLE, audio.getView().findViewById(R.id.imagebutton_audio_playpause).getVisibility());
        // Audio uses the same popup layout as video, with the video view hidden and the play/pause
        // button shown.
        assertEquals(View.GONE, audio.getView().findViewById(R.id.video_view).getVisibility());
        // Dismissed so the next dialog() call finds the next popup, which uses the same tag.
        audio.dismiss();

        tap("hotspotClicked(1,2)");
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, started.getNextStartedActivity()).setup().get();
        ViewPager slides = (ViewPager) slideshow.findViewById(R.id.view_pager);
        // The slideshow holds two images, and its title counts from the first.
        assertEquals(2, slides.getAdapter().getCount());
        assertEquals("Bild 1 von 2", ((TextView) slideshow.findViewById(R.id.textview_main_title)).getText().toString());
        // The images load asynchronously; with two slides the pager keeps both as children, and
        // photo finds them by tag because child order need not match position.
        waitFor(() -> slides.getChildCount() == 2 && photo(slides, 0).getDrawable() != null && photo(slides, 1).getDrawable() != null);

        tap("hotspotClicked(1,3)");
        DialogFragment info = dialog();
        assertEquals("Ausbildung in Zahlen", ((TextView) info.getView().findViewById(R.id.textview_infopopup_title)).getText().toString());
        assertEquals("Rund 1.200 neue Verträge, vier Prozent mehr als im Vorjahr.", ((TextView) info.getView().findViewById(R.id.textview_infopopup_longtext)).getText().toString());
        ImageView image = (ImageView) info.getView().findViewById(R.id.image_infopopup);
        waitFor(() -> image.getDrawable() != null);
        info.dismiss();

        // Without an EPUB in the book, the article tap keeps the PDF reader fragment and stays on
        // page 1.
        tap("hotspotArticleClicked(1,0)");
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("readerfragment") instanceof PdfReaderFragment);   // no EPUB in this book
        assertEquals("Seite 1 von 4", pages(reader));

        // Hotspot 0 on page 1 is the internal link; it jumps the pager to page 3.
        tap("hotspotClicked(0,0)");
        assertEquals("Seite 3 von 4", pages(reader));

        List<String> tracked = new ArrayList<>();
        // Keeps only events whose content type is "Hotspot" and collects their item names; the
        // article tap adds no such entry.
        for (Bundle event : events.subList(before, events.size())) {
            if ("Hotspot".equals(event.getString(FirebaseAnalytics.Param.CONTENT_TYPE))) tracked.add(event.getString(FirebaseAnalytics.Param.ITEM_NAME));
        }
        // One entry per tap in tap order: the slideshow is logged with an empty name, and the
        // internal link by its target page.
        assertEquals(Arrays.asList("HOTSPOT_LINK_EXTERNAL: https://www.example.com/konjunkturumfrage",
                "HOTSPOT_LINK_EXTERNAL: mailto:redaktion@example.com?subject=Konjunktur", "HOTSPOT_LINK_EXTERNAL: http://www.example.com/termine",
                "HOTSPOT_FILE_EXTERNAL: media/konjunkturbericht.pdf", "HOTSPOT_VIDEO: media/interview.mp4", "HOTSPOT_AUDIO: media/podcast.mp3",
                "HOTSPOT_SLIDESHOW: ", "HOTSPOT_INFOPOPUP: Ausbildung in Zahlen", "HOTSPOT_LINK_INTERNAL: Zielseite: 3"), tracked);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onATabletAVideoPlaysInTheDialog() {
        tap("hotspotClicked(1,0)");
        VideoView video = (VideoView) dialog().getView().findViewById(R.id.video_view);
        assertEquals(Uri.fromFile(new File(folder, "media/interview.mp4")).toString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void theHotspotListShowsThePageHotspotsATapActsAndTheSwitchHidesTheIcons() {
        // Panel 4 lists the hotspots of the current page.
        openPanel(reader, 4);
        ListView list = (ListView) reader.findViewById(R.id.listview_reader_menu_enrichments);
        // Page 1's five hotspots; row builds each entry from the adapter, so entries outside the
        // visible part can be checked too.
        assertEquals(5, list.getCount());
        assertEquals("Fachkräftesicherung Seite 3", row(list, 0));
        assertEquals("Konjunkturumfrage online https://www.example.com/konjunkturumfrage", row(list, 1));
        assertEquals("Leserbrief an die Redaktion redaktion@example.com?subject=Konjunktur", row(list, 2));
        assertEquals("Datei (PDF) Konjunkturbericht 2024", row(list, 4));
        // DOTALL lets the pattern span lines; [^}]* keeps the opacity match inside the .hsicon
        // rule of the page's CSS.
        assertTrue(html(page(reader, 0)).matches("(?s).*\\.hsicon\\s*\\{[^}]*opacity: 1;.*"));

        Switch visible = (Switch) reader.findViewById(R.id.switch_reader_menu_header);
        // Each switch click toggles the icons' opacity in the page HTML, first to 0 and then back
        // to 1.
        visible.performClick();
        idle();
        assertTrue(html(page(reader, 0)).matches("(?s).*\\.hsicon\\s*\\{[^}]*opacity: 0;.*"));
        visible.performClick();
        idle();
        assertTrue(html(page(reader, 0)).matches("(?s).*\\.hsicon\\s*\\{[^}]*opacity: 1;.*"));

        // The first entry is the internal link, so tapping it jumps to page 3 like the hotspot
        // itself.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("Seite 3 von 4", pages(reader));
    }

    @Test
    public void theSharingPanelDownloadsThePageThroughTheProviderAndPrintsIt() throws Exception {
        // Panel 5 offers print and download for the pages shown.
        openPanel(reader, 5);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_menu_sharing_print).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_reader_menu_sharing_download).getVisibility());
        // The left download button hands out page 1's PDF; the intent's data is a URI the content
        // resolver can open.
        reader.findViewById(R.id.button_reader_menu_sharing_download_left).performClick();
        Intent download = shadowOf(reader).getNextStartedActivity();
        try (InputStream in = application.getContentResolver().openInputStream(download.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "downloads/seite_1.pdf").toPath()), in.readAllBytes());
        }
        reader.findViewById(R.id.button_reader_menu_sharing_print_left).performClick();
        // The print job is named after the app followed by the book's title.
        assertEquals(reader.getString(R.string.app_name) + " " + book().getTitle(), RecordingPrintManager.job);
        File printed = File.createTempFile("printed", ".pdf");
        // A one-element array because the anonymous callback can only capture effectively final
        // locals.
        boolean[] written = {false};
        // Plays the print system's part: the adapter writes all pages into a temporary file, and
        // the callback sets the flag.
        try (ParcelFileDescriptor out = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE)) {
            RecordingPrintManager.document.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = true;
                }
            });
        }
        // The flag is checked right after onWrite returns, so the write must finish within that
        // call; the printed bytes must equal page 1's PDF.
        assertTrue(written[0]);
        assertArrayEquals(Files.readAllBytes(new File(folder, "downloads/seite_1.pdf").toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void anArticleTapOpensItsChapterInTheEpubWhenTheBookHasOne() throws Exception {
        // Copies the EPUB out of another sample book's archive into this book's folder, so the
        // reader finds an EPUB for this book.
        try (ZipFile zip = new ZipFile(new File(ContentServer.SAMPLE_CONTENT, "books/ratgeber-ausbildung.zip"));
             InputStream epub = zip.getInputStream(zip.getEntry("epub.epub"))) {
            Files.copy(epub, new File(folder, "epub.epub").toPath());
        }
        // Restarting with the same intent makes the reader pick up the added EPUB; the field is
        // replaced so tap and dialog use the new reader.
        reader = startReader(reader.getIntent()).get();
        // Moves to page 2, which holds the article hotspot.
        ReaderHost.swipe(reader);
        openPanel(reader, 5);
        ListView list = (ListView) reader.findViewById(R.id.listview_reader_menu_enrichments);
        assertEquals(1, list.getCount());
        assertEquals("Ausbildungsbilanz", ((TextView) list.getChildAt(0).findViewById(R.id.textview_reader_hotspots_title)).getText().toString());
        ((Switch) reader.findViewById(R.id.switch_reader_menu_header)).performClick();
        idle();
        // The header switch hides the article icons as well, through the .hsiconarticle rule.
        assertTrue(html(page(reader, 1)).matches("(?s).*\\.hsiconarticle\\s*\\{[^}]*opacity: 0;.*"));

        // With an EPUB present, the article tap replaces the PDF fragment with the EPUB reader,
        // opened at the chapter file named in its arguments.
        tap("hotspotArticleClicked(1,0)");
        Fragment epubReader = reader.getSupportFragmentManager().findFragmentByTag("readerfragment");
        assertTrue(epubReader instanceof EpubReaderFragment);
        assertEquals("ausbildungsbilanz.xhtml", epubReader.getArguments().getString("initialTarget"));
        // the PDF pages' bookmark buttons go with them
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.image_button_reader_container_bookmark_left).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.image_button_reader_container_bookmark_right).getVisibility());
    }

    /** What the page's onclick does: its function hands the two numbers to the reader's JSInterface. */
    private void tap(String call) {
        // Takes the digits between the opening parenthesis and the comma: "hotspotClicked(1,3)"
        // gives page index 1.
        int pageIndex = Integer.parseInt(call.replaceAll(".*\\((\\d+),.*", "$1"));
        WebView page = page(reader, pageIndex);
        // The page must really carry this onclick, so the test only triggers what a tap on the
        // page would.
        assertTrue(html(page).contains("onclick=\"javascript:" + call + ";"));
        // The interface object the fragment registered on the page under the name "JSInterface".
        PdfReaderFragment.JSInterface js = (PdfReaderFragment.JSInterface) shadowOf(page).getJavascriptInterface("JSInterface");
        // Takes the digits between the last comma and the closing parenthesis:
        // "hotspotClicked(1,3)" gives hotspot 3.
        int hotspot = Integer.parseInt(call.replaceAll(".*,(\\d+)\\)", "$1"));
        if (call.startsWith("hotspotArticleClicked")) js.hotspotArticleClicked(pageIndex, hotspot);
        else js.hotspotClicked(pageIndex, hotspot);
        idle();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private DialogFragment dialog() {
        // All hotspot popups share this tag, so only one is found at a time.
        return (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("popUpDialog");
    }

    private static ImageView photo(ViewPager slides, int position) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            // Pager children need not follow slide order, so the child holding the caption tagged
            // with the position is searched for.
            if (slides.getChildAt(i).findViewWithTag("caption" + position) != null) return (ImageView) slides.getChildAt(i).findViewById(R.id.photoview_slideshow);
        }
        return null;
    }

    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row for any position, whether or not
        // it is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textview_reader_hotspots_title)).getText() + " " + ((TextView) row.findViewById(R.id.textview_reader_hotspots_subtitle)).getText();
    }

    private Book book() {
        return realm.where(Book.class).equalTo("id", BOOK).findFirst();
    }
}
