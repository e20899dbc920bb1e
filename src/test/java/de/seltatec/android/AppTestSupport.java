/*
 * Gives the Robolectric tests shared steps. The looper steps run pending main-thread work, and
 * waitFor also lets background work catch up. Other steps serve or copy the sample content, read
 * the latest toast, tap main-screen buttons and drive the shop and book-detail screens.
 * downloadBook strings several of these together: load the catalogue, tap Download, let
 * HostDownloadManager finish the download, then wait for the button to change.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.core.download.HostDownloadManager;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helper, not a test: what the tests do around the app again and again. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void idle() {
        // This runs every task queued on the main looper, which Robolectric otherwise leaves
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work: idles the main looper until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // Each round checks the condition, sleeps 50 ms so background threads can run, then idles
        // the main looper so their callbacks run.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle()) {
            // The test fails once 10 s of wall-clock time pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    public static ContentServer serveSampleContent() throws IOException {
        // The server serves the sample content on ContentServer.PORT; the caller must stop it.
        return ContentServer.start(ContentServer.SAMPLE_CONTENT, ContentServer.PORT);
    }

    /** The sample content copied to a temp folder, for a test that changes served files. */
    public static File copySampleContent() throws IOException {
        // Every call makes a new temporary folder; this helper never deletes it.
        File copy = Files.createTempDirectory("www").toFile();
        FileUtils.copyDirectory(ContentServer.SAMPLE_CONTENT, copy);
        return copy;
    }

    public static String toast() {
        // This reads the text view with id R.id.text inside the latest toast's view, so a toast
        // must have been shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Taps the main screen's component button with this name. */
    public static void clickComponent(MainActivity activity, String name) {
        // The component buttons must be direct children of this layout, each a Button.
        ViewGroup components = (ViewGroup) activity.findViewById(R.id.layout_main_components);
        for (int i = 0; i < components.getChildCount(); i++) {
            Button button = (Button) components.getChildAt(i);
            if (name.equals(button.getText().toString())) {
                button.performClick();
                // Idling runs whatever the click posted before the caller checks the result.
                idle();
                return;
            }
        }
        // No button with that exact text means the test fails here.
        throw new AssertionError("no component button " + name);
    }

    /** The shop screen as the user sees it: wait for the catalogue, tap the book in the grid; its detail screen. */
    public static BookDetailActivity openBookDetail(String title) {
        // This starts MainActivity, whose first screen must contain the shop grid.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclerview_shop_list);
        // The grid fills only after the catalogue loads, and only attached rows are searched, so
        // the book must be among the laid-out items.
        waitFor(() -> gridItem(grid, title) != null);
        gridItem(grid, title).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The tap must have started BookDetailActivity; its intent is then used to build that
        // screen.
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    private static View gridItem(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView titleView = (TextView) grid.getChildAt(i).findViewById(R.id.textview_book_title);
            if (titleView != null && title.equals(titleView.getText().toString())) return grid.getChildAt(i);
        }
        return null;
    }

    /** Loads the channel index and waits until the book is stored. */
    public static void loadCatalogue(String bookId) {
        ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).libraryProvider.loadChannelIndex(true);
        // The channel index loads in the background; the book appearing in Realm marks the load as
        // done.
        waitFor(() -> book(bookId) != null);
    }

    /** Book detail of a free book: Download, the host's part, until the button offers to read it. */
    public static BookDetailActivity downloadBook(String bookId) {
        // This is created before the tap so that the app's request does not get id 0.
        HostDownloadManager host = new HostDownloadManager();
        loadCatalogue(bookId);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("bookId", bookId)).setup().get();
        TextView button = (TextView) detail.findViewById(R.id.button_book_detail_download);
        button.performClick();
        idle();
        // The book now holds the id of the enqueued request; finish fetches the file and
        // broadcasts completion.
        host.finish(book(bookId).getDownloadId());
        // "Lesen" is the button's text once the book can be read.
        waitFor(() -> "Lesen".equals(button.getText().toString()));
        return detail;
    }

    /** Read on the detail screen: the intent of the reader it starts. */
    public static Intent pressRead(BookDetailActivity detail) {
        // The same button starts reading once the download is finished.
        detail.findViewById(R.id.button_book_detail_download).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    private static Book book(String bookId) {
        // The lookup opens its own Realm instance and closes it when the block ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Book.class).equalTo("id", bookId).findFirst();
        }
    }
}
