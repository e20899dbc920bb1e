/*
 * Builds the app's shared state once per process start and exposes it through public fields for
 * other code to read. onCreate starts the Facebook app-events logger when its id resource is set,
 * then applies default preferences, creates the private covers and books directories, opens the
 * Realm database and seeds an "All" category. Last, it decrypts the bundled settings into an
 * ApplicationConfiguration, from which authentication, the library language, the app components
 * and the login, download, store and statistics providers are built in turn. Any exception from
 * these steps is rethrown unchecked and stops startup. The remaining public methods are UI and
 * utility helpers.
 */
package de.seltatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import de.ihklimburg.magazin.R;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.core.configuration.ApplicationConfigurationPlist;
import de.seltatec.android.core.database.DatabaseMigration;
import de.seltatec.android.core.download.DownloadProvider;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.statistics.DefaultStatisticsProvider;
import de.seltatec.android.statistics.StatisticsProvider;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeltatecAndroidApplication extends Application {

    /**
     * Absolute path, set by createContentDirectories before the configuration is loaded.
     */
    public String coversPath;
    public String booksPath;
    public Hotspot selectedHotspot;
    /**
     * The last component whose configuration flags it as global search provider; null if none is
     * flagged.
     */
    public AppComponent initialComponent;
    /**
     * Null when the configuration has no store provider or creating it fails.
     */
    public StoreProvider storeProvider;

    /**
     * Each component's position in this list equals its id.
     */
    public ArrayList<AppComponent> appComponents;

    /**
     * Assigned only for a component whose ControllerClass contains ".shop."; if several do, the
     * last one is kept.
     */
    public LibraryProvider libraryProvider;
    /**
     * Null when the configuration has no login section.
     */
    public LoginProvider loginProvider;
    /**
     * Set only when the content-authentication username is non-blank.
     */
    public HttpAuthenticator authenticator;
    public ApplicationConfiguration configuration;
    public JSONObject currentLibrary;
    public JSONArray libraryConfigs;
    /**
     * Null when the download configuration or its Parameters object is missing, or the constructor
     * throws.
     */
    public DownloadProvider downloadProvider;
    /**
     * Non-null once initStatisticsProvider has run, since it falls back to
     * DefaultStatisticsProvider.
     */
    public StatisticsProvider statisticsProvider;

    public String selectedBookId;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppEventsLogger.activateApp runs only when the facebook_app_id string resource is non-empty.
        if(!TextUtils.isEmpty(this.getResources().getString(R.string.facebook_app_id))) {
            AppEventsLogger.activateApp(this);
        }
        // Order matters: the directories and Realm are ready before the settings load, and every
        // provider built in loadAppSettings reads the configuration set there. Checked exceptions
        // such as IOException and JSONException are wrapped so startup fails outright rather than
        // running with half-set fields.
        try {
            // With readAgain false, defaults from the preferences XML are applied only once and do
            // not overwrite values the user already changed.
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
            createContentDirectories();
            initRealm();
            loadAppSettings();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both directories sit under the app-private "content" directory; on later starts mkdir just
     * returns false for an existing directory, and the existing path is stored.
     */
    private void createContentDirectories() {
        // create directories for covers and books
        // private mode for application directory
        File filesDir = this.getDir("content", Context.MODE_PRIVATE);

        File coverDir = new File(filesDir.getAbsolutePath() + File.separator + "covers");
        coverDir.mkdir();
        this.coversPath = coverDir.getAbsolutePath();

        File booksDir = new File(filesDir.getAbsolutePath() + File.separator + "books");
        booksDir.mkdir();
        this.booksPath = booksDir.getAbsolutePath();
    }

    private void loadAppSettings() throws IOException, JSONException {
        // IOUtils.toString(InputStream) decodes with the platform default charset; the stream is
        // closed quietly once it has been read.
        InputStream inputStream = getResources().openRawResource(R.raw.appsettings);
        String configurationString = IOUtils.toString(inputStream);
        IOUtils.closeQuietly(inputStream);
        // The resource is decrypted before parsing, so the plist parser only ever sees the
        // decrypted text.
        configurationString = XOREncryption.decrypt(configurationString);
        this.configuration = new ApplicationConfigurationPlist(configurationString);
        // Each init step reads this.configuration, so none of them may run before the assignment
        // above.
        initAuthentication();
        initLibraryConfig();
        initAppComponents();
        initLoginProvider();
        initDownloadProvider();
        initStoreProvider();
        initStatisticsProvider();
    }

    private void initRealm() {
        // Realm.init must come before a configuration is built or an instance is opened.
        Realm.init(this);

        // An existing database with an older schema version is brought up to version 9 by
        // DatabaseMigration when it is opened.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(9L)
                .migration(new DatabaseMigration())
                .build();
        Realm.setDefaultConfiguration(realmConfig);

        Realm realm = Realm.getDefaultInstance();
        // The category with id "0" is created only if it is missing; copyToRealmOrUpdate would
        // also overwrite an existing row with the same id instead of adding a duplicate.
        final BookCategory category = realm.where(BookCategory.class).equalTo("id", "0").findFirst();
        if (category == null) {
            final BookCategory allCategory = new BookCategory();
            allCategory.setId("0");
            allCategory.setTitle("All");
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(allCategory);
                }
            });
        }
        // getDefaultInstance opens a reference-counted, thread-bound instance, so it is closed
        // once seeding is done.
        realm.close();
    }

    private void initAuthentication() throws JSONException {
        JSONObject authenticationConfiguration = this.configuration.getContentAuthentication();
        // getString throws JSONException if the Username key is absent, which propagates to
        // onCreate and stops startup.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(authenticationConfiguration.getString("Username"))) {
            this.authenticator = new HttpAuthenticator(authenticationConfiguration.getString("Username"), authenticationConfiguration.getString("Password"));
            // The default Authenticator answers HTTP authentication challenges for java.net
            // connections across the whole process.
            Authenticator.setDefault(this.authenticator);
        }
    }

    /**
     * Picks the library entry for the user's language and stores the choice in preferences.
     */
    private void initLibraryConfig() throws JSONException {
        this.libraryConfigs = this.configuration.getLanguages();
        // With exactly one entry it is taken as is, and no language preference is read or written.
        if (this.libraryConfigs.length() == 1) {
            this.currentLibrary = (JSONObject) this.libraryConfigs.get(0);
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String preferedLanguage = "";
            // On first run the device locale is used once; after that the stored preference wins.
            // For example, Locale "de" becomes "DE" and matches an entry whose Language is "DE".
            if (sharedPreferences.getBoolean("firstrun", true)) {
                preferedLanguage = java.util.Locale.getDefault().getLanguage();
                sharedPreferences.edit().putBoolean("firstrun", false).commit();
            } else {
                preferedLanguage = sharedPreferences.getString("lvb_preferences_library_language", java.util.Locale.getDefault().getLanguage());
            }
            preferedLanguage = preferedLanguage.toUpperCase();
            JSONObject defaultCurrentLibrary = null;
            // If several entries match the language, the last one wins; the same holds for several
            // entries flagged Default.
            for (int i = 0; i < this.libraryConfigs.length(); i++) {
                JSONObject currentLibrary = this.libraryConfigs.getJSONObject(i);
                if (currentLibrary.optBoolean("Default")) {
                    defaultCurrentLibrary = currentLibrary;
                }
                if (preferedLanguage.equals(currentLibrary.optString("Language", ""))) {
                    this.currentLibrary = currentLibrary;
                }
            }
            if (this.currentLibrary == null) {
                // if no default library is selected, then take the first one
                if (defaultCurrentLibrary == null) {
                    // An empty language array also reaches this branch, where getJSONObject(0)
                    // throws JSONException and startup fails.
                    this.currentLibrary = this.libraryConfigs.getJSONObject(0);
                } else {
                    this.currentLibrary = defaultCurrentLibrary;
                }
            }
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            // The next start reads this value back through the stored-preference branch. An entry
            // with no Language is stored as "DE".
            sharedPreferencesEditor.putString("lvb_preferences_library_language", this.currentLibrary.optString("Language", "DE"));
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * The component type is chosen by substring of ControllerClass: ".news." gives
     * AppComponentNews, ".shop." gives a LibraryProvider, and anything else a plain AppComponent.
     * Every key read with getString, getBoolean or getJSONObject is required, and a missing one
     * throws JSONException and stops startup.
     */
    private void initAppComponents() throws JSONException {

        this.appComponents = new ArrayList<>();

        // Each component's id is its index in appComponents. getAppComponent relies on this.
        JSONArray componentsConfig = this.configuration.getAppComponents();
        for (int j = 0; j < componentsConfig.length(); j++) {
            AppComponent appComponent;
            JSONObject componentConfig = componentsConfig.getJSONObject(j);
            if (componentConfig.getString("ControllerClass").contains(".news.")) {
                appComponent = new AppComponentNews();
            } else if (componentConfig.getString("ControllerClass").contains(".shop.")) {
                LibraryProvider.Sorting sorting = LibraryProvider.Sorting.SORTING_ALPHABETICAL;
                // Sorting preference "0", or an unset preference, means alphabetical; any other
                // value means by date.
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("lvb_preferences_library_sorting", "0").equals("0")) {
                    sorting = LibraryProvider.Sorting.SORTING_ALPHABETICAL;
                } else {
                    sorting = LibraryProvider.Sorting.SORTING_DATE;
                }
                this.libraryProvider = new LibraryProvider(sorting);
                appComponent = libraryProvider;
            } else {
                appComponent = new AppComponent();
            }

            // Using the loop index as id keeps getAppComponent's list lookup valid.
            appComponent.setId(j);
            appComponent.application = this;
            appComponent.setName(componentConfig.getString("Name"));
            appComponent.setControllerClass(componentConfig.getString("ControllerClass"));
            appComponent.setXibName(componentConfig.getString("XIBName"));
            appComponent.setIconClass(componentConfig.getString("IconClass"));
            appComponent.setInitialSelection(componentConfig.getBoolean("InitialSelection"));
            appComponent.setGlobalLibraryProvider(componentConfig.getBoolean("GlobalLibraryProvider"));
            appComponent.setGlobalSearchProvider(componentConfig.getBoolean("GloablSearchProvider"));
            if (appComponent.isGlobalSearchProvider()) {
                this.initialComponent = appComponent;
            }
            appComponent.setToken("");
            appComponent.setConfig(componentConfig.getJSONObject("Parameters"));

            this.appComponents.add(appComponent);
            Log.i("SELTATEC", "------> added appComponent " + appComponent.getName() + " with id: " + appComponent.getId() + " and class: " + appComponent.getClass());
        }
    }

    /**
     * The provider class is loaded by name and created through its no-argument constructor. Any
     * failure, such as an unknown class, the wrong type or a missing key, is only logged. If a
     * step after instantiation throws, loginProvider keeps the instance configured so far.
     */
    private void initLoginProvider() {
        if (this.configuration.getLogin() != null) {
            final JSONObject loginConfig = this.configuration.getLogin();
            try {
                this.loginProvider = (LoginProvider) Class.forName(loginConfig.getString("ProviderClass")).newInstance();
                this.loginProvider.setConfig(loginConfig.getJSONObject("Parameters"));
                this.loginProvider.setDialogClassName(loginConfig.getString("ControllerClass"));
                this.loginProvider.clearCachedUser(this.configuration.getDefaultUser());
                Log.i("SELTATEC", "initialized login provider: " + this.loginProvider.getClass());
            } catch (Exception e) {
                Log.e("SELTATEC", "could not initialize login provider: " + Log.getStackTraceString(e));
            }
        }
    }

    private void initDownloadProvider() {
        // A null download section throws NullPointerException inside the try below and is caught
        // and logged like any other failure.
        final JSONObject downloadConfig = this.configuration.getDownload();
        try {
            final JSONObject parameters = downloadConfig.getJSONObject("Parameters");
            this.downloadProvider = new DownloadProvider(parameters);
            Log.i("SELTATEC", "initialized download provider: " + this.downloadProvider.getClass());
        } catch (Exception e) {
            Log.e("SELTATEC", "could not initialize downloadProvider provider: " + Log.getStackTraceString(e));
        }
    }

    /**
     * The store provider is created reflectively like the login provider. The
     * content-authentication Username and Password are added to its parameters, as empty strings
     * when absent, before setConfig. Any failure, including a null content-authentication section,
     * is logged and leaves the field as assigned so far.
     */
    private void initStoreProvider() {
        if (this.configuration.getStoreProvider() != null) {
            final JSONObject storeConfig = this.configuration.getStoreProvider();
            try {
                this.storeProvider = (StoreProvider) Class.forName(storeConfig.getString("ProviderClass")).newInstance();
                final JSONObject configParameters = storeConfig.getJSONObject("Parameters");
                configParameters.put("Username", configuration.getContentAuthentication().optString("Username", ""));
                configParameters.put("Password", configuration.getContentAuthentication().optString("Password", ""));
                this.storeProvider.setConfig(configParameters);
                Log.i("SELTATEC", "initialized store provider: " + this.storeProvider.getClass());
            } catch (Exception e) {
                Log.e("SELTATEC", "could not initialize store provider: " + Log.getStackTraceString(e));
            }
        }
    }

    private void initStatisticsProvider() {
        final JSONObject statisticsConfig = this.configuration.getStatistics();
        // Statistics stay on the default provider unless Enabled is true; a missing or unloadable
        // Provider class is logged and also falls back.
        if(statisticsConfig != null && statisticsConfig.optBoolean("Enabled", false)) {
            try {
                statisticsProvider = (StatisticsProvider) Class.forName(statisticsConfig.optString("Provider", "")).newInstance();
            } catch (Exception e) {
                Log.e("SELTATEC", "could not initiate statistics provider: " + e.getMessage());
            }
        }
        if (statisticsProvider == null) {
            statisticsProvider = new DefaultStatisticsProvider();
        }
        // initialize runs outside any try, so an exception from it reaches onCreate and stops
        // startup.
        statisticsProvider.initialize(this);
    }

    /**
     * id is the list index assigned in initAppComponents. An unknown index throws
     * IndexOutOfBoundsException.
     */
    public AppComponent getAppComponent(int id) {
        return this.appComponents.get(id);
    }

    /**
     * Returns the manifest versionName, or an empty string if the package lookup fails.
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SELTATEC", "could not obtain app version number: " + Log.getStackTraceString(e));
        }
        return version;
    }

    public void openExternalWebView(Activity activity, String URLToOpen) {
        Intent webViewIntent = new Intent(activity, ExternalWebViewActivity.class);
        // The URL travels as the intent extra "URL_TO_LOAD"; starting from the given activity
        // keeps the new screen in that activity's task.
        webViewIntent.putExtra("URL_TO_LOAD", URLToOpen);
        activity.startActivity(webViewIntent);
    }

    public void showNoInternetDialog(Context context) {
        showAlertDialog(context, getResources().getString(R.string.lvb_common_error_no_internet_connection));
    }

    /**
     * context must be an Activity, because a dialog needs a window token; the positive button has
     * a no-op listener, so pressing it just dismisses the dialog.
     */
    public void showAlertDialog(Context context, String text) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(text);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * length is passed straight to Toast.setDuration, so it takes Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public void showToast(String message, int length) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast, null);

        // set a message
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(length);
        // The toast shows only the toast_layout_root view inside the inflated layout, with the
        // message set on its text child.
        toast.setView(layout.findViewById(R.id.toast_layout_root));
        toast.show();
    }

    /**
     * Besides returning the result, an offline check shows the no-internet dialog on the given
     * context, so callers pass an Activity.
     */
    public boolean checkInternetConnection(Context context) {
        boolean internet = WebUtils.isOnline(context);
        if (!internet) {
            showNoInternetDialog(context);
        }
        return internet;
    }

}
