/*
 * Exercises the book detail screen against the sample catalogue: its texts and previews, the
 * bullet list tag handler, and the download lifecycle. That lifecycle runs from the button,
 * through the host's download manager, to the archive in the books folder, and the tests also
 * cover deletion, failure, paid books and version updates. Each test gets a fresh server, a
 * HostDownloadManager that lets the test decide when and how a pending download ends, and a Realm
 * instance for reading the Book row the app updates. The Realm store is shared by the whole
 * process, so it is deleted before the class and after each test. Helpers such as download and
 * clickButtonAndAnswer bundle multi-step flows together with their intermediate assertions.
 */
package de.seltatec.android.view.books;

import static de.seltatec.android.AppTestSupport.copySampleContent;
import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.openBookDetail;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.toast;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.download.HostDownloadManager;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.senab.photoview.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest {

    /**
     * Id of the free January book; it also names the archive, books/<id>.zip on the server and
     * <id>.zip in the books folder.
     */
    private static final String FREE = "magazin-2024-01";
    private static final String FREE_TITLE = "Wirtschaftsmagazin Januar";

    private ContentServer server;
    /**
     * Ends downloads on the test's command: finish(id) returns the final DownloadManager status,
     * and getRequest returns the enqueued request, or null once none is held.
     */
    private HostDownloadManager host;
    private Realm realm;
    /**
     * Set by each test through openBookDetail; text, deleteItem and the flow helpers all read
     * their views from it.
     */
    private BookDetailActivity detail;

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null); // the store is process-wide; each test's application seeds it anew
    }

    @Before
    public void setUp() throws Exception {
        server = serveSampleContent();
        host = new HostDownloadManager();
        // Kept open for the whole test so book() can query it, and closed in tearDown before
        // deleteRealm, which can't delete a store that still has open instances.
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void aBookShowsItsTextsAndPreviewsAndAPreviewTapOpensThatImage() {
        detail = openBookDetail(FREE_TITLE);
        assertEquals(FREE_TITLE, text(R.id.textview_book_detail_title));
        assertEquals("Konjunktur und Fachkräfte", text(R.id.textview_book_detail_subtitle));
        // The month name depends on the locale, so only the day and the year are fixed in the
        // pattern.
        assertTrue(text(R.id.textview_book_detail_publication_date).matches("05\\. \\S+ 2024"));
        assertTrue(text(R.id.textview_book_detail_description).startsWith("Die Januarausgabe: Konjunkturumfrage"));
        GridView metadata = (GridView) detail.findViewById(R.id.gridview_book_detail_info);
        // Each metadata cell is an android.util.Pair whose first element is the label, and the
        // ISBN cell is expected to be last.
        assertEquals("ISBN", ((android.util.Pair<?, ?>) metadata.getAdapter().getItem(metadata.getCount() - 1)).first);
        RecyclerView previews = (RecyclerView) detail.findViewById(R.id.recyclerview_book_detail_preview);
        assertEquals(2, previews.getAdapter().getItemCount());

        // Tapping the second preview (index 1) must open the pager at that same position, which is
        // checked below through getCurrentItem.
        previews.getChildAt(1).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookPreviewActivity.class.getName(), intent.getComponent().getClassName());
        BookPreviewActivity preview = Robolectric.buildActivity(BookPreviewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.findViewById(R.id.photoview_slideshow) instanceof PhotoView);
    }

    @Test
    public void theListTagHandlerPutsABulletBeforeEachItem() {
        detail = openBookDetail(FREE_TITLE);
        // Html.fromHtml hands the tags it doesn't know, here custom_ul and custom_li, to the
        // activity's inner ListTagHandler; being inner, that handler needs a live activity
        // instance.
        Spanned list = (Spanned) Html.fromHtml("<custom_ul><custom_li>Eins</custom_li><custom_li>Zwei</custom_li></custom_ul>", null, detail.new ListTagHandler());
        assertEquals("Eins\nZwei\n", list.toString());
        BookDetailActivity.CustomBulletSpan[] bullets = list.getSpans(0, list.length(), BookDetailActivity.CustomBulletSpan.class);
        assertEquals(2, bullets.length);
        // Each item ends in a newline, so "Eins\n" takes 5 characters and the second bullet starts
        // at offset 5.
        assertEquals(5, list.getSpanStart(bullets[1]));
    }

    @Test
    public void theFreeBookDownloadsAndItsButtonTurnsToReadWhichOpensTheReader() throws Exception {
        detail = openBookDetail(FREE_TITLE);
        // No delete item exists before anything is downloaded; it appears once the archive is in
        // place.
        assertNull(deleteItem());
        download();
        // The downloaded archive must be byte-for-byte the zip that the server holds.
        assertArrayEquals(Files.readAllBytes(new File(server.getRoot(), "books/" + FREE + ".zip").toPath()), Files.readAllBytes(archive().toPath()));
        assertEquals("„" + FREE_TITLE + "“ wurde heruntergeladen.", toast());
        assertNotNull(deleteItem());

        // After a download the same button reads "Lesen" and opens the reader, passing the book id
        // in the BOOK_ID extra.
        detail.findViewById(R.id.button_book_detail_download).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FREE, intent.getStringExtra("BOOK_ID"));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheFilesAndReturnsTheBookToDownload() throws Exception {
        detail = openBookDetail(FREE_TITLE);
        download();
        File unpacked = new File(booksPath(), FREE + "/xml");   // what the reader unpacks on first open
        // mkdirs creates both the book's folder and its xml child, so the later check on
        // getParentFile shows that deletion removes the whole book folder.
        assertTrue(unpacked.mkdirs());

        // Delete first asks for confirmation, and only the positive button goes ahead.
        shadowOf(detail).clickMenuItem(R.id.menu_item_book_detail_delete);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting resets the state to DOWNLOADPENDING rather than NONE, so the button offers the
        // download again.
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book().getInstallationState());
        assertEquals("Download", text(R.id.button_book_detail_download));
        assertFalse(archive().exists());
        assertFalse(unpacked.getParentFile().exists());
        assertNull(deleteItem());
    }

    @Test
    public void aPaidBookLeadsToTheShopDialogInsteadOfADownload() {
        detail = openBookDetail("Wirtschaftsmagazin Februar");
        assertEquals("Download", text(R.id.button_book_detail_download));
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        ShopDownloadDialogFragment shop = (ShopDownloadDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialogShopDownload");
        assertTrue(shop.getDialog().isShowing());
        // No request is held under id 1 and the row stays NONE, so no download was started for the
        // paid book.
        assertNull(host.getRequest(1));
        assertEquals(Book.InstallationState.NONE.getValue(), realm.where(Book.class).equalTo("id", "magazin-2024-02").findFirst().getInstallationState());
    }

    @Test
    public void aFailedDownloadReturnsTheBookToDownloadWithoutFiles() throws Exception {
        // Works on a copy so that deleting the archive leaves the shared sample content intact.
        serveCopy();
        Files.delete(new File(server.getRoot(), "books/" + FREE + ".zip").toPath());
        detail = openBookDetail(FREE_TITLE);
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        // The app stores the enqueued download id on the Book row, so the test reads it from
        // there.
        long id = book().getDownloadId();
        // With the archive missing on the server, the host ends this download with STATUS_FAILED.
        assertEquals(DownloadManager.STATUS_FAILED, host.finish(id));
        waitFor(() -> "Download".equals(text(R.id.button_book_detail_download)));
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book().getInstallationState());
        assertEquals(View.GONE, detail.findViewById(R.id.view_progreess_book_detail).getVisibility());
        assertEquals("Der Download von „" + FREE_TITLE + "“ ist fehlgeschlagen.", toast());
        assertFalse(archive().exists());
        // After the failure the host no longer holds the request.
        assertNull(host.getRequest(id));
    }

    @Test
    public void aDownloadThatCannotBeMovedToTheBooksIsReportedAsFailed() throws Exception {
        assertTrue(new File(archive(), "alt").mkdirs());   // a folder in the file's place refuses it
        // The folder was created before the activity opened, so a successful download can't be
        // moved to archive(); this must take the same failure path as a failed transfer.
        detail = openBookDetail(FREE_TITLE);
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        // The host reports success here, yet the app must still report the download as failed.
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, host.finish(book().getDownloadId()));
        waitFor(() -> "Download".equals(text(R.id.button_book_detail_download)));
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book().getInstallationState());
        assertEquals("Der Download von „" + FREE_TITLE + "“ ist fehlgeschlagen.", toast());
    }

    @Test
    public void aNewerCatalogueVersionMakesTheButtonOfferTheUpdateBeforeReading() throws Exception {
        // Serves a copy because the test rewrites its channelindex.xml.
        serveCopy();
        detail = openBookDetail(FREE_TITLE);
        download();
        // The catalogue lists version="1.0" while the row holds "1"; the same mapping turns the
        // edited "2.0" into "2" below.
        assertEquals("1", book().getVersion());
        File index = new File(server.getRoot(), "channelindex.xml");
        // The replace only changes this book's catalogue entry, which leaves the other books'
        // versions as they were.
        Files.write(index.toPath(), new String(Files.readAllBytes(index.toPath()), "UTF-8").replace("\"Magazin-2024-01\" version=\"1.0\"", "\"Magazin-2024-01\" version=\"2.0\"").getBytes("UTF-8"));
        ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).libraryProvider.loadChannelIndex(true);
        // The catalogue reload finishes asynchronously, so the test waits until the row's latest
        // version changes.
        waitFor(() -> "2".equals(book().getLatestVersion()));

        // "old version" reads what is there; "update" downloads the new one
        clickButtonAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        // "Old version" opens the reader on the files already on disk, without starting a
        // download.
        assertEquals(ReaderContainerActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // "Update" starts a new download, so the button changes to the loading label until the
        // host finishes it.
        clickButtonAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lädt...", text(R.id.button_book_detail_download));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, host.finish(book().getDownloadId()));
        // Both the stored version and the button label must update before the reader is opened
        // again.
        waitFor(() -> "2".equals(book().getVersion()) && "Lesen".equals(text(R.id.button_book_detail_download)));
        detail.findViewById(R.id.button_book_detail_download).performClick();
        assertEquals(ReaderContainerActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Download button, progress circle, the host's part, then Read. */
    private void download() {
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        assertEquals("Lädt...", text(R.id.button_book_detail_download));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.view_progreess_book_detail).getVisibility());
        // The request that was enqueued with the host must target exactly the book's download URL.
        assertEquals(book().getDownloadUrl(), shadowOf(host.getRequest(book().getDownloadId())).getUri().toString());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, host.finish(book().getDownloadId()));
        waitFor(() -> archive().exists() && "Lesen".equals(text(R.id.button_book_detail_download)));
        assertEquals(Book.InstallationState.DOWNLOADED.getValue(), book().getInstallationState());
        assertEquals(book().getLatestVersion(), book().getVersion());
        // Advances the main looper by one second so delayed work can run; the progress circle must
        // be hidden after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, detail.findViewById(R.id.view_progreess_book_detail).getVisibility());
    }

    /**
     * The "Neue Version" dialog appears only when a newer version exists; which is a
     * DialogInterface button constant.
     */
    private void clickButtonAndAnswer(int which) {
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read through the appcompat alertTitle id, because AlertDialog has no getter
        // for it.
        assertEquals("Neue Version", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Restarts the server on a writable copy at the same port, so the URLs the app already holds
     * keep working.
     */
    private void serveCopy() throws Exception {
        server.stop();
        server = ContentServer.start(copySampleContent(), ContentServer.PORT);
    }

    /**
     * Queries afresh on every call, because the app keeps changing the row while the test runs.
     */
    private Book book() {
        return realm.where(Book.class).equalTo("id", FREE).findFirst();
    }

    private static String booksPath() {
        return ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath;
    }

    private static File archive() {
        return new File(booksPath(), FREE + ".zip");
    }

    /**
     * Idles first so any pending menu update is applied; the result is null when the toolbar menu
     * holds no delete item.
     */
    private android.view.MenuItem deleteItem() {
        idle();
        return ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_book_detail_delete);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
