/*
 * Stores Book objects in a freshly emptied default Realm and checks updateAvailable on the managed
 * copies. openEmptyRealm initialises Realm with the Robolectric application, deletes the files of
 * a new default configuration and installs that configuration, so every test starts empty.
 * storeBook writes through copyToRealmOrUpdate and returns the managed row found by id.
 */
package de.seltatec.android.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.seltatec.android.domain.book.Book;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The library offers an update for a book when the channel index stores a higher latest version
 * than the one the user has.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookTest {

    private Realm realm;

    @Before
    public void openEmptyRealm() {
        Realm.init(RuntimeEnvironment.getApplication());
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.deleteRealm(config);
        Realm.setDefaultConfiguration(config);
        realm = Realm.getDefaultInstance();
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    /** Upserts a book as the channel index does and reads it back by id. */
    private Book storeBook(String id, String version, String latestVersion) {
        final Book book = new Book();
        book.setId(id);
        book.setVersion(version);
        book.setLatestVersion(latestVersion);
        // copyToRealmOrUpdate replaces any row with the same id, so a second call for b1 changes
        // the object an earlier call returned.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(book));
        return realm.where(Book.class).equalTo("id", id).findFirst();
    }

    @Test
    public void aStoredBookOffersAnUpdateOnlyForAHigherNumericLatestVersion() {
        Book stored = storeBook("b1", "3", "3");
        assertFalse(stored.updateAvailable());

        storeBook("b1", "3", "4");
        // stored is still the managed b1, which now reads latest version 4 against version 3.
        assertTrue(stored.updateAvailable());

        // Version 5 against latest 4 offers nothing, and neither does 4a, which is not a plain
        // number.
        assertFalse(storeBook("b2", "5", "4").updateAvailable());
        assertFalse(storeBook("b3", "3", "4a").updateAvailable());
    }
}
