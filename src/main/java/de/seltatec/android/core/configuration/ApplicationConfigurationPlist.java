/*
 * Answers configuration queries from a single JSON document that is parsed once at construction,
 * with each getter reading one fixed top-level key. Getters never throw: a missing or wrongly
 * typed entry yields null, mostly with an error logged under the SELTATEC tag, so callers must
 * check for null. The privacy statement is not read directly but derived from the
 * terms-and-conditions section.
 */
package de.seltatec.android.core.configuration;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfigurationPlist implements ApplicationConfiguration {
    private JSONObject config;

    /**
     * Malformed text fails here with JSONException, so any configuration object that exists always
     * holds a parsed document.
     */
    public ApplicationConfigurationPlist(String json) throws JSONException {
        this.config = new JSONObject(json);
    }

    @Override
    public JSONObject getImprint() {
        try {
            // getJSONObject throws when the key is missing or its value is not an object. That
            // exception is caught, logged and turned into null.
            return this.config.getJSONObject("LVBImprint");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading imprint settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getLogin() {
        try {
            // The has() check makes an absent provider section an expected case that returns null
            // without logging. Only a value of the wrong type reaches the catch.
            return this.config.has("LVBLoginProvider") ? this.config.getJSONObject("LVBLoginProvider") : null;
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading login settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getDownload() {
        try {
            return this.config.has("LVBDownloadProvider") ? this.config.getJSONObject("LVBDownloadProvider") : null;
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading download settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getDefaultUser() {
        try {
            return this.config.has("LVBDefaultUser") ? this.config.getJSONObject("LVBDefaultUser") : null;
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading default user settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONArray getLanguages() {
        try {
            // Languages, components and hotspots are read as required arrays: without the key, the
            // getter logs an error and returns null.
            return this.config.getJSONArray("LVBApplicationLanguages");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading app languages from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONArray getAppComponents() {
        try {
            return this.config.getJSONArray("LVBAppComponents");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading app components from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONArray getHotspots() {
        try {
            return this.config.getJSONArray("SupportedHotspots");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading supported hotspots from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getStatistics() {
        try {
            return this.config.getJSONObject("LVBStatistics");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading statistics settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getPhrase() {
        try {
            return this.config.getString("LVBPhrase");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading shared secret from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getShareMenu() {
        try {
            return this.config.getJSONObject("LVBShareMenu");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading share menu settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getContentAuthentication() {
        try {
            return this.config.getJSONObject("LVBContentAuthentication");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading content authentication settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getStoreProvider() {
        try {
            return this.config.getJSONObject("LVBStoreProvider");
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading store provider settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getInitialMessage() {
        // Unlike most getters, a missing or malformed section here returns null with no log entry;
        // getTermsAndConditions behaves the same way.
        try {
            return this.config.getJSONObject("LVBInitialAppMessage");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getTermsAndConditions() {
        try {
            return this.config.getJSONObject("LVBTermsAndConditions");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getPrivacyStatement(String language) {
        // Example: with PrivacyStatements [{Language "de", Text "A"}, {Language "en", Text "B"}],
        // asking for "en" gives "B" and asking for "fr" falls back to the first entry, "A". No
        // section or an empty list gives an empty string.
        JSONObject termsAndConditions = getTermsAndConditions();
        JSONArray statements = termsAndConditions == null ? null : termsAndConditions.optJSONArray("PrivacyStatements");
        if (statements == null || statements.length() == 0) {
            return "";
        }
        String defaultPrivacyStatement = statements.optJSONObject(0).optString("Text", "");
        // With a single entry, its text is returned whatever language was asked for.
        if (statements.length() <= 1) {
            return defaultPrivacyStatement;
        }
        // The first entry whose Language equals the argument wins. A null argument never matches,
        // so the first entry's text stays.
        for (int i = 0; i < statements.length(); i++) {
            JSONObject statement = statements.optJSONObject(i);
            if (statement.optString("Language").equals(language)) {
                defaultPrivacyStatement = statement.optString("Text", "");
                break;
            }
        }
        return defaultPrivacyStatement;
    }

    @Override
    public Boolean getHeaderImage() {
        try {
            // A missing or unreadable value gives null rather than false, so callers must tell the
            // two apart.
            return Boolean.valueOf(this.config.getBoolean("LVBHeaderImage"));
        } catch (Exception e) {
            Log.e("SELTATEC", "error reading header image from configuration file: " + e.getMessage());
            return null;
        }
    }
}
