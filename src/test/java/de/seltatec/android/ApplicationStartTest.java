/*
 * Checks what the application's onCreate built from the shipped settings: the component list and
 * its order, the first and initial components, and the current library. It also checks which
 * login, download, store and statistics providers were chosen. Each expected value is compared
 * against the configuration that ships with the app.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.login.DefaultLoginProvider;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;
import de.seltatec.android.store.DefaultStoreProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric starts the application named in the manifest, so onCreate has run on the shipped
 * (encoded) res/raw/appsettings.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void onCreateBuildsComponentsAndProvidersFromTheShippedConfiguration() throws Exception {
        // Robolectric has already created and started this application before the test runs.
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

        List<String> controllers = new ArrayList<>();
        for (AppComponent component : app.appComponents) {
            controllers.add(component.getControllerClass());
        }
        // The component order follows the configuration; the indexes used below rely on it.
        assertEquals(Arrays.asList(
                "de.seltatec.android.view.shop.ShopFragment",
                "de.seltatec.android.view.news.NewsFragment",
                "de.seltatec.android.view.external.ExternalContentFragment",
                "de.seltatec.android.view.imprint.ImprintDialogFragment",
                "de.seltatec.android.view.newsletter.NewsletterDialogFragment"), controllers);
        // The library provider is itself the first component, the shop.
        assertSame(app.libraryProvider, app.appComponents.get(0));
        assertTrue(app.appComponents.get(1) instanceof AppComponentNews);
        // The app starts on the shop component.
        assertSame(app.appComponents.get(0), app.initialComponent);
        // Lookup by 2 yields the third entry in the list.
        assertSame(app.appComponents.get(2), app.getAppComponent(2));

        assertEquals("DE", app.currentLibrary.getString("Language"));
        // The library URL points to the local content server that the tests start.
        assertTrue(app.currentLibrary.getString("Url").startsWith("http://127.0.0.1:18080/"));
        // No authenticator is configured, so the field stays null.
        assertNull(app.authenticator);

        assertTrue(app.loginProvider instanceof DefaultLoginProvider);
        assertEquals("de.seltatec.android.view.login.LoginDialogFragment", app.loginProvider.getDialogClassName());
        assertTrue(app.downloadProvider != null);
        assertTrue(app.storeProvider instanceof DefaultStoreProvider);
        // The store's username is configured as an empty string.
        assertEquals("", app.storeProvider.getConfig().getString("Username"));
        assertTrue(app.statisticsProvider instanceof FirebaseStatisticsProvider);
    }
}
