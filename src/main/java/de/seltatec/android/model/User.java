/*
 * Holds one user's credentials and permission map. All state goes through plain getters and
 * setters.
 */
package de.seltatec.android.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user. Also the "user" of the channel index URL template, so the getters are
 * template properties ({{user.userName}}).
 */
public class User {

    private String userName;
    private String password;
    /**
     * Starts as an empty HashMap, so callers can add to getPermissions right away.
     */
    private Map<String, String> permissions = new HashMap<>();

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Permission key to value, as read from the login response. Never null; the parsers add to it.
     */
    public Map<String, String> getPermissions() {
        return this.permissions;
    }

    /**
     * Replaces the map as a whole. Callers still holding the old map from getPermissions won't see
     * later additions.
     */
    public void setPermissions(Map<String, String> permissions) {
        this.permissions = permissions;
    }
}
