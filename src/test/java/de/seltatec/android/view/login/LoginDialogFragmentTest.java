/*
 * Checks the login dialog against users that the local content server knows. A wrong password
 * shows a toast and keeps the dialog open, while a right one sets the current user with the
 * server's permissions. When remember is checked, the next dialog comes prefilled. Empty or blank
 * fields are refused in the dialog itself with an inline error, and no user is set. The Realm
 * store is deleted before the class and after each test so every application start seeds it again.
 * submit fills both fields and the remember box, presses save, then idles.
 */
package de.seltatec.android.view.login;

import static de.seltatec.android.AppTestSupport.idle;
import static de.seltatec.android.AppTestSupport.openBookDetail;
import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.AppTestSupport.toast;
import static de.seltatec.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    private ContentServer server;
    /**
     * The process-wide application; its loginProvider holds the current user that the assertions
     * read.
     */
    private SeltatecAndroidApplication application;

    @BeforeClass
    public static void emptyStore() {
        Realm.deleteRealm(null);
    }

    @Before
    public void setUp() throws Exception {
        server = serveSampleContent();
        application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        Realm.deleteRealm(null);
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndARightOneLogsInTheServersUserWhoseNameIsRemembered() {
        BookDetailActivity detail = openBookDetail("Wirtschaftsmagazin März");   // not public: reading it asks for a login
        detail.findViewById(R.id.button_book_detail_download).performClick();
        idle();
        // On this book the download button shows the dialog under the tag loginDialog instead of
        // downloading, and remember starts unchecked.
        LoginDialogFragment login = (LoginDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("loginDialog");
        assertFalse(((CheckBox) login.getDialog().findViewById(R.id.checkbox_login_remember)).isChecked());

        submit(login, "max.muster", "Falsch", true);
        // The server's answer arrives asynchronously, so the test waits for any toast before
        // reading it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Benutzername oder Passwort sind falsch.", toast());
        assertTrue(login.getDialog().isShowing());
        assertNull(application.loginProvider.getCurrentUser());

        submit(login, "max.muster", "Lesen 2024", true);
        // A successful login both sets the current user and removes the dialog fragment, so both
        // are awaited together.
        waitFor(() -> application.loginProvider.getCurrentUser() != null && !login.isAdded());
        assertEquals("max.muster", application.loginProvider.getCurrentUser().getUserName());
        Map<String, String> permissions = new HashMap<>();
        permissions.put("abo", "1");
        permissions.put("mitglieder", "5");
        // The permissions come from the server as a map of string names to string values.
        assertEquals(permissions, application.loginProvider.getCurrentUser().getPermissions());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        assertEquals("max.muster", prefs.getString("login_username", null));
        // The username is stored as typed, but the stored password entry must not be the plain
        // password.
        assertNotEquals("Lesen 2024", prefs.getString("login_password", null));

        // Opening the dialog again through the provider must prefill both fields and check
        // remember, because the last login was remembered.
        application.loginProvider.showLoginDialog(detail.getSupportFragmentManager(), null);
        idle();
        android.app.Dialog next = ((LoginDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("loginDialog")).getDialog();
        assertEquals("max.muster", ((EditText) next.findViewById(R.id.edit_usernumber)).getText().toString());
        assertEquals("Lesen 2024", ((EditText) next.findViewById(R.id.edit_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkbox_login_remember)).isChecked());
    }

    @Test
    public void anEmptyFieldIsRefusedWithItsMessageAndNothingIsAsked() {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        application.loginProvider.showLoginDialog(main.getSupportFragmentManager(), null);
        idle();
        LoginDialogFragment login = (LoginDialogFragment) main.getSupportFragmentManager().findFragmentByTag("loginDialog");
        // Two cases: a password of a single space, which must count as empty, and an empty name.
        for (String[] fields : new String[][] {{"max.muster", " "}, {"", "Lesen 2024"}}) {
            submit(login, fields[0], fields[1], false);
            TextView error = (TextView) login.getDialog().findViewById(R.id.text_error);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals("Bitte füllen Sie alle Felder aus!", error.getText().toString());
        }
        // The dialog stays open and no user is set, because the refused input is never sent.
        assertTrue(login.getDialog().isShowing());
        assertNull(application.loginProvider.getCurrentUser());
    }

    /**
     * Works on the dialog's views directly; the final idle lets whatever the click posted run
     * before the caller checks.
     */
    private static void submit(LoginDialogFragment login, String name, String password, boolean remember) {
        ((EditText) login.getDialog().findViewById(R.id.edit_usernumber)).setText(name);
        ((EditText) login.getDialog().findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) login.getDialog().findViewById(R.id.checkbox_login_remember)).setChecked(remember);
        login.getDialog().findViewById(R.id.login_button_save).performClick();
        idle();
    }
}
