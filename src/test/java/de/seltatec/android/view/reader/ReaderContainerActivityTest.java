/*
 * Exercises ReaderContainerActivity on the sample book: opening at page one and reopening at the
 * last page read, recovering from an archive that fails to unpack, the chapter list, bookmarks in
 * the thumbnail panel, and search with marked hits and a rendered page image. Before each test the
 * Realm store is empty, the sample server runs and downloadBook leaves a BookDetailActivity whose
 * read button read presses; the ReaderHost helpers start the reader, swipe, open menu panels and
 * read the page label. tearDown closes the Realm instance before deleting the store, as Realm
 * refuses to delete a store with open instances, and stops the server. NATIVE graphics mode gives
 * bitmaps real pixels, which the image comparison needs.
 */
package de.seltatec.android.view.reader;

import static de.seltatec.android.AppTestSupport.downloadBook;
import static de.seltatec.android.AppTestSupport.pressRead;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.toast;
import static de.seltatec.android.view.reader.ReaderHost.html;
import static de.seltatec.android.view.reader.ReaderHost.idle;
import static de.seltatec.android.view.reader.ReaderHost.openPanel;
import static de.seltatec.android.view.reader.ReaderHost.page;
import static de.seltatec.android.view.reader.ReaderHost.pageImage;
import static de.seltatec.android.view.reader.ReaderHost.pager;
import static de.seltatec.android.view.reader.ReaderHost.pages;
import static de.seltatec.android.view.reader.ReaderHost.startReader;
import static de.seltatec.android.view.reader.ReaderHost.swipe;
import static de.seltatec.android.view.reader.ReaderHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The sample book (4 pages; chapters "Konjunktur" p. 1 and "Fachkräfte" p. 3), downloaded on its detail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderContainerActivityTest {

    /**
     * One id serves for the detail screen, the unpacked folder, the archive name and the Realm
     * lookup.
     */
    private static final String BOOK = "magazin-2024-01";

    private ContentServer server;
    private Realm realm;
    private BookDetailActivity detail;

    @BeforeClass
    public static void emptyStore() {
        // Clears whatever an earlier test class left in the default store before the first
        // download.
        Realm.deleteRealm(null);
    }

    @Before
    public void downloadTheBook() throws Exception {
        server = serveSampleContent();
        realm = Realm.getDefaultInstance();
        // The download completes before each test; the detail screen is kept so read can press its
        // read button.
        detail = downloadBook(BOOK);
    }

    @After
    public void tearDown() {
        realm.close();
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void readOpensTheBookAtPageOneAndReopensAtThePageLastRead() {
        ActivityController<ReaderContainerActivity> first = read();
        ReaderContainerActivity reader = first.get();
        // The label counts from 1 while the seek bar counts from 0, so 4 pages give a maximum of 3
        // and page 1 gives progress 0.
        assertEquals("Seite 1 von 4", pages(reader));
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekbar_reader_container_progress);
        assertEquals(3, seekBar.getMax());
        assertEquals(0, seekBar.getProgress());
        // Opening unpacks the archive into a folder named after the book (its last thumbnail must
        // exist) and deletes the .zip.
        File unpacked = new File(((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath, BOOK);
        assertTrue(new File(unpacked, "thumbs/4.jpg").exists());
        assertFalse(new File(unpacked.getPath() + ".zip").exists());
        assertEquals(Book.InstallationState.OPENED.getValue(), book().getInstallationState());

        swipe(reader);
        assertEquals("Seite 2 von 4", pages(reader));
        swipe(reader);
        assertEquals("Seite 3 von 4", pages(reader));
        // The first reader goes through pause, stop and destroy as when it is left, and the reopen
        // below must land on page 3.
        first.pause().stop().destroy();

        ReaderContainerActivity again = read().get();
        assertEquals("Seite 3 von 4", pages(again));
        // Pager index 2 and seek-bar progress 2 both correspond to page 3.
        assertEquals(2, pager(again).getCurrentItem());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekbar_reader_container_progress)).getProgress());
    }

    @Test
    public void anArchiveThatFailsToUnpackIsKeptAndTheNextReadUnpacksIt() throws IOException {
        // The downloaded archive sits next to where the book would be unpacked.
        File zip = new File(((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath, BOOK + ".zip");
        byte[] whole = Files.readAllBytes(zip.toPath());
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));   // broken off halfway
        // Built directly rather than through read, because startReader waits for a first page that
        // never shows when unpacking fails.
        ReaderContainerActivity reader = Robolectric.buildActivity(ReaderContainerActivity.class, pressRead(detail)).setup().get();
        // A failed unpack makes the reader finish itself after showing the toast.
        waitFor(reader::isFinishing);
        assertEquals("Die Publikation konnte nicht entpackt werden.", toast());
        // The state falls back to DOWNLOADED and the archive stays, so a later read can try again.
        assertEquals(Book.InstallationState.DOWNLOADED.getValue(), book().getInstallationState());

        // With the full bytes restored, the next read unpacks and opens normally.
        Files.write(zip.toPath(), whole);
        assertEquals("Seite 1 von 4", pages(read().get()));
    }

    @Test
    public void theChapterListShowsBothChaptersAndATapJumpsToTheSecond() {
        ReaderContainerActivity reader = read().get();
        // Panel 1 holds the chapter list.
        openPanel(reader, 1);
        ListView chapters = (ListView) reader.findViewById(R.id.listview_reader_chapters);
        assertEquals(2, chapters.getCount());
        // Each row joins the chapter title and its page label with a space.
        assertEquals("Konjunktur Seite 1", row(chapters, 0, R.id.textview_reader_chapters_page_title, R.id.textview_reader_chapters_page_number));
        assertEquals("Fachkräfte Seite 3", row(chapters, 1, R.id.textview_reader_chapters_page_title, R.id.textview_reader_chapters_page_number));

        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        idle();
        assertEquals("Seite 3 von 4", pages(reader));
        assertEquals(2, pager(reader).getCurrentItem());
        // Jumping to a chapter also hides the reader's menu.
        assertEquals(View.GONE, reader.findViewById(R.id.layout_reader_container_menu).getVisibility());
    }

    @Test
    public void aBookmarkSetOnAPageShowsInTheBookmarkThumbnailsAndGoesWhenCleared() {
        ReaderContainerActivity reader = read().get();
        swipe(reader);
        View bookmark = reader.findViewById(R.id.image_button_reader_container_bookmark_right);
        assertFalse(bookmark.isSelected());
        // After one swipe page 2 shows; its bookmark is set through the right-hand button, which
        // then reads as selected.
        bookmark.performClick();
        assertTrue(bookmark.isSelected());

        openPanel(reader, 2);
        ListView thumbnails = (ListView) reader.findViewById(R.id.listview_reader_thumbnails);
        // Thumbnail rows group the pages, so 4 pages give 3 rows and the 2-3 row is index 1.
        assertEquals(3, thumbnails.getCount());   // 1 | 2-3 | 4
        assertEquals(View.VISIBLE, thumbnails.getChildAt(1).findViewById(R.id.imageview_bookmark_left).getVisibility());
        ((Switch) reader.findViewById(R.id.switch_reader_menu_header)).setChecked(true);
        idle();
        assertEquals(1, thumbnails.getCount());
        assertEquals("2", ((TextView) thumbnails.getChildAt(0).findViewById(R.id.textview_pagenumber)).getText().toString());

        // Clearing the bookmark also empties the filtered list.
        bookmark.performClick();
        idle();
        assertFalse(bookmark.isSelected());
        assertEquals(0, thumbnails.getCount());
    }

    @Test
    public void aSearchListsThePageWithTheWordAndATapShowsThatPageWithTheHitsMarked() throws IOException {
        ReaderContainerActivity reader = read().get();
        openPanel(reader, 3);
        SearchView search = (SearchView) reader.findViewById(R.id.searchview_reader);
        search.setQuery("konjunktur", true);
        search.setQuery("ausbildungsbilanz", true);   // while the first search still runs: only its hits show
        ListView hits = (ListView) reader.findViewById(R.id.listview_reader_search);
        // Both hits are on page 2, one in its title and one in its text.
        waitFor(() -> hits.getCount() == 2);   // title and text of page 2
        for (int i = 0; i < 2; i++) {
            // The excerpts show the word in the page's own capitalisation although the query was
            // lower case, followed by the page label.
            assertTrue(row(hits, i, R.id.textview_reader_search_excerpt, R.id.textview_reader_search_page_number).matches("... .*Ausbildungsbilanz.* ... Seite 2"));
        }

        hits.performItemClick(hits.getChildAt(0), 0, 0);
        idle();
        assertEquals("Seite 2 von 4", pages(reader));
        assertEquals(1, pager(reader).getCurrentItem());
        // Counts the marked hits by splitting on the class attribute: "a X b X c" splits into 3
        // parts, giving 2; split drops trailing empty parts, which still works unless the HTML
        // ends with the marker.
        assertEquals(2, html(page(reader, 1)).split("class=\"hssearch\"").length - 1);

        // the page image is page 2 rendered at 1.2 times the view's height: closest to page 2's thumbnail
        Bitmap image = pageImage(page(reader, 1), 2);
        // Math.round of the double gives a long, so the int height is widened for the comparison.
        assertEquals(Math.round(page(reader, 1).getMeasuredHeight() * 1.2), image.getHeight());
        // Multiplying before dividing truncates only once: a height of 1200 gives 714000 / 842 =
        // 847.
        assertEquals(595 * image.getHeight() / 842, image.getWidth());
        // Five slots so indexes 1 to 4 match the page numbers; index 0 stays unused.
        long[] distances = new long[5];
        for (int thumb = 1; thumb <= 4; thumb++) {
            distances[thumb] = distance(image, new File(((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath, BOOK + "/thumbs/" + thumb + ".jpg"));
        }
        for (int thumb : new int[] {1, 3, 4}) {
            // Page 2's thumbnail must be more than twice as close as any other page's.
            assertTrue(distances[2] * 2 < distances[thumb]);
        }
    }

    /** Read on the detail screen, then the reader it starts, once its first page shows. */
    private ActivityController<ReaderContainerActivity> read() {
        Intent intent = pressRead(detail);
        // The detail screen must hand the book id to the reader under BOOK_ID.
        assertEquals(BOOK, intent.getStringExtra("BOOK_ID"));
        return startReader(intent);
    }

    private Book book() {
        // findFirst yields null when no book has this id.
        return realm.where(Book.class).equalTo("id", BOOK).findFirst();
    }

    /**
     * getChildAt takes a visible child index, which equals the adapter position only while the
     * list is scrolled to its top.
     */
    private static String row(ListView list, int position, int first, int second) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(first)).getText() + " " + ((TextView) row.findViewById(second)).getText();
    }

    /** Mean colour difference per pixel after scaling the image down to the thumbnail. */
    private static long distance(Bitmap image, File thumbnail) throws IOException {
        Bitmap thumb;
        try (FileInputStream in = new FileInputStream(thumbnail)) {
            thumb = BitmapFactory.decodeStream(in);
        }
        // Scaling the page image to the thumbnail's exact size, with filtering, lines the two
        // pixel grids up for comparison.
        Bitmap scaled = Bitmap.createScaledBitmap(image, thumb.getWidth(), thumb.getHeight(), true);
        long sum = 0;
        for (int y = 0; y < thumb.getHeight(); y++) {
            for (int x = 0; x < thumb.getWidth(); x++) {
                int a = scaled.getPixel(x, y), b = thumb.getPixel(x, y);
                // Shifts 0, 8 and 16 take the blue, green and red bytes of the ARGB ints and
                // ignore alpha: 0xFF102030 against 0xFF100020 adds 16 + 32 + 0 = 48.
                for (int shift = 0; shift <= 16; shift += 8) {
                    sum += Math.abs((a >> shift & 255) - (b >> shift & 255));
                }
            }
        }
        // Integer division by the pixel count; with three channels a pixel can contribute at most
        // 765.
        return sum / (thumb.getWidth() * thumb.getHeight());
    }
}
