/*
 * Drives the shop flow for the book with id PAID through the book detail screen a user reaches.
 * openShop opens the detail screen once per test, taps its download button and returns the
 * ShopDownloadDialogFragment found by tag; after that, tests tap buttons and call idle to let
 * queued main-thread work run. IabHelper is reset before and after each test, so owned products
 * and prices from one test never reach the next, and the store is deleted before the class and
 * after every test. HostDownloadManager is asked by download id whether a request was queued,
 * which tells the tests whether a download started.
 */
package de.seltatec.android.store;

import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.openBookDetail;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.toast;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.download.HostDownloadManager;
import de.seltatec.android.core.utils.billing.IabHelper;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.login.LoginDialogFragment;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;
import de.seltatec.android.view.shop.ShopSubscriptionDialogFragment;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shop dialog of a paid book, from the book detail screen, against the content server and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreProviderTest {

    /**
     * openShop opens this book by its title, so the title and this id must name the same entry in
     * the sample index.
     */
    private static final String PAID = "magazin-2024-02";

    private ContentServer server;
    private HostDownloadManager host;
    private Realm realm;
    private BookDetailActivity detail;

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null);
    }

    @Before
    public void setUp() throws Exception {
        // Clears products marked owned and prices added by an earlier test.
        IabHelper.reset();
        server = serveSampleContent();
        host = new HostDownloadManager();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        IabHelper.reset();
        realm.close();
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void buyingTheBookOrASubscriptionEndsUnpaidAndTheBookStaysClosed() {
        ShopDownloadDialogFragment shop = openShop();
        // With no store details registered, the dialog shows the index price. The non-breaking
        // space before the euro sign is turned into a plain space before comparing.
        assertEquals("4,99 €", text(shop, R.id.textview_shop_download_price).replace('\u00a0', ' '));
        // The index size of 2097152 bytes is 2 × 1048576, so it shows as 2 MB.
        assertEquals("2 MB", text(shop, R.id.textview_shop_download_size));
        shop.getDialog().findViewById(R.id.button_shop_download_buy).performClick();
        idle();
        // The product is not owned, so the purchase ends with a failure toast and the book stays
        // unpaid.
        assertEquals("Der Kauf konnte nicht abgeschlossen werden.", toast());
        assertFalse(book().isPaid());

        shop = openShop();   // still closed: the detail's button leads to the shop again
        // The book carries subscriptions in the index, so the subscription button is expected to
        // be visible.
        assertEquals(View.VISIBLE, shop.getDialog().findViewById(R.id.button_shop_download_buy_subscription).getVisibility());
        shop.getDialog().findViewById(R.id.button_shop_download_buy_subscription).performClick();
        idle();
        ShopSubscriptionDialogFragment subscriptions = (ShopSubscriptionDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialogShopSubscription");
        ViewGroup list = (ViewGroup) ((ViewGroup) subscriptions.getView()).getChildAt(0);
        assertEquals("Mit einem Abonnement lesen Sie alle Ausgaben.", ((TextView) list.getChildAt(0)).getText().toString());
        // The list holds one intro text plus one button per subscription: three children for the
        // book's two subscriptions.
        assertEquals(3, list.getChildCount());
        // The order of the two buttons is not fixed, so the monthly one is chosen by its label
        // prefix.
        Button monthly = (Button) list.getChildAt(((Button) list.getChildAt(1)).getText().toString().startsWith("Monatsabo") ? 1 : 2);
        assertEquals("Monatsabo – 4,99 €", monthly.getText().toString().replace('\u00a0', ' '));
        monthly.performClick();
        idle();
        assertEquals("Kaufvorgang abgebrochen", toast());
        // A cancelled subscription purchase must leave the subscription_abo_monat_paid preference
        // unset; the false default makes an absent key count as not paid.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(detail).getBoolean("subscription_abo_monat_paid", false));
        assertFalse(book().isPaid());
        // No request is queued under id 1, so nothing started a download.
        assertNull(host.getRequest(1));
    }

    @Test
    public void onlineAccessAfterLoginIsRefusedWithTheServersMessage() {
        ShopDownloadDialogFragment shop = openShop();
        shop.getDialog().findViewById(R.id.button_shop_download_login).performClick();
        idle();
        LoginDialogFragment login = (LoginDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("loginDialog");
        ((EditText) login.getDialog().findViewById(R.id.edit_usernumber)).setText("max.muster");
        ((EditText) login.getDialog().findViewById(R.id.edit_password)).setText("Lesen 2024");
        login.getDialog().findViewById(R.id.login_button_save).performClick();
        // waitFor polls until a toast appears, the sign that the login answer has been handled.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Sie können derzeit leider noch nicht auf diesen Titel zugreifen.\nBitte erwerben Sie den Titel im Einzelkauf oder im Rahmen eines Abonnements.", toast());
        // The user stays logged in even though access to the title is refused, and the shop dialog
        // stays open for a purchase.
        assertEquals("max.muster", ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).loginProvider.getCurrentUser().getUserName());
        assertTrue(shop.getDialog().isShowing());
        assertFalse(book().isPaid());
        assertNull(host.getRequest(1));
    }

    @Test
    public void aProductTheStoreReportsOwnedMakesItsBookPaidAndDownloadableOnPurchaseAndOnRefresh() {
        // Store details for the product replace the index price in the dialog with 5,49 €.
        IabHelper.addSkuDetails(PAID, "5,49 €");
        ShopDownloadDialogFragment shop = openShop();
        assertEquals("5,49 €", text(shop, R.id.textview_shop_download_price));
        // The product is marked owned only after the dialog has shown the price, so the buy click
        // finds it owned, and the book becomes paid and pending download.
        IabHelper.markOwned(PAID);
        shop.getDialog().findViewById(R.id.button_shop_download_buy).performClick();
        idle();
        assertTrue(book().isPaid());
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book().getInstallationState());

        // Once the book is paid, the detail's download button queues a request under the book's
        // download id instead of opening the shop, and the request URI is the book's download URL.
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        assertEquals(book().getDownloadUrl(), shadowOf(host.getRequest(book().getDownloadId())).getUri().toString());

        IabHelper.markOwned("magazin-2024-03");   // restored when the catalogue is refreshed
        ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).libraryProvider.loadChannelIndex(true);
        waitFor(() -> realm.where(Book.class).equalTo("id", "magazin-2024-03").findFirst().isPaid());
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), realm.where(Book.class).equalTo("id", "magazin-2024-03").findFirst().getInstallationState());
    }

    /** Book detail of the paid book, as the user reaches it, and its Download button's shop dialog. */
    private ShopDownloadDialogFragment openShop() {
        // The detail screen is opened on the first call only; later calls in the same test tap its
        // download button again.
        if (detail == null) {
            detail = openBookDetail("Wirtschaftsmagazin Februar");
        }
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        ShopDownloadDialogFragment shop = (ShopDownloadDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialogShopDownload");
        assertTrue(shop.getDialog().isShowing());
        return shop;
    }

    private Book book() {
        return realm.where(Book.class).equalTo("id", PAID).findFirst();
    }

    private static String text(ShopDownloadDialogFragment shop, int id) {
        return ((TextView) shop.getDialog().findViewById(id)).getText().toString();
    }
}
