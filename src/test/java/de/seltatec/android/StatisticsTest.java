/*
 * Checks which statistics provider the application uses and what it records. Opening a stored
 * book's detail screen should record one named screen with the Firebase provider. Switching
 * statistics off, or naming a provider class that does not exist, should leave the default
 * provider, which records nothing. reinitStatistics reruns the application's private setup after
 * each change to the configuration.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.statistics.DefaultStatisticsProvider;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final SeltatecAndroidApplication application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    /**
     * The list is read once; the assertions later read entries added to this same list.
     */
    private final List<String> screens = FirebaseAnalytics.getInstance(application).getScreens();

    @Test
    public void openingABooksDetailRecordsItsScreenWithTheEnabledFirebaseProvider() {
        assertTrue(application.statisticsProvider instanceof FirebaseStatisticsProvider);
        openBookDetail();
        // The newest recorded screen name belongs to the detail screen.
        assertEquals("Buchdetailseite", screens.get(screens.size() - 1));
        // Screen names and screen classes are compared at the same index.
        assertEquals(BookDetailActivity.class.getName(), FirebaseAnalytics.getInstance(application).getScreenClasses().get(screens.size() - 1));
    }

    @Test
    public void disabledOrUnloadableStatisticsFallBackToTheDefaultProviderThatRecordsNothing() throws Exception {
        // This changes the loaded configuration in place, so only this test sees it.
        application.configuration.getStatistics().put("Enabled", false);
        reinitStatistics();
        assertTrue(application.statisticsProvider instanceof DefaultStatisticsProvider);
        // The count from before opening the screen must stay the same afterwards.
        int recorded = screens.size();
        openBookDetail();
        assertEquals(recorded, screens.size());

        // A class name that cannot be loaded must also end up with the default provider.
        application.configuration.getStatistics().put("Enabled", true).put("Provider", "de.seltatec.android.statistics.NoSuchProvider");
        reinitStatistics();
        assertTrue(application.statisticsProvider instanceof DefaultStatisticsProvider);
    }

    private void reinitStatistics() throws Exception {
        // Cleared first, so the check afterwards sees only the provider this call set.
        application.statisticsProvider = null;
        // The setup method is private and is called by reflection.
        Method init = SeltatecAndroidApplication.class.getDeclaredMethod("initStatisticsProvider");
        init.setAccessible(true);
        init.invoke(application);
    }

    private void openBookDetail() {
        final Book book = new Book();
        book.setId("statistics-book");
        book.setTitle("Ausgabe 1");
        book.setValidFrom(new Date());
        Realm realm = Realm.getDefaultInstance();
        // copyToRealmOrUpdate stores the book or replaces one with the same id.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(book));
        realm.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This triggers the shop's selection path; the detail screen is then built from the intent
        // it started.
        main.onShopItemSelected("statistics-book");
        Robolectric.buildActivity(BookDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }
}
