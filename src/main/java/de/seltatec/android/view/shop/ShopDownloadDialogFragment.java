/*
 * A dialog for one book that shows its price and download size and offers three actions: buy the
 * book, buy a subscription, or open it through an existing subscription. onCreateView looks the
 * book up by bookId, binds the views and fills in a locally formatted price. onActivityCreated
 * then asks the store for product details, and onProductDataUpdated swaps the loading view for the
 * content and prefers the store's price. Each action first checks the connection and shows the
 * no-internet dialog when offline. The caller must assign bookId before showing the dialog, since
 * newInstance only stores appComponentId.
 */
package de.seltatec.android.view.shop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.seltatec.android.core.utils.billing.SkuDetails;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class ShopDownloadDialogFragment extends DefaultDialogFragment implements StoreProvider.ProductDataUpdateListener {

    /**
     * Read in onCreateView to load the book, and used as the product id when requesting store
     * details.
     */
    public String bookId;
    private Book book;
    ProgressDialog progressDialog;
    /**
     * Stays null until the store returns details for bookId.
     */
    private SkuDetails skuDetails = null;
    View loadingView;
    View contentView;
    TextView priceView;
    TextView freeForSubscribersView;
    TextView sizeView;
    Button buyButton;
    Button buySubscriptionButton;
    Button loginButton;
    /**
     * Shared German currency formatter for the fallback price.
     */
    private static final NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    private void updatePriceAndSize() {

        // price
        if (skuDetails != null && org.apache.commons.lang3.StringUtils.isNotBlank(skuDetails.getPrice())) {
            priceView.setText(skuDetails.getPrice());
        } else {
            String price =  priceFormat.format((double)book.getPrice() / 100.0);
            priceView.setText(price);
        }

        // size of package
        sizeView.setText(FormatUtils.formatFileSize(book.getDownloadSize()));

    }

    private void buyBook() {

        if (!WebUtils.isOnline(getActivity())) {

            application.showNoInternetDialog(getActivity());
            return;

        }

        // The dialog closes right after the purchase starts and does not wait for its result.
        application.storeProvider.purchaseIssue(book.getId(), getActivity());

        dismiss();

    }

    private void showSubscriptionDialog() {

        if (!WebUtils.isOnline(getActivity())) {

            application.showNoInternetDialog(getActivity());
            return;

        }

        ShopSubscriptionDialogFragment.newInstance(0).show(getActivity().getSupportFragmentManager(), "dialogShopSubscription");

        dismiss();

    }

    private void startOnlineAccess() {

        if (!WebUtils.isOnline(getActivity())) {

            application.showNoInternetDialog(getActivity());
            return;

        }

        User user = application.loginProvider.getCurrentUser();

        if (user != null) {

            // user already logged in

            progressDialog.setMessage("Onlinezugriff läuft...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            application.storeProvider.validateSubscription(user, bookId, getActivity(), new Runnable() {
                @Override
                public void run() {

                    progressDialog.dismiss();

                    // If the book is still not paid after the check, the dialog stays open.
                    // Otherwise it closes and the host opens the book, which requires the host to
                    // be a BookDetailActivity.
                    if (book.isPaid()) {
                        dismiss();

                        ((BookDetailActivity) getActivity()).openBook();
                    }

                }
            });

        } else {

            // user not logged in

            application.loginProvider.showLoginDialog(getActivity().getSupportFragmentManager(), new Runnable() {
                @Override
                public void run() {

                    // Retries the whole flow only if the login produced a user; otherwise the
                    // dialog is left as it is.
                    if (application.loginProvider.getCurrentUser() != null) startOnlineAccess();

                }
            });

        }

    }

    public static ShopDownloadDialogFragment newInstance(int appComponentId) {

        ShopDownloadDialogFragment shopDownloadDialogFragment = new ShopDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        shopDownloadDialogFragment.setArguments(args);
        return shopDownloadDialogFragment;

    }

    @Override
    public void onProductDataUpdated(Map<String, SkuDetails> skuDetailsMap) {

        // A null map, or one without this book, leaves skuDetails unchanged, so the price falls
        // back to the book's own price.
        if (skuDetailsMap != null && skuDetailsMap.containsKey(bookId)) {

            skuDetails = skuDetailsMap.get(bookId);

        }

        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        updatePriceAndSize();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without a store provider or a connection, no details are requested and the content is
        // shown at once with the fallback price.
        if (application.storeProvider != null && WebUtils.isOnline(getContext())) {

            try {
                application.storeProvider.loadProductDetails(
                        Arrays.asList(new String[] { bookId }),
                        StoreProvider.ProductType.DEFAULT,
                        this);
            } catch (Exception e) {

            }

        } else {

            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores bookId after recreation, because the framework does not keep a field set by the
        // caller.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookId");
        }

        // get book
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        progressDialog = new ProgressDialog(getActivity());
        // The local contentView is the whole inflated dialog view and is the one returned. The
        // field of the same name is the scroll view inside it, switched against the loading view.
        View contentView = inflateDialogView(inflater, container, savedInstanceState, R.layout.shop_download_dialog, book.getTitle());

        priceView = (TextView) contentView.findViewById(R.id.textview_shop_download_price);
        freeForSubscribersView = (TextView) contentView.findViewById(R.id.textview_shop_download_free_for_subcribers);
        sizeView = (TextView) contentView.findViewById(R.id.textview_shop_download_size);
        loadingView = contentView.findViewById(R.id.view_shop_download_activity);
        this.contentView = contentView.findViewById(R.id.scrollview_shop_download);
        buyButton = (Button) contentView.findViewById(R.id.button_shop_download_buy);
        buySubscriptionButton = (Button) contentView.findViewById(R.id.button_shop_download_buy_subscription);
        loginButton = (Button) contentView.findViewById(R.id.button_shop_download_login);

        // When the book has no subscriptions, the free-for-subscribers note and the login button
        // are hidden.
        if (book.getSubscriptions().size() == 0) {
            freeForSubscribersView.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startOnlineAccess();

                }
            });
        }

        // show subscription button only if subscriptions available for the current store
        buySubscriptionButton.setVisibility(application.storeProvider.hasSubscriptions() ? View.VISIBLE : View.GONE);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buyBook();

            }
        });

        buySubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showSubscriptionDialog();

            }
        });

        // Shows the fallback price at once; the store price replaces it when details arrive.
        updatePriceAndSize();

        return contentView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("bookId", bookId);
    }

}
