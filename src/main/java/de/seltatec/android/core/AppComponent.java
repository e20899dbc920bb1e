/*
 * Holds the settings of one app component: its id and name, the controller class, icon class and
 * xibName, a token, three boolean flags and its raw JSON configuration, plus a reference to the
 * owning application. Everything is plain storage behind getters and setters with no validation.
 * It extends Observable so observers can be attached, though nothing in this class notifies them.
 */
package de.seltatec.android.core;

import de.seltatec.android.SeltatecAndroidApplication;

import java.util.Observable;

import org.json.JSONObject;

public class AppComponent extends Observable {
    public SeltatecAndroidApplication application;
    protected JSONObject config;
    protected String controllerClass;
    protected String name;
    protected String token;
    protected String xibName;
    protected String iconClass;
    /**
     * Zero until setId is called, just as every boolean flag stays false until it is set.
     */
    protected int id;
    protected boolean globalSearchProvider;
    protected boolean globalLibraryProvider;
    protected boolean initialSelection;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's object itself, so later changes the caller makes to it are seen through
     * getConfig.
     */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setInitialSelection(boolean initialSelection) {
        this.initialSelection = initialSelection;
    }

    public String getName() {
        return this.name;
    }

    public void setControllerClass(String controllerClass) {
        this.controllerClass = controllerClass;
    }

    public void setGlobalSearchProvider(boolean globalSearchProvider) {
        this.globalSearchProvider = globalSearchProvider;
    }

    public String getControllerClass() {
        return this.controllerClass;
    }

    public void setXibName(String xibName) {
        this.xibName = xibName;
    }

    public void setGlobalLibraryProvider(boolean globalLibraryProvider) {
        this.globalLibraryProvider = globalLibraryProvider;
    }

    public String getIconClass() {
        return this.iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isGlobalSearchProvider() {
        return this.globalSearchProvider;
    }

    public JSONObject getConfig() {
        return this.config;
    }
}
