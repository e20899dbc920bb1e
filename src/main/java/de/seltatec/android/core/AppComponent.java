package de.seltatec.android.core;

import de.seltatec.android.SeltatecAndroidApplication;

import java.util.Observable;

import org.json.JSONObject;

public class AppComponent extends Observable {
    public SeltatecAndroidApplication application;
    protected JSONObject config;
    protected String label;
    protected String name;
    protected String token;
    protected String url;
    protected String summary;
    protected int status;
    protected boolean active;
    protected boolean loaded;
    protected boolean visible;

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getName() {
        return this.name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLabel() {
        return this.label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isActive() {
        return this.active;
    }

    public JSONObject getConfig() {
        return this.config;
    }
}
