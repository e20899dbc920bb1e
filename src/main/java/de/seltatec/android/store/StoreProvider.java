/*
 * Defines the store contract the app codes against, extending java.util.Observable so
 * implementations can notify observers when purchase state changes. The JSON config is held here
 * and must be set with setConfig before implementations read it during billing setup or
 * validation. Product details come back asynchronously through ProductDataUpdateListener, with
 * ProductType choosing which kind of product is queried.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.seltatec.android.core.utils.billing.SkuDetails;
import de.seltatec.android.domain.app.AppSubscription;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONObject;

/**
 * Abstract store provider which must be implemented to allow app-specific
 * access to store content (e.g. paid)
 */
public abstract class StoreProvider extends Observable {

	/**
	 * The config is used to load runtime-specific parameters (e.g. product ids)
	 */
	protected JSONObject config;

	/**
	 * Keeps the reference without copying it, so later edits to the passed object are visible to
	 * the provider.
	 */
	public void setConfig(JSONObject config) {
		this.config = config;
	}

	public JSONObject getConfig() {
		return this.config;
	}

	public abstract void initBilling(Activity activity, String licenseKey);
	public abstract void verifyNativeSubscriptions(Context context);
	public abstract String getDescription(String store);
	/**
	 * Results arrive through the listener instead of a return value; productType decides whether
	 * the ids are queried as single products or as subscriptions.
	 */
	public abstract void loadProductDetails(List<String> skuList, ProductType productType, final ProductDataUpdateListener listener);
	public abstract void restorePurchases();
	public abstract void purchaseSubscription(String subscriptionId, Activity activity);
	public abstract void purchaseIssue(String issueId, Activity activity);
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public abstract boolean isPurchasable(Book book);
	public abstract boolean hasSubscriptions();
	public abstract Set<AppSubscription> getSubscriptions();

	public abstract String getDefaultDescription();
	public abstract void validateSubscription(User user, String catalogid, Activity activity, Runnable onFinish);
	public abstract boolean hasSubscriptionAccess(User user);

	/**
	 * Type of product to retrieve data for
	 */
	public enum ProductType {
		/**
		 * DEFAULT selects one-off products and SUBSCRIPTION selects subscription products when
		 * loading product details.
		 */
		DEFAULT, SUBSCRIPTION
	}

	/**
	 * Handler to be called when the update of store product data has been completed
	 */
	public interface ProductDataUpdateListener {

		/**
		 * Product data has been fetched from the store
		 *
		 * @param skuDetails map of product id -> product details
		 */
		void onProductDataUpdated(Map<String, SkuDetails> skuDetails);

	}

}
