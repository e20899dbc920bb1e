/*
 * Runs MainActivity against a sample catalogue served over HTTP and checks the shop it shows. Each
 * test starts the server, builds the activity and waits until the grid holds six titles, then
 * reads and clicks views found by id. The screen qualifiers make the window tall, so the
 * RecyclerView lays out every book and counting its children sees them all. Realm data is removed
 * before the class and after every test, so no test sees books or states left by another. The
 * helpers idle the main looper for 500 ms after each action and poll with waitFor when work
 * finishes on other threads.
 */
package de.seltatec.android.view.shop;

import static de.seltatec.android.AppTestSupport.copySampleContent;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shop from MainActivity against the content server stand-in and its sample catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ShopFragmentTest {

    /**
     * The grid order the tests expect. Lists are compared with equals, so both the order and the
     * count must match.
     */
    private static final List<String> ALL = Arrays.asList("Wirtschaftsmagazin März", "Wirtschaftsmagazin Februar",
            "Wirtschaftsmagazin Januar", "Sonderheft Export und Zoll", "Sonderheft Gründung", "Ratgeber Ausbildung");

    private ContentServer server;
    private MainActivity activity;

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null); // the store is process-wide; each test's application seeds it anew
    }

    @Before
    public void openShop() throws Exception {
        // The server has to run before the activity is built, because building the activity starts
        // the catalogue load that waitFor then sees as six titles.
        server = serveSampleContent();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> titles().size() == 6);
    }

    @After
    public void stop() {
        server.stop();
        // Clears the books the activity stored, so the next test's application seeds the store
        // from the catalogue again.
        Realm.deleteRealm(null);
    }

    @Test
    public void catalogueAppearsInTheGridWithTheTopCategoryChips() {
        assertEquals(ALL, titles());
        // At the top level the chip row holds "Alle" plus the single top category.
        assertEquals(Arrays.asList("Alle", "Magazin"), texts(view(R.id.recyclerview_shop_category_chips)));
    }

    @Test
    public void lowerCategoryChipShowsOnlyItsBooksAndTheBackChipGoesUp() throws Exception {
        click(chip("Magazin"));
        // After descending, the row shows the chosen category and its subcategory.
        assertEquals(Arrays.asList("Magazin", "Sonderhefte"), texts(view(R.id.recyclerview_shop_category_chips)));
        click(chip("Sonderhefte"));
        assertEquals(Arrays.asList("Sonderheft Export und Zoll", "Sonderheft Gründung"), titles());
        // Index 0 is used because chip() finds chips by their text.
        click(((ViewGroup) view(R.id.recyclerview_shop_category_chips)).getChildAt(0)); // back chip
        assertEquals(Arrays.asList("Alle", "Magazin"), texts(view(R.id.recyclerview_shop_category_chips)));
        assertEquals(ALL, titles());
    }

    @Test
    public void searchFindsByTitlePartAndIsbnAndATapOpensTheBook() throws Exception {
        // The search box lives in the options menu as an action view, so it is expanded before its
        // SearchView can be used.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_shop_search);
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        ViewGroup results = (ViewGroup) view(R.id.recyclerview_shop_search_result);

        // Passing false filters on the text change alone, without a submit. The lower-case
        // "februar" must still match "Wirtschaftsmagazin Februar".
        searchView.setQuery("februar", false);
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_shop_search_result).getVisibility());
        assertEquals(1, results.getChildCount());
        TextView title = results.getChildAt(0).findViewById(R.id.textview_shop_search_item_title);
        assertEquals("Wirtschaftsmagazin Februar", title.getText().toString());
        Spanned marked = (Spanned) title.getText();
        // Takes the first highlight span; indexing [0] fails with an exception if the title
        // carries no highlight. With "februar" as the query, the span must cover the title's own
        // "Februar", with its original capital letter.
        BackgroundColorSpan mark = marked.getSpans(0, marked.length(), BackgroundColorSpan.class)[0];
        assertEquals("Februar", marked.subSequence(marked.getSpanStart(mark), marked.getSpanEnd(mark)).toString());

        searchView.setQuery("klein", false); // an author
        idle();
        assertEquals(2, results.getChildCount());

        // The query is a part of the ISBN without hyphens. It matches the group 000202 in
        // 978-3-00-000202-5, while the result still shows the ISBN with its hyphens.
        searchView.setQuery("000202", false);
        idle();
        assertEquals(1, results.getChildCount());
        assertEquals("ISBN 978-3-00-000202-5", ((TextView) results.getChildAt(0).findViewById(R.id.textview_shop_search_item_isbn)).getText().toString());
        click(results.getChildAt(0));
        assertOpened("sonderheft-gruendung");
    }

    @Test
    public void pullToRefreshLoadsTheChangedIndex() throws Exception {
        // The served files are edited in a copy, so the sample content the other tests serve stays
        // unchanged.
        File copy = copySampleContent();
        File index = new File(copy, "channelindex.xml");
        String xml = new String(Files.readAllBytes(index.toPath()), "UTF-8");
        // The (?s) flag lets .*? span lines, and the lazy match stops at the first closing tag.
        // Only the Sonderheft-Gruendung edition is removed.
        xml = xml.replace("<title>Wirtschaftsmagazin Januar</title>", "<title>Wirtschaftsmagazin Januar 2024</title>")
                .replaceAll("(?s)<edition id=\"Sonderheft-Gruendung\".*?</edition>", "");
        Files.write(index.toPath(), xml.getBytes("UTF-8"));
        server.stop();
        // Restarted on ContentServer.PORT so the address the app already uses reaches the edited
        // copy.
        server = ContentServer.start(copy, ContentServer.PORT);

        pullToRefresh();
        // Five titles remain: January is renamed and the Gründung issue is gone.
        assertEquals(Arrays.asList("Wirtschaftsmagazin März", "Wirtschaftsmagazin Februar",
                "Wirtschaftsmagazin Januar 2024", "Sonderheft Export und Zoll", "Ratgeber Ausbildung"), titles());
    }

    @Test
    public void libraryModeShowsTheDownloadStateOfItsBooks() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // One book is marked downloaded and one pending; the rest keep the state they were
            // seeded with.
            r.where(Book.class).equalTo("id", "magazin-2024-02").findFirst().setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            r.where(Book.class).equalTo("id", "sonderheft-export").findFirst().setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
        });
        ((SeltatecAndroidApplication) activity.getApplication()).libraryProvider.getConfig().put("PresentationType", "library");
        ViewGroup components = (ViewGroup) view(R.id.layout_main_components);
        click(components.getChildAt(0)); // the shop component again, now as a library
        // In library mode the list shows only these two books, each with its size text.
        assertEquals(Arrays.asList("Wirtschaftsmagazin Februar", "2 MB", "Sonderheft Export und Zoll", "3 MB"), texts(view(R.id.recyclerview_shop_list)));
        // No assertion follows; the test fails only if the refresh in library mode never clears
        // the spinner, since waitFor throws after 10 s.
        pullToRefresh();
    }

    @Test
    public void aTapOnABookOpensItsDetail() throws Exception {
        // Child 2 is the third title in grid order, "Wirtschaftsmagazin Januar", which must open
        // book id magazin-2024-01.
        click(((ViewGroup) view(R.id.recyclerview_shop_list)).getChildAt(2));
        assertOpened("magazin-2024-01");
    }

    @Test
    public void categoryRowsShowTheirBooksAndABookTapOpensIt() throws Exception {
        ShopFragment shop = (ShopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_content);
        try (Realm realm = Realm.getDefaultInstance()) {
            // Builds the category-row adapter by hand, with the shop fragment as its click
            // listener, outside the layout that MainActivity shows.
            ShopCategoryRecyclerViewAdapter adapter = new ShopCategoryRecyclerViewAdapter(shop, realm, 0.7f);
            adapter.setClickListener(shop);
            // Categories whose parent id is "0" are the top level, here only "Magazin".
            adapter.updateData(realm.where(BookCategory.class).equalTo("parentCategory.id", "0").findAll());
            RecyclerView rows = new RecyclerView(activity);
            rows.setLayoutManager(new LinearLayoutManager(activity));
            rows.setAdapter(adapter);
            // The rows are added on top of the activity's content so they are shown and texts()
            // includes them.
            activity.addContentView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            idle();
            // One row: the category name, its book count and the first book in the row.
            assertEquals(Arrays.asList("Magazin", "6 Bücher", "Wirtschaftsmagazin März"), texts(rows));
            click(((ViewGroup) rows.findViewById(R.id.recyclerview_shop_category_list)).getChildAt(0));
            assertOpened("magazin-2024-03");
        }
    }

    /** A pull ends in the layout's listener (called by the spinner's animation, which Robolectric doesn't draw). */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.layout_shop);
        // The spinner is switched on first, so waitFor below waits until the refresh path switches
        // it off again.
        refresh.setRefreshing(true);
        // Reads the support library's private field mListener, so this depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    private void assertOpened(String bookId) {
        // Takes the next started intent from the shadow; with none it is null and the next line
        // throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(bookId, started.getStringExtra("bookId"));
    }

    private View view(int id) {
        // Searches the whole activity hierarchy, including views added with addContentView.
        return activity.findViewById(id);
    }

    /**
     * Returns the first chip whose shown texts contain the title, and fails the test if none does.
     */
    private View chip(String title) {
        ViewGroup chips = (ViewGroup) view(R.id.recyclerview_shop_category_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (texts(chips.getChildAt(i)).contains(title)) return chips.getChildAt(i);
        }
        throw new AssertionError("no chip " + title);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        ViewGroup grid = (ViewGroup) view(R.id.recyclerview_shop_list);
        // While the grid is hidden, for example behind search results, the list is empty rather
        // than stale.
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.textview_book_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Collects texts depth first, in layout order. Hidden TextViews are skipped, so the list
     * matches what is on screen.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void click(View view) {
        // Idles after the click so that the work the click posted, such as navigation or
        // filtering, has run before the assertions.
        view.performClick();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 500 ms, running everything posted or due
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Background loads: idles the main looper until the condition holds (at most 10 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time for up to 10 s. Each round idles the looper so results
        // posted from background threads get handled. The condition is checked before the first
        // round, so a condition that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }
}
