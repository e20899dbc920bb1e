/*
 * Drives the news screen of MainActivity under Robolectric against a ContentServer and checks the
 * dashboard list, the slider and what each tap starts. Every test goes through openNews, which
 * starts the server into the shared field that stopServer stops afterwards, builds the activity
 * and polls with waitFor until the wanted text and the first slider title are on screen. waitFor
 * and row both read the screen through texts, a depth-first walk that collects the texts of shown,
 * non-empty TextViews under the main content layout in layout order, so the assertions compare
 * ordered lists of strings. idle advances the main looper by 50 ms so that posted work and layout
 * run between polls.
 */
package de.seltatec.android.view.news;

import static de.seltatec.android.AppTestSupport.clickComponent;
import static de.seltatec.android.AppTestSupport.copySampleContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import contentserver.ContentServer;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.events.EventDetailActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.newsletter.NewsletterDialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 1200dp screen height lets RecyclerView lay out more rows at once, since it only creates
 * children for rows that fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NewsFragmentTest {

    /**
     * Set only by openNews; stopServer dereferences it unconditionally, so every test must call
     * openNews first.
     */
    private ContentServer server;
    /**
     * Set by openNews and read by waitFor, row and the tests; each test gets a fresh activity.
     */
    private MainActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newsShowsTheChannelsUnderTheirTitlesAndTheSlider() throws Exception {
        // Waits for the last event in the expected order, so the items before it in the list have
        // loaded too.
        List<String> texts = openNews(ContentServer.SAMPLE_CONTENT, "Sprechtag Unternehmensnachfolge");
        // Newest news first, two on the dashboard and "show all" for the third; events by date.
        List<String> expected = List.of("Nachrichten", "Alle anzeigen", "Konjunkturumfrage: Betriebe blicken vorsichtig nach vorn",
                "Ausbildungsbörse im Januar", "Veranstaltungen", "Neujahrsempfang der Wirtschaft", "Sprechtag Unternehmensnachfolge");
        // Filtering the screen texts down to the expected ones keeps their screen order, so this
        // checks order as well as presence while ignoring dates, places and other labels.
        assertEquals(expected, texts.stream().filter(expected::contains).toList());
        // The third article must not be on the dashboard; it is only reachable through "Alle
        // anzeigen".
        assertFalse(texts.contains("Neue Förderprogramme für Gründer"));
        assertTrue(texts.contains("14. January 2027") && texts.contains("Musterstadt"));

        RecyclerView slider = (RecyclerView) activity.findViewById(R.id.recyclerview_news_slider);
        List<String> sliderTitles = new ArrayList<>();
        // After scrollToPosition(i) the item at position i is the slider's first child, so child 0
        // is read on each round; this relies on one item filling the slider's width.
        for (int i = 0; i < 3; i++) {
            slider.scrollToPosition(i);
            idle();
            sliderTitles.add(((TextView) slider.getChildAt(0).findViewById(R.id.textview_news_slider_item_title)).getText().toString());
        }
        // The titles keep the line break the content carries, hence the "\n" in the expected
        // strings.
        assertEquals(List.of("Wirtschaftsmagazin\nJanuar", "Immer informiert\nmit unserem Newsletter", "Alle Veranstaltungen im Überblick"), sliderTitles);

        // Tapping the news header switches to the full news list: the wait needs the third article
        // present and both the events header and the "show all" label gone.
        row("Nachrichten").performClick();
        waitFor(t -> t.contains("Neue Förderprogramme für Gründer") && !t.contains("Veranstaltungen") && !t.contains("Alle anzeigen"));
    }

    @Test
    public void aSecondSyncShowsTheChangedFeed() throws Exception {
        // A writable copy of the sample content, so the feed can be edited without touching
        // SAMPLE_CONTENT.
        File folder = copySampleContent();
        openNews(folder, "Ausbildungsbörse im Januar");

        File feed = new File(folder, "feeds/news.xml");
        String xml = FileUtils.readFileToString(feed, StandardCharsets.UTF_8);
        // Changes one title and drops the item with id 102; the lazy, DOTALL pattern removes only
        // that item, up to its own closing tag, even across lines.
        FileUtils.writeStringToFile(feed, xml.replace("blicken vorsichtig nach vorn", "sind zuversichtlich")
                .replaceAll("(?s)<item id=\"102\">.*?</item>", ""), StandardCharsets.UTF_8);
        // Opening News again runs a second sync against the edited feed.
        clickComponent(activity, "News");

        List<String> texts = waitFor(t -> t.contains("Konjunkturumfrage: Betriebe sind zuversichtlich"));
        assertFalse(texts.contains("Ausbildungsbörse im Januar"));
        // With one dashboard article gone, the article that was only behind "Alle anzeigen" moves
        // onto the dashboard.
        assertTrue(texts.contains("Neue Förderprogramme für Gründer"));
    }

    @Test
    public void aTapOnAnEventOpensItsDetailWithItsPlaceOnTheMap() throws Exception {
        openNews(ContentServer.SAMPLE_CONTENT, "Neujahrsempfang der Wirtschaft");
        row("Neujahrsempfang der Wirtschaft").performClick();
        // Robolectric only records the intent instead of launching it, so the test builds the
        // detail activity from it itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("events_201", intent.getStringExtra("eventId"));

        // idle after setup lets the detail's posted loading run before its views are read.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        idle();
        assertEquals("Neujahrsempfang der Wirtschaft", text(detail.findViewById(R.id.textview_event_title)));
        assertEquals("14. January 2027", text(detail.findViewById(R.id.textview_event_date)));
        assertEquals("Marktplatz 1 12345 Musterstadt", text(detail.findViewById(R.id.textview_event_location)));
        // A one-element array because the lambda can only capture effectively final locals; the
        // callback fires during the following idle.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.fragment_map_event)).getMapAsync(m -> map[0] = m);
        idle();
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(1, map[0].getMarkers().size());
        // The marker sits at the event's coordinates from the content, compared with a tight 1e-9
        // tolerance.
        assertEquals(50.3867, marker.getPosition().latitude, 1e-9);
        assertEquals(8.0614, marker.getPosition().longitude, 1e-9);
        assertEquals("Stadthalle Marktplatz 1 12345 Musterstadt", marker.getTitle());
        // Zoom must be exactly 14, hence the delta of 0.
        assertEquals(14f, map[0].getCameraPosition().zoom, 0f);
    }

    @Test
    public void aTapOnANewsArticleOpensItsLinkInTheWebView() throws Exception {
        openNews(ContentServer.SAMPLE_CONTENT, "Ausbildungsbörse im Januar");
        row("Ausbildungsbörse im Januar").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The web view activity receives the article's link in the URL_TO_LOAD extra.
        assertEquals("https://www.magazin.example/nachrichten/ausbildungsboerse", intent.getStringExtra("URL_TO_LOAD"));
    }

    @Test
    public void sliderItemsActOnTheirType() throws Exception {
        // "Nachrichten" is always shown, so this only waits for the list and the slider to load.
        openNews(ContentServer.SAMPLE_CONTENT, "Nachrichten");
        RecyclerView slider = (RecyclerView) activity.findViewById(R.id.recyclerview_news_slider);
        // The slider's first child is the first item, the magazine edition, and tapping it starts
        // the book detail.
        slider.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The slider names the edition as the server writes it; the detail finds the stored book.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        assertEquals("Wirtschaftsmagazin Januar", text(detail.findViewById(R.id.textview_book_detail_title)));

        // The second slider item is the newsletter one; tapping it opens the dialog fragment
        // tagged "newsletter".
        slider.scrollToPosition(1);
        idle();
        slider.getChildAt(0).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("newsletter") instanceof NewsletterDialogFragment);
    }

    /**
     * Starts the server on the fixed ContentServer.PORT, opens News and returns the screen texts
     * once both the wanted text and the first slider title show.
     */
    private List<String> openNews(File folder, String expected) throws Exception {
        server = ContentServer.start(folder, ContentServer.PORT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickComponent(activity, "News");
        return waitFor(t -> t.contains(expected) && t.contains("Wirtschaftsmagazin\nJanuar"));
    }

    /** The texts on screen once they fulfil the condition (at most 10 s). */
    private List<String> waitFor(Predicate<List<String>> condition) throws InterruptedException {
        // Declared outside the loop so the failure message can show the last screen that was seen.
        List<String> texts = new ArrayList<>();
        // Polls for at most 10 s of wall-clock time; each round idles the looper by 50 ms of
        // virtual time and then sleeps 50 ms of real time so background work such as the sync can
        // make progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            texts = texts(activity.findViewById(R.id.layout_main_content), new ArrayList<>());
            if (condition.test(texts)) {
                return texts;
            }
        }
        // Reached only when the condition never held within the time limit.
        throw new AssertionError("not shown in time; on screen: " + texts);
    }

    /** The list row (header or article) showing the text. */
    private View row(String text) {
        // getTouchables yields the clickable views; a match needs a RecyclerView as its direct
        // parent, so slider items qualify as well, and the first view in traversal order whose
        // texts contain the text wins.
        for (View view : activity.findViewById(R.id.layout_main_content).getTouchables()) {
            if (view.getParent() instanceof RecyclerView && texts(view, new ArrayList<>()).contains(text)) {
                return view;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(View view, List<String> texts) {
        // isShown also requires every ancestor to be visible, so hidden sections are skipped; the
        // parent is added before its children, which gives preorder.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(text(view));
        }
        // The instanceof check in the loop condition makes plain views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs every main-looper task due within the next 50 ms, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
