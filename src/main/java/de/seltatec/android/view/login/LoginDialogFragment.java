/*
 * Shows a login dialog and signs the user in through the application's login provider.
 * onCreateView reads the login URL template, intro text and contact link from the provider's JSON
 * config, then fills in the fields from the default shared preferences. The login button runs
 * attemptLogin, which checks the input, fills the URL placeholders, signs the URL and starts a
 * LoginTask. That task calls the provider in the background, saves or clears the remembered
 * credentials, then on the main thread shows an error toast or runs the callback and dismisses the
 * dialog. progressDialog, prefs and rememberCheckBox are set in onCreateView, so the view must be
 * created before attemptLogin runs.
 */
package de.seltatec.android.view.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.seltatec.android.core.security.WebserviceAccessValidator;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogFragment extends DefaultDialogFragment {

    /**
     * Created once in onCreateView and reused for every attempt: LoginTask shows it in
     * onPreExecute and dismisses it in handleResult.
     */
    protected ProgressDialog progressDialog;

    private CheckBox rememberCheckBox;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * These empty defaults stay in place for any config value that onCreateView could not read.
     */
    private String introText = "";
    private String contactTitle = "";
    private String contactUrl = "";
    private String loginUrl = "";

    /**
     * Static, so all instances share it; onCreateView assigns it and LoginTask.login writes to it,
     * which means a task needs a view to have been created first.
     */
    private static SharedPreferences prefs;
    /**
     * Runs on the main thread only after a successful login, before the provider is notified and
     * the dialog is dismissed; it may be null.
     */
    private Runnable loginCallback;

    /**
     * Reads the typed values from the dialog's own views and, if they pass validation, starts one
     * LoginTask per click; nothing here stops a second task from starting before the first has
     * finished.
     */
    private void attemptLogin() {

        String errorMessage = null;

        TextView errorTextView = (TextView)getDialog().findViewById(R.id.text_error);
        // Hides any message from an earlier attempt, so only an error from this attempt is
        // visible.
        errorTextView.setVisibility(View.INVISIBLE);

        String username = ((EditText) getDialog().findViewById(R.id.edit_usernumber)).getText().toString();
        String password = ((EditText) getDialog().findViewById(R.id.edit_password)).getText().toString();

        // Only the first failing check is shown: blank fields are reported before a missing
        // connection, and the connection is only checked once both fields are filled.
        if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
            errorMessage = "Bitte füllen Sie alle Felder aus!";
        } else if (!WebUtils.isOnline(getActivity())) {
            errorMessage = getResources().getString(R.string.lvb_common_error_no_internet_connection);
        }

        if (errorMessage != null) {
            errorTextView.setText(errorMessage);
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            String signedLoginUrl = null;
            try {
                // Each placeholder is replaced with a URL-encoded value. URLEncoder turns a space
                // into "+", so the password "a b" becomes "a+b" and then "a%20b"; a literal "+" is
                // first encoded as "%2B", so that replace does not change it. The username keeps
                // "+" for spaces.
                String finalLoginUrl = loginUrl
                        .replace("[USERID]", URLEncoder.encode(username, "UTF-8"))
                        .replace("[PASSWORD]", URLEncoder.encode(password, "UTF-8").replace("+", "%20")) // Passwort muss mit %20 statt + dargestellt werden!
                        .replace("[APPID]", URLEncoder.encode(application.getPackageName(), "UTF-8"))
                        .replace("[APPVERSION]", URLEncoder.encode(application.getAppVersion(), "UTF-8"));

                // A template that already has a query string is signed with no excluded
                // parameters; otherwise "username" and "password" are named as excluded.
                if (finalLoginUrl.contains("?")) {
                    signedLoginUrl = WebserviceAccessValidator.signUrl(finalLoginUrl, application.configuration.getPhrase(), null);
                } else {
                    // Parameter die nicht in die Signatur einfließen sollen
                    ArrayList<String> ignoredParams = new ArrayList<>(Arrays.asList("username", "password"));
                    signedLoginUrl = WebserviceAccessValidator.signUrl(finalLoginUrl, application.configuration.getPhrase(), ignoredParams); // parameter username, password aus signatur weglassen
                }

                // The task gets the signed URL and the raw username and password, which go to the
                // provider as separate parameters.
                LoginTask loginTask = new LoginTask(signedLoginUrl, username, password);
                loginTask.execute();

            } catch (UnsupportedEncodingException e) {
                // On this failure the error is only logged: no task starts, no progress appears
                // and the dialog shows no message.
                Log.e("SELTATEC", "could not create login url: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs one login request on a background thread and reports the outcome on the main thread
     * through handleResult; the error field carries the failure across that thread boundary.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        private String url;
        private Exception error;
        private String username;
        private String password;

        public LoginTask(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        /**
         * Runs on the main thread before doInBackground; the dialog cannot be cancelled, so the
         * user cannot dismiss it while the request is running.
         */
        protected void onPreExecute() {
            progressDialog.setMessage("Onlinezugriff läuft...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Builds the parameter map the provider expects and calls login, which signals failure by
         * throwing. After a successful call it updates the remembered credentials, all on the
         * background thread.
         */
        protected Void login(String... args) {
            try {

                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("url", url);
                parameters.put("username", username);
                parameters.put("password", password);
                application.loginProvider.login(parameters);

                // Reached only if the provider call did not throw.
                error = null;

                String userName = null;

                // store credentials in shared preferences
                SharedPreferences.Editor editor = prefs.edit();
                // With "remember" checked, the username stored is the one the provider reports for
                // the current user, not the typed text.
                if (rememberCheckBox.isChecked()) {
                    userName = application.loginProvider.getCurrentUser().getUserName();
                    editor.putString("login_username", userName);
                    // The password is saved only when the provider config sets "SavePassword" to
                    // true; a missing key counts as false. It is stored after passing through
                    // XOREncryption.encryptDecrypt, and onCreateView applies the same call when
                    // reading it back.
                    boolean savePassword = application.loginProvider.getConfig().optBoolean("SavePassword", false);
                    if (savePassword) {
                        editor.putString("login_password", XOREncryption.encryptDecrypt(password));
                    }
                } else {
                    // Only the username key is removed; onCreateView fills in the fields only when
                    // a stored username exists.
                    editor.remove("login_username");
                }
                // commit writes synchronously, which is acceptable here because this runs off the
                // main thread.
                editor.commit();

            } catch (Exception e) {
                error = e;
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        /**
         * Always dismisses the progress dialog first. On error it shows the exception message as a
         * toast and keeps the dialog open for another try. On success it runs the callback,
         * notifies the provider's listeners and closes the dialog, in that order.
         */
        protected void handleResult(Void result) {
            progressDialog.dismiss();
            if (error != null) {

                Log.e("SELTATEC", "error during login: " + error.getMessage());
                application.showToast(error.getMessage(), Toast.LENGTH_SHORT);

            } else {

                if (loginCallback != null)
                    loginCallback.run();

                application.loginProvider.notifyChanged();
                dismiss();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            return login(strings);
        }
    }

    /**
     * Puts the id into the fragment's arguments bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static LoginDialogFragment newInstance(int appComponentId) {

        LoginDialogFragment f = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        f.setArguments(args);

        return f;
    }

    /**
     * Replaces any callback set earlier; pass null to run none.
     */
    public void setLoginCallback(Runnable loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the config values first because the intro text and the contact button depend on
        // them, then wires up the views and fills in the stored credentials.
        View view = inflateDialogView(inflater, container, savedInstanceState, R.layout.login_dialog, "Anmeldung");

        // Hole den LoginText aus der config.
        try {
            // The reads run in order and the first missing key throws, which skips the rest. For
            // example, if "Description" is missing, loginUrl is set but introText, contactTitle
            // and contactUrl stay empty, so the contact button is hidden.
            this.loginUrl = application.loginProvider.getConfig().getString("Url");
            this.introText = application.loginProvider.getConfig().getString("Description");
            JSONObject contactInfos = application.loginProvider.getConfig().getJSONObject("InfoLink");
            this.contactTitle = contactInfos.getString("Title");
            this.contactUrl = contactInfos.getString("Url");
        } catch (JSONException e) {
            Log.e("SELTATEC", "failed to read login settings text from configuration: " + Log.getStackTraceString(e));
        }

        ((TextView) view.findViewById(R.id.text_intro)).setText(this.introText);

        Button loginButton = (Button) view.findViewById(R.id.login_button_save);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Must exist before the login button can start a task, because onPreExecute uses it
        // without a null check.
        progressDialog = new ProgressDialog(getActivity());

        rememberCheckBox = ((CheckBox)view.findViewById(R.id.checkbox_login_remember));
        usernameField = (EditText)view.findViewById(R.id.edit_usernumber);
        passwordField = (EditText)view.findViewById(R.id.edit_password);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = prefs.getString("login_username", null);
        String password = prefs.getString("login_password", null);

        // The checkbox is checked exactly when a username is stored. The password field is filled
        // only if a password was saved too; otherwise it is left empty.
        if (StringUtils.isNotBlank(username)) {
            usernameField.setText(username);
            passwordField.setText(StringUtils.isNotBlank(password) ? XOREncryption.encryptDecrypt(password) : "");
            rememberCheckBox.setChecked(true);
        }
        else {
            usernameField.setText("");
            passwordField.setText("");
            rememberCheckBox.setChecked(false);
        }

        Button contactButton = (Button) view.findViewById(R.id.login_button_contact);
        // Without a title the button is made INVISIBLE rather than GONE, so it still takes up its
        // place in the layout.
        if (StringUtils.isNotBlank(this.contactTitle)) {
            contactButton.setText(contactTitle);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactUrl));
                    startActivity(browserIntent);
                }
            });
        }
        else {
            contactButton.setVisibility(View.INVISIBLE);
        }

        UIUtils.addLeftPadding(rememberCheckBox, getActivity());

        return view;
    }

}
