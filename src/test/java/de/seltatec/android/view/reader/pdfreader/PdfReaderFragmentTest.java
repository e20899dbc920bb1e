/*
 * Checks how the PDF reader turns the xml files in a book's folder into pages, spreads, hotspots
 * and menus. Each test writes a book.xml, and sometimes a page_N.xml, into the folder along with a
 * PDF copied from the sample zip. It then marks the Book record as opened at a given page and
 * starts the reader through ReaderHost. The assertions read the footer, the seek bar, the page
 * HTML and the side-menu panels that openPanel opens.
 */
package de.seltatec.android.view.reader.pdfreader;

import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.view.reader.ReaderHost.html;
import static de.seltatec.android.view.reader.ReaderHost.idle;
import static de.seltatec.android.view.reader.ReaderHost.openPanel;
import static de.seltatec.android.view.reader.ReaderHost.page;
import static de.seltatec.android.view.reader.ReaderHost.pages;
import static de.seltatec.android.view.reader.ReaderHost.startReader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.AppTestSupport;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Page and book.xml rules, on the sample book's folder with other xml files in it. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderFragmentTest {

    /**
     * The book whose catalogue entry is loaded before each test and whose sample zip supplies the
     * PDF.
     */
    private static final String BOOK = "magazin-2024-01";

    private ContentServer server;
    private Realm realm;

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null);
    }

    @Before
    public void loadCatalogue() throws Exception {
        // serveSampleContent starts the content server, which tearDown stops.
        server = serveSampleContent();
        realm = Realm.getDefaultInstance();
        AppTestSupport.loadCatalogue(BOOK);
    }

    @After
    public void tearDown() {
        realm.close();
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    @Config(qualifiers = "land")
    public void aLongBookWithAnOddPageCountShowsItsLastSpreadWholeInLandscape() {
        StringJoiner numbers = new StringJoiner(",");
        for (int i = 1; i <= 121; i++) numbers.add(Integer.toString(i));
        // more pages than <page> elements: the pages' hotspots come from page_N.xml
        ReaderContainerActivity reader = open(121,
                "book.xml", "<book><resolutions><resolution scale=\"1.0\" width=\"595\" height=\"842\"/></resolutions>"
                        + "<basics><pagenumbers>" + numbers + "</pagenumbers></basics><pages pagecounter=\"121\"/></book>",
                "page_121.xml", "<data><page><hotspots><hotspot type=\"link\" subtype=\"internal\" coords=\"10,20,30,40\" page=\"1\"/></hotspots></page></data>");
        // In landscape, opened at page 121, the footer shows the whole last spread of two pages.
        assertEquals("Seite 120-121 von 121", pages(reader));
        SeekBar seekBar = (SeekBar) reader.findViewById(R.id.seekbar_reader_container_progress);
        // The seek bar runs from 0 to 120 over the 121 pages and stands at its end.
        assertEquals(120, seekBar.getMax());
        assertEquals(120, seekBar.getProgress());
        // Pager position 60 holds pages 120 and 121. Page 1 stands alone at position 0, and
        // position p holds pages 2p and 2p+1, so 121 pages make 61 positions.
        String spread = html(page(reader, 60));
        assertTrue(spread.contains("/preview/big/120.jpg\"") && spread.contains("/preview/big/121.jpg\""));
        // This hotspot comes from page_121.xml, since book.xml has no page elements.
        assertTrue(spread.contains("hotspotClicked(120,0)"));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.image_button_reader_container_bookmark_right).getVisibility());

        openPanel(reader, 2);
        ListView thumbnails = (ListView) reader.findViewById(R.id.listview_reader_thumbnails);
        // There are 61 thumbnail rows, one per spread, and the last row shows both of its pages.
        assertEquals(61, thumbnails.getCount());
        View lastRow = thumbnails.getAdapter().getView(60, null, thumbnails);
        assertEquals("120-121", ((TextView) lastRow.findViewById(R.id.textview_pagenumber)).getText().toString());
        assertEquals(View.VISIBLE, lastRow.findViewById(R.id.imageview_page_thumbnail_right).getVisibility());
    }

    @Test
    public void aBookWithoutTableOfContentsListsItsChapterMenuWithPrintedPageNumbers() {
        ReaderContainerActivity reader = open(1, "book.xml", "<book><resolutions><resolution scale=\"1.0\" width=\"595.0\" height=\"842.0\"/></resolutions>"
                + "<basics><hotspots bgcolor=\"ff0000\" bgalpha=\"0\" bgrocolor=\"00ff00\" bgroalpha=\"40\"/><pagenumbers>i,ii,1</pagenumbers></basics>"
                + "<menus><chapters><submenu><entry target=\"1\">Vorwort</entry><entry target=\"3\"> Bericht </entry></submenu></chapters>"
                + "<print active=\"false\"/><downloads active=\"false\"/></menus>"
                + "<pages pagecounter=\"3\"><page><hotspots><hotspot type=\"link\" subtype=\"internal\" coords=\"10,20,30,40\" page=\"3\"/></hotspots></page><page/><page/></pages></book>");
        // Opened at page 1 of 3; the footer counts pages, not the printed labels i, ii and 1.
        assertEquals("Seite 1 von 3", pages(reader));
        // background alpha 0 hides the hotspots at first
        assertTrue(html(page(reader, 0)).matches("(?s).*\\.hs\\s*\\{[^}]*opacity: 0;.*"));
        // Panel 1 is the chapter list, laid out by the idle inside openPanel, so getChildAt finds
        // its rows.
        openPanel(reader, 1);
        ViewGroup icons = (ViewGroup) reader.findViewById(R.id.layout_reader_container_menu_icons);
        // There are four menu buttons; with both print and downloads inactive, the fifth is left
        // out.
        assertNotNull(icons.findViewWithTag("submenuButton4"));
        assertNull(icons.findViewWithTag("submenuButton5"));   // neither print nor download: no sharing panel

        ListView chapters = (ListView) reader.findViewById(R.id.listview_reader_chapters);
        assertEquals(2, chapters.getCount());
        // Entries keep book.xml's order, and their labels are trimmed.
        assertEquals("Bericht", ((TextView) chapters.getChildAt(1).findViewById(R.id.textview_reader_chapters_page_title)).getText().toString());
        // The number shown is the printed label of the target page: target 3 is the third entry of
        // "i,ii,1", which is "1".
        assertEquals("Seite 1", ((TextView) chapters.getChildAt(1).findViewById(R.id.textview_reader_chapters_page_number)).getText().toString());
        chapters.performItemClick(chapters.getChildAt(1), 1, 1);
        idle();
        // The tap jumps to page 3 of 3.
        assertEquals("Seite 3 von 3", pages(reader));
    }

    @Test
    public void openingAnotherBookKeepsTheChaptersOfTheFirst() {
        String xml = "<book><resolutions><resolution scale=\"1.0\" width=\"595\" height=\"842\"/></resolutions>"
                + "<basics><pagenumbers>1</pagenumbers></basics><toc><node title=\"Konjunktur\" pdf=\"1\"/></toc><pages pagecounter=\"1\"><page/></pages></book>";
        ReaderContainerActivity first = open(1, "book.xml", xml);
        // Opens a second reader for another book id, with the same xml except for its chapter
        // title; this must not replace the first reader's chapter list.
        open("magazin-2024-02", 1, "book.xml", xml.replace("Konjunktur", "Export"));
        openPanel(first, 1);
        ListView chapters = (ListView) first.findViewById(R.id.listview_reader_chapters);
        assertEquals(1, chapters.getCount());
        assertEquals("Konjunktur", ((TextView) chapters.getChildAt(0).findViewById(R.id.textview_reader_chapters_page_title)).getText().toString());
    }

    private ReaderContainerActivity open(int lastPage, String... xmlFiles) {
        // Opens this test's main book.
        return open(BOOK, lastPage, xmlFiles);
    }

    /** The book's folder as the reader leaves it after unpacking, with these xml files; opened last at lastPage. */
    private ReaderContainerActivity open(String bookId, int lastPage, String... xmlFiles) {
        // The folder is booksPath/bookId; the PDF always comes from BOOK's sample zip, whatever
        // bookId is.
        File folder = new File(((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath, bookId);
        try (ZipFile zip = new ZipFile(new File(ContentServer.SAMPLE_CONTENT, "books/" + BOOK + ".zip"));
             InputStream pdf = zip.getInputStream(zip.getEntry("downloads/seite_1.pdf"))) {
            new File(folder, "downloads").mkdirs();
            Files.copy(pdf, new File(folder, "downloads/seite_1.pdf").toPath());
            new File(folder, "xml").mkdirs();
            // xmlFiles alternates file name and content, so it needs an even length; an odd length
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < xmlFiles.length; i += 2) {
                Files.write(new File(folder, "xml/" + xmlFiles[i]).toPath(), xmlFiles[i + 1].getBytes("UTF-8"));
            }
        } catch (java.io.IOException e) {
            // An IOException fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        // The record must already be in the catalogue; a missing record gives a
        // NullPointerException inside the transaction.
        Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        realm.executeTransaction(r -> {
            // Marks the book as opened at lastPage, to match the folder written above.
            book.setInstallationState(Book.InstallationState.OPENED.getValue());
            book.setLastPositionPdf(lastPage);
        });
        // startReader returns once the footer shows a page.
        return startReader(new Intent(RuntimeEnvironment.getApplication(), ReaderContainerActivity.class).putExtra("BOOK_ID", bookId)).get();
    }
}
