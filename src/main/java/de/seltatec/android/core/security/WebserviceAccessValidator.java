/*
 * Appends a checksum to a webservice URL so the request is signed. Chosen parameters are gathered,
 * sorted by name and joined after the salt. The MD5 of that string is then added as a checksum
 * query parameter or path segment.
 */
package de.seltatec.android.core.security;

import android.net.Uri;

import de.seltatec.android.core.utils.encryption.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class WebserviceAccessValidator {

	public static String signUrl(String path, String salt, ArrayList<String> propertiesToHash) throws UnsupportedEncodingException {
		Uri uri = Uri.parse(path);
		Set<String> queryParameterNames = null;

		Map<String, String> params = new HashMap<String, String>();

		// With a query string every parameter counts when propertiesToHash is null; REST-style
		// paths need the list because names and values are not marked apart.
		if (path.contains("?")) {
			queryParameterNames = uri.getQueryParameterNames();

			for(String key: queryParameterNames) {
				if (propertiesToHash == null || propertiesToHash.contains(key)) {
					params.put(key, uri.getQueryParameter(key));
				}
			}
		} else {
			if (propertiesToHash==null) {
				throw new RuntimeException("propertiesToHash required when using request signing with url in REST format");
			}

			for(String queryParameterName: propertiesToHash) {
				// Matches /name/value/ or /name/value at the end of the path; if a name repeats,
				// the last value wins.
				Pattern p = Pattern.compile("/"+queryParameterName+"/(.*?)(/|$)");
				Matcher m = p.matcher(path);

				while(m.find()) { // Find each match in turn; String can't do this.
					params.put(queryParameterName, URLDecoder.decode(m.group(1), "UTF-8"));
				}
			}
		}

		// Sort the keys with a TreeMap
		Map<String, String> sorted = new TreeMap<String, String>(params);
		Set<Entry<String, String>> entrys = sorted.entrySet();

		for (Iterator<Entry<String, String>> iterator = entrys.iterator(); iterator.hasNext();) {
			Entry<String, String> entry = iterator.next();

			// Example: salt S, path /book/id/42/lang/de and list [lang, id] hash Sid42langde,
			// because the TreeMap orders id before lang; the result is the path followed by
			// /checksum/ and the hash.
			salt = StringUtils.join(new String[]{salt, entry.getKey(), entry.getValue()});
		}

		String checksum = MD5Utils.md5(salt);
		return path + (path.contains("?")? "&checksum=" : "/checksum/") + checksum;
	}
}
