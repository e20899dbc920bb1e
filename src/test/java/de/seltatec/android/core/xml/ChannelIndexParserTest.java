/*
 * Runs ChannelIndexParser on a channel index file that a local ContentServer serves, then checks
 * the Realm store the parse leaves behind. Each test builds its own variant of the sample index by
 * string replacement and hands it to load, which writes it into the served folder and parses it
 * through HTTP with the application's authenticator. The store is emptied before the class and
 * after every test, so each test starts with no books. The tests read results through one Realm
 * instance, either by exact id through book or by walking categories.
 */
package de.seltatec.android.core.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.database.DatabaseManager;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which the channel index fills the store, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelIndexParserTest {

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();
    private File folder;
    private String sample;
    private ContentServer server;

    @BeforeClass
    public static void emptyStore() {
        // Empties the store before the first test, the same call stop makes after each test.
        Realm.deleteRealm(null);
    }

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("index").toFile();
        // The sample is read fresh for every test, so the edits made by one test never reach
        // another.
        sample = new String(Files.readAllBytes(new File(ContentServer.SAMPLE_CONTENT, "channelindex.xml").toPath()), StandardCharsets.UTF_8);
        // The server hands out files from folder, which is where load writes channelindex.xml.
        server = ContentServer.start(folder, ContentServer.PORT);
    }

    @After
    public void stop() {
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void indexBuildsTheCategoryTreeAndFindsStoredBooksAgainUnderLowerCaseIds() throws Exception {
        load(sample);
        // Category ids are stored in lower case, and sonderhefte hangs under magazin, which hangs
        // under the category with id 0.
        BookCategory lower = realm.where(BookCategory.class).equalTo("id", "sonderhefte").findFirst();
        assertEquals("magazin", lower.getParentCategory().getId());
        assertEquals("0", lower.getParentCategory().getParentCategory().getId());
        // A book's categories start with its own category and then list each ancestor up to the
        // root.
        assertEquals(Arrays.asList("sonderhefte", "magazin", "0"), ids(book("sonderheft-export").getCategories()));
        // The mixed-case id from the index finds nothing, so every lookup has to use the
        // lower-cased form.
        assertNull(book("Sonderheft-Export"));

        final Book february = book("magazin-2024-02");
        assertEquals(499, february.getPrice());
        assertEquals(750, book("sonderheft-gruendung").getPrice());
        assertEquals("2", february.getLatestVersion());
        assertEquals(Arrays.asList("abo_monat", "abo_jahr"), february.getSubscriptions());
        assertEquals(Arrays.asList("mitglieder"), book("magazin-2024-03").getPermissions());

        // Paid and installed are states the index does not carry, so setting them here shows
        // whether a reload preserves them.
        realm.executeTransaction(r -> {
            february.setPaid(true);
            february.setInstallationState(Book.InstallationState.INSTALLED.getValue());
        });
        // Only the title changes. assertSame shows that the reload updates the existing managed
        // object in place: the title follows the new index, while paid and installation state
        // survive.
        load(sample.replace("Wirtschaftsmagazin Februar", "Wirtschaftsmagazin Februar 2024"));
        assertSame(february, book("magazin-2024-02"));
        assertEquals("Wirtschaftsmagazin Februar 2024", february.getTitle());
        assertTrue(february.isPaid());
        assertEquals(Book.InstallationState.INSTALLED.getValue(), february.getInstallationState());
    }

    @Test
    public void reloadDropsExpiredFutureAndUnlistedBooksButKeepsDownloadedOnes() throws Exception {
        load(sample);
        realm.executeTransaction(r -> book("sonderheft-export").setInstallationState(Book.InstallationState.DOWNLOADED.getValue()));
        // $1 keeps everything up to the date tag and only the digits after it change. Because the
        // pattern has a single group, Java reads "$120200101" as group 1 followed by the literal
        // digits. The three edits expire the January issue, move February's start far into the
        // future, and cut every edition whose id starts with Sonderheft-.
        load(sample.replaceAll("(?s)(<edition id=\"Magazin-2024-01\".*?<valid_to>)\\d+", "$120200101")
                .replaceAll("(?s)(<edition id=\"Magazin-2024-02\".*?<valid_from>)\\d+", "$120990101")
                .replaceAll("(?s)<edition id=\"Sonderheft-.*?</edition>", ""));
        List<String> left = new ArrayList<>();
        for (Book book : realm.where(Book.class).findAll()) left.add(book.getId());
        // Expired, future and unlisted books go; sonderheft-export stays only because it was
        // marked DOWNLOADED, while sonderheft-gruendung, unlisted and not downloaded, is gone.
        assertEquals(Arrays.asList("magazin-2024-03", "sonderheft-export", "ratgeber-ausbildung"), left);
    }

    @Test
    public void legacyStatesAndPaidFlagsCarryOverOnce() throws Exception {
        SQLiteDatabase legacy = new DatabaseManager(app).getWritableDatabase();
        // The empty strings only fill the three date columns; the tests look at state,
        // state_installation and paid.
        String insert = "INSERT INTO book (internal_id, valid_from, valid_to, insert_date, state, state_installation, paid) VALUES (?, '', '', '', ?, ?, ?)";
        // As the assertions below trace, state_installation 3 with paid 1 comes across as
        // INSTALLED and paid, and the second row's state 3 with state_installation 0 becomes
        // DELETED.
        legacy.execSQL(insert, new Object[]{"magazin-2024-03", 0, 3, 1});
        legacy.execSQL(insert, new Object[]{"sonderheft-export", 3, 0, 0});
        load(sample);
        assertEquals(Book.InstallationState.INSTALLED.getValue(), book("magazin-2024-03").getInstallationState());
        assertTrue(book("magazin-2024-03").isPaid());
        assertEquals(Book.InstallationState.DELETED.getValue(), book("sonderheft-export").getInstallationState());
        // The legacy row is gone after the migration, so a later load cannot carry it over a
        // second time.
        assertNull(new DatabaseManager(app).findBook("magazin-2024-03"));
    }

    @Test
    public void anIndexThatFailsHalfwayLeavesNoTransactionOpen() throws Exception {
        try {
            // Size must be a number, so "2 MB" makes the parse throw NumberFormatException partway
            // through the index.
            load(sample.replace("<size>2097152</size>", "<size>2 MB</size>"));
        } catch (NumberFormatException expected) {
        }
        // Even after that failure, the parser must leave no Realm write open on this thread, or
        // the other thread's transaction would block.
        assertOtherThreadsCanWrite();
    }

    /** A write on another thread ends within 5 s, so no transaction of this thread is left open. */
    private static void assertOtherThreadsCanWrite() throws InterruptedException {
        Thread writer = new Thread(() -> {
            try (Realm other = Realm.getDefaultInstance()) {
                other.executeTransaction(r -> { });
            }
        });
        writer.setDaemon(true);
        writer.start();
        // The timeout lets the test fail instead of hanging, and the daemon flag keeps a blocked
        // writer from holding the JVM open.
        writer.join(5000);
        assertFalse("a write on another thread still waits", writer.isAlive());
    }

    private void load(String index) throws Exception {
        Files.write(new File(folder, "channelindex.xml").toPath(), index.getBytes(StandardCharsets.UTF_8));
        new ChannelIndexParser(app, app.authenticator).parseChannelIndex("http://127.0.0.1:" + ContentServer.PORT + "/channelindex.xml");
    }

    private Book book(String id) {
        return realm.where(Book.class).equalTo("id", id).findFirst();
    }

    private static List<String> ids(List<BookCategory> categories) {
        List<String> ids = new ArrayList<>();
        for (BookCategory category : categories) ids.add(category.getId());
        return ids;
    }
}
