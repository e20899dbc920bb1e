/*
 * Read access to the application's configuration, one method per section, returning a JSON object,
 * a JSON array or a plain value. Only the privacy statement takes an argument, a language id used
 * to pick the text.
 */
package de.seltatec.android.core.configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApplicationConfiguration {
     JSONObject getImprint();
     JSONObject getTermsAndConditions();
     JSONObject getLogin();
     JSONObject getDownload();
     JSONObject getDefaultUser();
     JSONArray getLanguages();
     JSONArray getAppComponents();
     JSONArray getHotspots();
     JSONObject getStatistics();
     String getPhrase();
     JSONObject getShareMenu();
     JSONObject getContentAuthentication();
     JSONObject getStoreProvider();
     JSONObject getInitialMessage();
     String getPrivacyStatement(String languageId);
     Boolean getHeaderImage();

}
