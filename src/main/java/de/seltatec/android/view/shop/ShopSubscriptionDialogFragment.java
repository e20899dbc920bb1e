/*
 * Builds the subscription dialog's view in code: the store's default description, then one button
 * per subscription the store provider lists, all in a vertical layout inside a ScrollView. A
 * button shows the title and, if known, the price in euros. It is disabled once that subscription
 * is paid. A tap starts the purchase through the store provider and closes the dialog.
 */
package de.seltatec.android.view.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.app.AppSubscription;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Lists the store's subscriptions under its description; a tap buys the chosen one.
 */
public class ShopSubscriptionDialogFragment extends DefaultDialogFragment {

    public static ShopSubscriptionDialogFragment newInstance(int appComponentId) {
        ShopSubscriptionDialogFragment fragment = new ShopSubscriptionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is used without a null check, so this fragment must be shown as a dialog.
        getDialog().setTitle("Abonnement");
        // A padding of 16 dp is converted to pixels for the current screen density.
        int padding = ImageUtils.dpToPx(getActivity(), 16);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView descriptionView = new TextView(getActivity());
        descriptionView.setText(application.storeProvider.getDefaultDescription());
        layout.addView(descriptionView);

        // Prices always use the German currency format, whatever the device locale; 4.99 becomes
        // "4,99 €".
        NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        for (final AppSubscription subscription : application.storeProvider.getSubscriptions()) {
            Button button = new Button(getActivity());
            Double price = subscription.getPrice();
            // A missing or NaN price leaves just the title, so no "NaN €" is shown.
            button.setText(price == null || price.isNaN() ? subscription.getTitle() : subscription.getTitle() + " – " + priceFormat.format(price));
            // A paid subscription stays listed but cannot be tapped.
            button.setEnabled(!subscription.isPaid());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    application.storeProvider.purchaseSubscription(subscription.getId(), getActivity());
                    // The dialog closes right after the purchase starts; the store provider
                    // handles the outcome.
                    dismiss();
                }
            });
            layout.addView(button);
        }

        // The scroll view keeps a long list of subscriptions reachable on small screens.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);
        return scrollView;
    }
}
