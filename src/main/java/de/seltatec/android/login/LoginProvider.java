/*
 * Abstract observable base for login providers that holds the JSON config and the login dialog
 * class name, both set from outside. Subclasses provide login, logout, the dialog and the current
 * user. notifyChanged pairs setChanged with notifyObservers, because java.util.Observable skips
 * the notification unless setChanged came first.
 */
package de.seltatec.android.login;

import android.support.v4.app.FragmentManager;

import de.seltatec.android.model.User;

import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public abstract class LoginProvider extends Observable {

    protected JSONObject config;
    protected String dialogClassName;

    public abstract void logout();

    public abstract void showLoginDialog(FragmentManager fragmentManager, Runnable loginCallback);

    public void setDialogClassName(String dialogClassName) {
        this.dialogClassName = dialogClassName;
    }

    public abstract void login(Map<String, Object> payload) throws Exception;

    public abstract void clearCachedUser(JSONObject credentials);

    public abstract User getCurrentUser();

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void notifyChanged(){
        setChanged();
        notifyObservers();
    }
    public String getDialogClassName() { return this.dialogClassName; }
    public JSONObject getConfig() { return this.config; }

    public enum PriceDisplayType {PriceDisplayNetto, PriceDisplayBrutto, PriceDisplayNone}
}
