/*
 * Loads the library's channel index and keeps Realm book records and subscriptions in step with
 * store purchases. loadChannelIndex checks shouldUpdate, renders the library URL as a Mustache
 * template and starts ChannelIndexTask. That task parses in the background, then records
 * lastUpdate, asks the store provider to restore purchases and notifies observers. Store results
 * arrive through the EventBus handlers registered in the constructor. Each handler opens its own
 * default Realm, marks matching Book rows paid and queues them for download, or saves subscription
 * flags to SharedPreferences, then notifies observers.
 */
package de.seltatec.android.library;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import de.greenrobot.event.EventBus;
import de.ihklimburg.magazin.R;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.core.events.StorePurchasesUpdatedEvent;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.core.xml.ChannelIndexParser;
import de.seltatec.android.domain.app.AppSubscription;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.model.book.Seltatec;
import de.seltatec.android.news.datasource.NewsChannelDataSource;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class LibraryProvider extends AppComponent implements NewsChannelDataSource {

    public static enum Sorting {SORTING_DATE, SORTING_ALPHABETICAL}

    /**
     * Throttle window used by shouldUpdate; it is protected so subclasses can change it.
     */
    protected int refreshIntervalMinutes = 30; // by default, only refresh channel index every x minutes
    private Map<String, Seltatec> books = new HashMap<>();
    /**
     * Stays null until the first ChannelIndexTask finishes, so the first loadChannelIndex call
     * always proceeds.
     */
    private Date lastUpdate = null;
    /**
     * Set by configure and requestRefresh; in this class it is only read back through
     * isForceUpdate, because loadChannelIndex takes its own force flag.
     */
    private boolean forceUpdate = false;

    public LibraryProvider(Sorting sorting) {
        // Registration routes StorePurchasesUpdatedEvent and StoreTransactionEvent to the matching
        // onEvent overloads below.
        EventBus.getDefault().register(this);
    }

    private void notifyChanged(){
        setChanged();
        notifyObservers();
    }

    @Override
    public NewsChannelDataSource configure(String channelId, String filter, ApplicationConfiguration config) {
        // The channel id, filter and config arguments are ignored; the only effect is raising the
        // force flag, and the instance is returned for chaining.
        this.setForceUpdate(true);
        return this;
    }

    public void setLastUpdate(Date lastUpdate){
        this.lastUpdate = lastUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Returns true when forced or never loaded, otherwise only once the interval has passed: with
     * 30 minutes the limit is 1,800,000 ms, so a load 10 minutes ago (600,000 ms) gives false and
     * one 31 minutes ago gives true.
     */
    public boolean shouldUpdate(boolean forceFlag){
        if(forceFlag){
            return true;
        }
        if(this.lastUpdate == null){
            return true;
        }
        // refresh interval converted from minutes to milliseconds
        if((new Date().getTime() - this.lastUpdate.getTime()) < refreshIntervalMinutes * 60 * 1000){
            return false;
        }
        return true;
    }

    public void notifyDownloadFinished(String bookID){
        // The Book is a live Realm object, so its title must be read before realm.close; an
        // unknown id just closes the Realm.
        Realm realm = Realm.getDefaultInstance();
        final Book book = realm.where(Book.class).equalTo("id",bookID).findFirst();
        if(book != null){
            application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_finished), book.getTitle()), Toast.LENGTH_LONG);
        }
        realm.close();
    }

    public void loadChannelIndex(boolean forceFlag) {
        // A throttled call returns without starting a task or notifying anyone.
        if(!this.shouldUpdate(forceFlag)){
            return;
        }
        try {
            User user = null;
            // The user stays null when no login provider exists, and the template then renders
            // user fields as empty.
            if(application.loginProvider != null){
                user = application.loginProvider.getCurrentUser();
            }
            // A missing "Url" key throws JSONException, which is logged; no task starts and
            // lastUpdate is unchanged, so the next call tries again.
            String url = application.currentLibrary.getString("Url");
            // Runs asynchronously and returns at once; lastUpdate is only set in finishLoad, so
            // two quick calls can both start a task.
            new ChannelIndexTask(url, user).execute();
        } catch (JSONException e) {
            Log.e("SELTATEC", "could not parse channelindex: " + Log.getStackTraceString(e));
        }
    }

    public void markDownloadFailed(String bookID){
        Realm realm = Realm.getDefaultInstance();
        final Book book = realm.where(Book.class).equalTo("id",bookID).findFirst();
        if(book != null){
            // Realm only allows writes inside a transaction, so the reset to DOWNLOADPENDING
            // happens here, before the toast and the close.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                }
            });
            application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_failed), book.getTitle()), Toast.LENGTH_LONG);
        }
        realm.close();
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * Does not load anything itself; it raises the force flag and tells observers, which can then
     * call loadChannelIndex.
     */
    public void requestRefresh(){
        this.setForceUpdate(true);
        notifyChanged();
    }


    @Override
    public void sync() {
        List<String> bookIDs = new ArrayList<>();
    }

    /**
     * Opens and closes one Realm per product id; observers are notified once after the loop, even
     * for an empty list or when no ids match a Book.
     */
    public void onEvent(StorePurchasesUpdatedEvent event){
        List<String> productIDs = event.getProductIds();
        Iterator<String> itr = productIDs.iterator();
        while(itr.hasNext()){
            String productID = itr.next();
            Realm realm = Realm.getDefaultInstance();
        final Book book = (Book) realm.where(Book.class).equalTo("id",productID).findFirst();
            if(book != null){
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setPaid(true);
                        // Only books in state NONE are moved to DOWNLOADPENDING, so a book already
                        // downloading or installed keeps its state.
                        if(book.getInstallationState() == Book.InstallationState.NONE.getValue()){
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        }
                    }
                });
            }
            realm.close();
        }
        setChanged();
        notifyObservers();
    }




    public void onEvent(StoreTransactionEvent event) {

        // Single-issue and subscription purchase successes both go through the Book path, where
        // the product id is used as the Book id.
        if(event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS || event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS) {
            Log.d("SELTATEC", "------> successfully purchased: " + event.getProductId() + ", setting paid flag");
            Realm realm = Realm.getDefaultInstance();
            final Book book = (Book) realm.where(Book.class).equalTo("id",event.getProductId()).findFirst();
            if(book != null){
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setPaid(true);
                        if(book.getInstallationState() == Book.InstallationState.NONE.getValue()){
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        }
                    }
                });
            }
            realm.close();
        } else if(event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_SUCCESS){
            String productID = event.getProductId();
            Log.d("SELTATEC", "------> successfully purchased subscription: " + productID + ", marking as paid");
            // Scans the store's subscriptions for the purchased id and stops at the first match;
            // with no match nothing is saved and no toast appears.
            Iterator<AppSubscription> itr = this.application.storeProvider.getSubscriptions().iterator();
            String productName = "";
            while(itr.hasNext()){
                AppSubscription subscription = itr.next();
                if(subscription.getId().equals(productID)){
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.application);
                    SharedPreferences.Editor editor = pref.edit();
                    // The key is built from the id, e.g. product "abo1" becomes
                    // "subscription_abo1_paid"; commit writes synchronously before the in-memory
                    // flag and the toast change.
                    editor.putBoolean("subscription_"+productID+"_paid", true);
                    //commit changes
                    editor.commit();
                    subscription.setPaid(true);
                    productName = subscription.getTitle();
                    application.showToast("Das Abonnement "+productName+" wurde freigeschaltet.", Toast.LENGTH_LONG);
                    break;
                }
            }
        } else if(event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR || event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_NATIVE_SUBSCRIPTION_ERROR){
            application.showToast(event.getMessage(),Toast.LENGTH_LONG);
        } else if(event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_ERROR){
            application.showToast("Der Kauf konnte nicht abgeschlossen werden.",Toast.LENGTH_LONG);
        }
        // Observers are notified for every event type, including types none of the branches
        // handle.
        setChanged();
        notifyObservers();
    }

    /**
     * AsyncTask wrapper: doInBackground forwards to parseInBackground on a worker thread, and
     * onPostExecute forwards to finishLoad on the main thread.
     */
    private class ChannelIndexTask extends AsyncTask<Void, Void, Void> {

        private String url;
        private User user;

        public ChannelIndexTask(String url, User user) {
            this.url = url;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
        }

        protected Void parseInBackground(Void... params) {
            // The stored URL is a template; defaultValue("") renders unresolved or null variables,
            // such as fields of a null user, as empty text.
            Template request = Mustache.compiler().defaultValue("")
                    .compile(this.url);
            Map<String, Object> payload = new HashMap<>();
            // The payload offers the current time in epoch milliseconds and the user object, which
            // may be null, to the template.
            payload.put("timestamp",new Date().getTime());
            payload.put("user",this.user);

            // The rendered template text is what is handed to parseChannelIndex.
            String response = request.execute(payload);
            try {
                ChannelIndexParser parser = new ChannelIndexParser(application, application.authenticator);
                parser.parseChannelIndex(response);
            } catch (Exception e) {
                Log.e("SELTATEC","could not parse channelindex: "+Log.getStackTraceString(e));
            }
            return null;
        }

        protected void finishLoad(Void result) {
            // lastUpdate is set even after a failed parse, so the next unforced load waits out the
            // full interval.
            setLastUpdate(new Date());
            if(application.storeProvider != null){
                // Failures from restorePurchases are ignored so that observers are always notified
                // afterwards.
                try{
                    application.storeProvider.restorePurchases();
                } catch (Exception e){

                }
            }
            setChanged();
            notifyObservers();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return parseInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoad(result);
        }
    };

}
