/*
 * Logs a user in against a URL given in the payload and keeps the result as the current user. The
 * response body, or the error body when getInputStream throws FileNotFoundException, is parsed by
 * a LoginParser. That parser class is named under "APIClass" in the config and loaded by
 * reflection. The login dialog class is also loaded by reflection, by name. logout clears the user
 * and notifies observers; login changes the user without notifying anyone.
 */
package de.seltatec.android.login;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import de.seltatec.android.core.xml.LoginParser;
import de.seltatec.android.model.User;
import de.seltatec.android.view.login.LoginDialogFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class DefaultLoginProvider extends LoginProvider {

    protected User cachedUser;
    protected User currentUser;

    @Override
    public void logout() {
        // Only currentUser is cleared here; cachedUser is left as it is.
        this.currentUser = null;
        setChanged();
        notifyObservers();
    }

    @Override
    public void showLoginDialog(FragmentManager fragmentManager, Runnable loginCallback) {
        LoginDialogFragment dialog;
        try {
            // The named class must have a public static newInstance(int) that returns a
            // LoginDialogFragment; it is called with 0. Any failure, including a null class name,
            // is logged and no dialog is shown.
            Class<?> loginDialogClass = Class.forName(this.getDialogClassName());
            Method newInstance = loginDialogClass.getMethod("newInstance", int.class);
            dialog = (LoginDialogFragment)newInstance.invoke(null,0);
            dialog.setLoginCallback(loginCallback);
            dialog.show(fragmentManager, "loginDialog");
        } catch (Exception e) {
            Log.e("SELTATEC","could not initiate login: "+Log.getStackTraceString(e));
        }
    }

    @Override
    public void login(Map<String, Object> payload) throws Exception {
        String url = (String)payload.get("url");
        String userName = (String)payload.get("username");
        String password = (String)payload.get("password");
        // The payload must hold "url", "username" and "password" as Strings, or the casts throw;
        // the url is opened with both timeouts at 30 seconds.
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (FileNotFoundException e) {
            inputStream = connection.getErrorStream();
        }
        // config must have been set through setConfig before login, because "APIClass" is read
        // from it; the class needs a public constructor taking an InputStream.
        Class<?> APIClass = Class.forName(this.config.getString("APIClass"));
        Constructor<?> parserConstructor = APIClass.getConstructor(InputStream.class);
        LoginParser parser = (LoginParser)parserConstructor.newInstance(inputStream);
        User user = parser.parse();
        if(user != null){
            user.setPermissions(user.getPermissions());
            this.currentUser = user;
            this.currentUser.setUserName(userName);
            // The entered credentials are stored on the parsed user, not taken from the server
            // response.
            this.currentUser.setPassword(password);
        } else {
            // A null parse result logs out any previous user, but observers are not told.
            this.currentUser = null;
        }
    }

    @Override
    public void clearCachedUser(JSONObject credentials) {
        this.cachedUser = null;
    }

    @Override
    public User getCurrentUser() {
        return this.currentUser;
    }
}
