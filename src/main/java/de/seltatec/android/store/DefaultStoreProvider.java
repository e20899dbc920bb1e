/*
 * Implements the store against in-app billing through IabHelper, a config JSON and a remote
 * subscription-validation service. initBilling must run after setConfig: it starts billing setup
 * and builds the AppSubscription set from the config's Subscriptions block, seeding each paid flag
 * from SharedPreferences. verifyNativeSubscriptions later refreshes those flags from the store
 * inventory, writes changes back under the same preference keys and notifies Observable observers.
 * Purchase, restore and validation outcomes are not returned; they are posted as
 * StoreTransactionEvent or StorePurchasesUpdatedEvent on the default EventBus.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import de.greenrobot.event.EventBus;
import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.events.StorePurchasesUpdatedEvent;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.core.utils.billing.IabException;
import de.seltatec.android.core.utils.billing.IabHelper;
import de.seltatec.android.core.utils.billing.IabResult;
import de.seltatec.android.core.utils.billing.Inventory;
import de.seltatec.android.core.utils.billing.Purchase;
import de.seltatec.android.core.utils.billing.SkuDetails;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.app.AppSubscription;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import io.realm.Realm;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class DefaultStoreProvider extends StoreProvider {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMd");

	/**
	 * Null before initBilling, and reset to null when setup fails; the billing methods other than
	 * loadProductDetails check for null and skip their work.
	 */
	protected IabHelper billingHelper;

	/**
	 * Time of the last successful inventory check; null means no check has run yet, which forces a
	 * refresh.
	 */
	private Date lastCheck;

	private int refreshIntervalMinutes = 30;

	/**
	 * Keyed by store name; initBilling fills only "Default" and "News", so any other key gives
	 * null from getDescription.
	 */
	private HashMap<String, String> descriptions = new HashMap<>();

	/**
	 * Shared by hasSubscriptions, hasSubscriptionAccess and verifyNativeSubscriptions, which
	 * updates each entry's paid flag in place.
	 */
	private Set<AppSubscription> subscriptions = new HashSet<>();

	/**
	 * Builds the form payload for validateSubscription: a subscriptions document with a login
	 * block (user name, password, app package name) and one catalog element whose id is the book
	 * id and whose version is fixed at 1.0. The text is read from the StringWriter only after
	 * endDocument has finished the document.
	 */
	private String buildSubscriptionRequestXml(User user, String bookid, Activity activity) throws IOException {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true);

		xmlSerializer.startTag("", "subscriptions");
		xmlSerializer.startTag("", "login");
		xmlSerializer.startTag("", "username");
		xmlSerializer.text(user.getUserName());
		xmlSerializer.endTag("", "username");

		xmlSerializer.startTag("", "password");
		xmlSerializer.text(user.getPassword());
		xmlSerializer.endTag("", "password");

		xmlSerializer.startTag("", "app");
		xmlSerializer.text(activity.getApplication().getPackageName());
		xmlSerializer.endTag("", "app");

		xmlSerializer.endTag("", "login");

		xmlSerializer.startTag("", "catalogs");
		xmlSerializer.startTag("", "catalog");
		xmlSerializer.attribute("", "id", bookid);
		xmlSerializer.attribute("", "version", "1.0");
		xmlSerializer.endTag("", "catalog");
		xmlSerializer.endTag("", "catalogs");

		xmlSerializer.endTag("", "subscriptions");

		xmlSerializer.endDocument();
		return writer.toString();
	}

	/**
	 * True when no check has run yet or when at least refreshIntervalMinutes have passed; with 30
	 * minutes the limit is 30 * 60 * 1000 = 1,800,000 ms, so a check 29 minutes ago gives false
	 * and one 31 minutes ago gives true.
	 */
	private boolean shouldRefresh() {
		return this.lastCheck == null ||
			this.lastCheck != null && ((new Date().getTime() - this.lastCheck.getTime()) >= (refreshIntervalMinutes * 60 * 1000));
	}

	@Override
	public String getDescription(String store) {
		return descriptions.get(store);
	}

	@Override
	public void initBilling(Activity activity, String licenseKey) {
		// Setup runs asynchronously, so billingHelper is non-null until the listener reports a
		// failure; a failed setup nulls it, and later calls then skip billing.
		billingHelper = new IabHelper(activity, licenseKey);

		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("SELTATEC", "error setting up in-app billing: " + result);
					billingHelper = null;
				}
			}
		});

		// The config parse does not wait for billing setup; a missing Subscriptions block leaves
		// descriptions and subscriptions empty, so hasSubscriptions stays false.
		JSONObject subscriptionsConfig = config.optJSONObject("Subscriptions");

		if (subscriptionsConfig != null) {
			descriptions.put("Default", subscriptionsConfig.optString("Description", ""));
			descriptions.put("News", subscriptionsConfig.optString("DescriptionNews", ""));

			JSONArray productsJson = subscriptionsConfig.optJSONArray("Products");

			// A product that fails to parse is logged and skipped, and the remaining products are
			// still added.
			for (int i = 0; i < productsJson.length(); i++) {
				try {
					JSONObject productJson = productsJson.getJSONObject(i);

					String id = productJson.optString("Id");
					String title = productJson.optString("Title");
					Double price = productJson.optDouble("Price");
					boolean autorenewal = productJson.optBoolean("AutoRenewal");

					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
					// The paid flag starts from the value verifyNativeSubscriptions last stored
					// under "subscription_<id>_paid" (for id abo1, "subscription_abo1_paid"), and
					// is false before any check.
					boolean paid = sharedPref.getBoolean("subscription_" + id + "_paid", false);

					Log.d("SELTATEC", "------> subscription " + id + " is paid: " + paid);

					AppSubscription subscription = new AppSubscription();
					subscription.setId(id);
					subscription.setTitle(title);
					subscription.setPrice(price);
					subscription.setAutoRenewal(autorenewal);
					subscription.setPaid(paid);

					this.subscriptions.add(subscription);

					Log.d("SELTATEC", "------> found subscription with id: " + subscription.getId() + " title: " + subscription.getTitle() + " price: " + subscription.getPrice() + " autorenewal: " + subscription.isAutoRenewal() + " paid: " + subscription.isPaid());
				} catch (JSONException e) {
					Log.e("SELTATEC", "could not parse subscription product", e);
				}
			}
		}
	}

	@Override
	public void verifyNativeSubscriptions(Context context) {
		// Each guard returns silently: with no configured subscriptions, before the refresh
		// interval has passed, while offline, or after billing setup failed.
		if (!hasSubscriptions()) {
			return;
		}

		if (!shouldRefresh()) {
			return;
		}

		if (!WebUtils.isOnline(context)) {
			return;
		}

		// billing setup may have failed
		if (billingHelper == null) {
			return;
		}

		boolean update = false;

		try {
			// Synchronous inventory query, with product details requested by the first argument,
			// so the calling thread waits for the store; each subscription id is then looked up
			// among all owned SKUs.
			Inventory inventory = billingHelper.queryInventory(true, null);

			for (AppSubscription subscription : subscriptions) {
				String productId = subscription.getId();

				boolean paid = inventory.getAllOwnedSkus().contains(productId);

				Log.d("SELTATEC", "------> verifyNativeSubscriptions subscription " + subscription.getTitle() + " is paid: " + paid);

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				boolean oldPaid = sharedPref.getBoolean("subscription_" + productId + "_paid", false);
				// Only a changed flag is written and marks an update, so observers hear nothing
				// when the store confirms what was already stored.
				if (paid != oldPaid) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("subscription_" + productId + "_paid", paid);
					editor.commit();

					update = true;
				}

				subscription.setPaid(paid);
			}

			// Set only after a successful query; an IabException leaves lastCheck unchanged, so
			// the next call may retry at once.
			this.lastCheck = new Date();

			if (update) {
				// java.util.Observable sends nothing from notifyObservers unless setChanged was
				// called first.
				setChanged();
				notifyObservers();
			}

		} catch (IabException e) {
			Log.e("SELTATEC", "could not retrieve subscription status", e);
		}
	}

	@Override
	public void validateSubscription(final User user, final String bookid, final Activity activity, final Runnable onFinish) {
		// Username and Password are read with getString, which throws JSONException when either is
		// missing; that error, like any other before enqueue, only reaches the outer catch, so no
		// event is posted and onFinish does not run.
		String subscriptionUrl = config.optString("UrlSubscriptions", null);

		try {
			String xmlBody = buildSubscriptionRequestXml(user, bookid, activity);

			final Retrofit retrofit = RetrofitBuilder.buildRetrofit(subscriptionUrl, config.getString("Username"), config.getString("Password"));
			final DefaultStoreProviderService service = retrofit.create(DefaultStoreProviderService.class);
			// The XML travels as form field "data", and subscriptionUrl serves both as the
			// Retrofit base and as the request URL.
			Call<DefaultValidateSubscriptionsResponse> call = service.validateSubscriptions(subscriptionUrl, xmlBody);

			call.enqueue(new Callback<DefaultValidateSubscriptionsResponse>() {
				@Override
				public void onResponse(Call<DefaultValidateSubscriptionsResponse> call, Response<DefaultValidateSubscriptionsResponse> response) {
					// An HTTP error or a body with success false posts a generic error event and
					// then runs onFinish.
					if (!response.isSuccessful() || !response.body().success) {
						Log.d("SELTATEC", "error during subscription validation");

						StoreTransactionEvent event = new StoreTransactionEvent();
						event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
						event.setProductId(bookid);
						event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.\n");
						EventBus.getDefault().post(event);

						if (onFinish != null) {
							onFinish.run();
						}
					} else {
						Log.d("SELTATEC", "subscription request success, catalogs: " + response.body().validationList.validations.size());

						for (DefaultValidateSubscriptionsResponse.DefaultSubscriptionValidationList.DefaultSubscriptionValidation catalog : response.body().validationList.validations) {
							// A catalog matches when its lowercased id equals bookid and access is
							// true; the local Book is then marked paid, a success event is posted,
							// onFinish runs and the loop stops.
							if (catalog.id.toLowerCase().equals(bookid) && catalog.access) {
								// A Realm instance is opened just for this update and closed after
								// the transaction; a book that is missing from Realm still
								// produces the success event.
								final Realm realm = Realm.getDefaultInstance();
								final Book book = realm.where(Book.class).equalTo("id", bookid).findFirst();
								if (book != null) {
									realm.executeTransaction(new Realm.Transaction() {
										@Override
										public void execute(Realm realm) {
											book.setPaid(true);
											// Only a book in state NONE moves to DOWNLOADPENDING;
											// a book that is already downloading or installed
											// keeps its state.
											if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
												book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
											}
										}
									});
								}
								realm.close();

								StoreTransactionEvent event = new StoreTransactionEvent();
								event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS);
								event.setProductId(bookid);
								EventBus.getDefault().post(event);

								if (onFinish != null) {
									onFinish.run();
								}

								break;
							} else {
								Log.d("SELTATEC", "subscription access denied");

								StoreTransactionEvent event = new StoreTransactionEvent();
								event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
								event.setProductId(bookid);
								event.setMessage("Sie können derzeit leider noch nicht auf diesen Titel zugreifen.\nBitte erwerben Sie den Titel im Einzelkauf oder im Rahmen eines Abonnements.");
								EventBus.getDefault().post(event);

								if (onFinish != null) {
									onFinish.run();
								}
							}
						}
					}
				}

				@Override
				public void onFailure(Call<DefaultValidateSubscriptionsResponse> call, Throwable t) {
					// Network or conversion failures post an error event whose message ends with
					// the throwable's message, then run onFinish.
					Log.d("SELTATEC", "error during subscription validation: " + t.getMessage());
					t.printStackTrace();

					StoreTransactionEvent event = new StoreTransactionEvent();
					event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
					event.setProductId(bookid);
					event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.\nFehlermeldung: " + t.getMessage());
					EventBus.getDefault().post(event);

					if (onFinish != null) {
						onFinish.run();
					}
				}
			});

		} catch (Exception e) {
			Log.d("SELTATEC", "error validating subscription access: " + Log.getStackTraceString(e));
		}
	}

	@Override
	public void purchaseIssue(final String issueId, Activity activity) {
		if (billingHelper == null) {
			Log.d("SELTATEC", "in-app billing not available - skipping transaction");
			return;
		}

		Log.d("SELTATEC", "------> trying to purchase: " + issueId);

		// The INITIATED event is posted before the purchase flow starts; the SUCCESS or ERROR
		// event follows later from the listener, once IabHelper delivers the result.
		StoreTransactionEvent event = new StoreTransactionEvent();
		event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_INITIATED);
		event.setProductId(issueId);
		EventBus.getDefault().post(event);

		IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Log.d("SELTATEC", "------> error purchasing: " + result);

					StoreTransactionEvent event = new StoreTransactionEvent();
					event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_ERROR);
					event.setProductId(issueId);
					event.setMessage(result.getMessage());
					EventBus.getDefault().post(event);
				} else {
					Log.d("SELTATEC", "------> successfully purchased: " + purchase.getSku());

					StoreTransactionEvent event = new StoreTransactionEvent();
					event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS);
					event.setProductId(issueId);
					EventBus.getDefault().post(event);
				}
			}
		};

		// The result reaches purchaseListener only after the hosting activity passes its
		// onActivityResult data to handleActivityResult for request code 10001.
		billingHelper.launchPurchaseFlow(activity, issueId, 10001, purchaseListener, "");
	}

	@Override
	public void loadProductDetails(final List<String> skuList, ProductType productType, final ProductDataUpdateListener listener) {
		try {
			// For DEFAULT the ids go in as the in-app list, for SUBSCRIPTION as the subscription
			// list, and the other list is null.
			billingHelper.queryInventoryAsync(true, productType == ProductType.DEFAULT ? skuList : null, productType == ProductType.SUBSCRIPTION ? skuList : null, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					// Every requested sku gets an entry holding whatever inventory.getSkuDetails
					// returns for it; on a failed query the listener still receives this map, left
					// empty.
					Map<String, SkuDetails> skuMap = new HashMap<>();

					if (result.isSuccess()) {
						for (String sku : skuList) {
							skuMap.put(sku, inventory.getSkuDetails(sku));
						}

						if (listener != null) {
							listener.onProductDataUpdated(skuMap);
						}
					} else {
						Log.e("SELTATEC", "could not retrieve sku details for ids " + org.apache.commons.lang3.StringUtils.join(skuList, ", "));

						if (listener != null) {
							listener.onProductDataUpdated(skuMap);
						}
					}
				}
			});
		} catch (Exception e) {
			// An exception while starting the query reports null to the listener instead of an
			// empty map, so listeners must handle both.
			Log.e("SELTATEC", "could not retrieve sku details for ids " + skuList, e);

			if (listener != null) {
				listener.onProductDataUpdated(null);
			}
		}
	}

	public boolean isBillingSupported() {
		// Always true, so this check never blocks isPurchasable.
		return true;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper == null) {
			return false;
		}

		// Returns false when billing is unavailable, telling the caller the activity result was
		// not handled here.
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isPurchasable(Book book) {
		// A book is purchasable only when it is unpaid, in state NONE, priced above zero and
		// offered in at least one subscription; an unpaid NONE book priced 2.99 with an empty
		// subscription list gives false.
		boolean subscriptionsAvailable = book.getSubscriptions().size() > 0;
		return this.isBillingSupported() && !book.isPaid() && book.getInstallationState() == Book.InstallationState.NONE.getValue() && book.getPrice() > 0 && subscriptionsAvailable;
	}

	@Override
	public boolean hasSubscriptions() {
		return this.subscriptions.size() > 0;
	}

	@Override
	public String getDefaultDescription() {
		return descriptions.get("Default");
	}

	@Override
	public Set<AppSubscription> getSubscriptions() {
		// Returns the live set, so callers see paid flags that verifyNativeSubscriptions changes
		// later.
		return subscriptions;
	}

	@Override
	public boolean hasSubscriptionAccess(User user) {
		if (!hasSubscriptions()) {
			return false;
		}

		boolean access = false;

		String message;

		// Without a user the decision rests on the cached paid flags, and any paid subscription
		// grants access; a non-null user gets access without checking flags or the server.
		if (user == null) {
			Log.d("SELTATEC", "------> validateNativeSubscriptionAccessForUser user is NULL, checking paid status");

			for (AppSubscription subscription : subscriptions) {
				if (subscription.isPaid()) {
					access = true;
					break;
				}
			}

			message = "------> validateNativeSubscriptionAccessForUser paid status is: " + access;
		} else {
			message = "------> validateNativeSubscriptionAccessForUser user is NOT NULL, granting access";

			access = true;
		}

		Log.d("SELTATEC", message);

		return access;
	}

	@Override
	public void restorePurchases() {
		if (billingHelper == null) {
			Log.d("SELTATEC", "in-app billing not available - skipping purchase restore");
			return;
		}

		IabHelper.QueryInventoryFinishedListener purchaseListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.d("SELTATEC", "could not evaluate purchased items: " + result.getMessage());
				} else {
					// The owned SKUs go out in one StorePurchasesUpdatedEvent; a failed query
					// posts nothing.
					List<String> purchasedIssueIds = inventory.getAllOwnedSkus();

					StorePurchasesUpdatedEvent event = new StorePurchasesUpdatedEvent();
					event.setProductIds(purchasedIssueIds);
					EventBus.getDefault().post(event);
				}
			}
		};

		billingHelper.queryInventoryAsync(purchaseListener);
	}

	@Override
	public void purchaseSubscription(final String subscriptionId, Activity activity) {
		if (billingHelper == null) {
			Log.d("SELTATEC", "in-app billing not available - skipping transaction");
			return;
		}

		Log.d("SELTATEC", "------> trying to purchase subscription: " + subscriptionId);

		StoreTransactionEvent event = new StoreTransactionEvent();
		event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_INITIATED);
		event.setProductId(subscriptionId);
		EventBus.getDefault().post(event);

		IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					Log.d("SELTATEC", "------> error purchasing: " + result);

					String errorMessage = result.getMessage();

					// Response code -1005 replaces the store's message with a fixed text; every
					// other failure passes result.getMessage() through.
					if (result.getResponse() == -1005) {
						errorMessage = "Kaufvorgang abgebrochen";
					}

					StoreTransactionEvent event = new StoreTransactionEvent();
					event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_ERROR);
					event.setProductId(subscriptionId);
					event.setMessage(errorMessage);
					EventBus.getDefault().post(event);
				} else {
					Log.d("SELTATEC", "------> successfully purchased: " + purchase.getSku());

					StoreTransactionEvent event = new StoreTransactionEvent();
					event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_SUCCESS);
					event.setProductId(subscriptionId);
					EventBus.getDefault().post(event);
				}
			}
		};

		// Uses the same request code 10001 as purchaseIssue, so handleActivityResult routes both
		// kinds of result through the single billingHelper.
		billingHelper.launchSubscriptionPurchaseFlow(activity, subscriptionId, 10001, purchaseListener, "");
	}

}
