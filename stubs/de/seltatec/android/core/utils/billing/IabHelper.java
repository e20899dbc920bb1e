// Stand-in for the project's copy of Google's Play billing v3 helper (talks to the Play Store app, absent here).
// Setup succeeds; nothing is owned and a purchase ends unpaid (user cancelled) unless a test's own
// call marked the product owned (markOwned). Store details exist only for products a test registered.
package de.seltatec.android.core.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> owned = new LinkedHashSet<>();
	private static final Map<String, String> prices = new HashMap<>();

	private boolean setupDone;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Test-only: the store reports this product owned from now on. */
	public static void markOwned(String sku) {
		owned.add(sku);
	}

	/** Test-only: the store has details with this price for the product. */
	public static void addSkuDetails(String sku, String price) {
		prices.put(sku, price);
	}

	/** Test-only: nothing owned, no details. */
	public static void reset() {
		owned.clear();
		prices.clear();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		// Succeeds at once; the helper binds to the Play Store's billing service first and reports
		// a failure when billing is unavailable.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		return queryInventory(querySkuDetails, moreSkus, null);
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus) throws IabException {
		if (!setupDone) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up."));
		}
		Inventory inventory = new Inventory(new ArrayList<>(owned));
		if (querySkuDetails) {
			List<String> skus = new ArrayList<>(owned);
			if (itemSkus != null) skus.addAll(itemSkus);
			if (subsSkus != null) skus.addAll(subsSkus);
			for (String sku : skus) {
				if (prices.containsKey(sku)) inventory.addSkuDetails(sku, new SkuDetails(prices.get(sku)));
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus, QueryInventoryFinishedListener listener) {
		try {
			// Runs on the caller's thread and answers before returning; the helper queries on a
			// background thread and posts the answer to the UI thread.
			Inventory inventory = queryInventory(querySkuDetails, itemSkus, subsSkus);
			listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
		} catch (IabException e) {
			listener.onQueryInventoryFinished(e.getResult(), null);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, null, listener);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up."), null);
		} else if (owned.contains(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, requestCode, listener, extraData);
	}

	/** The flows above answer at once, so no activity result is awaited. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
}
