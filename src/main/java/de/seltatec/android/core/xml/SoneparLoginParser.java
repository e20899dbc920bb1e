/*
 * Reads a login-result XML stream with Android SAX listeners and turns it into a user with a
 * permission map. Listeners under the root result element capture the success flag, key/value
 * pairs under permissions, and an error message. A single SAX pass then runs over the stream.
 * Afterwards the method either returns the user or throws with the error text.
 */
package de.seltatec.android.core.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import de.seltatec.android.model.SoneparUser;
import de.seltatec.android.model.User;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class SoneparLoginParser implements LoginParser {

	private final InputStream inputStream;

	/**
	 * One-slot buffers hold the latest key and value until their permission element closes, at
	 * which point the pair is put into the user's map.
	 */
	private final String[] permissionKeys = new String[1];
	private final String[] permissionValues = new String[1];

	public SoneparLoginParser(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public User parse() throws Exception {
		return parseUser();
	}

	public SoneparUser parseUser() throws Exception {
		final SoneparUser user = new SoneparUser();

		// Single-element arrays let the anonymous listeners write results, because a lambda or
		// inner class can only capture effectively final locals.
		final boolean[] success = {false};
		final String[] errorMessage = {""};

		RootElement root = new RootElement("de.idon.seltatec.custom.sonepar.model.CustomerLoginResult");
		Element successElement = root.getChild("success");
		successElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String s) {
				// Only the exact text "true" counts as success; "TRUE" or " true" leave the login
				// failed.
				success[0] = s.equals("true");
			}
		});

		Element permissions = root.getChild("permissions");
		Element permission = permissions.getChild("permission");
		Element permissionKey = permission.getChild("key");
		permissionKey.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String s) {
				permissionKeys[0] = s;
			}
		});

		Element permissionValue = permission.getChild("value");
		permissionValue.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String s) {
				permissionValues[0] = s;
			}
		});

		permission.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				user.getPermissions().put(permissionKeys[0], permissionValues[0]);
			}
		});

		Element errorMsg = root.getChild("errorMessage");
		errorMsg.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String s) {
				errorMessage[0] = s;
			}
		});

		// A parse error is logged, not rethrown. The outcome then depends on whether success was
		// already read as true before the failure.
		try {
			DefaultLoginParser.parseWithSax(inputStream, root.getContentHandler());
		} catch (Throwable e) {
			Log.e("SELTATEC", "error parsing login result: " + Log.getStackTraceString(e));
		}

		// With success false, a blank or missing errorMessage yields the fixed fallback text;
		// otherwise the server's message is thrown as given.
		if (!success[0]) {
			String messageToShow = errorMessage[0];
			if (StringUtils.isBlank(errorMessage[0])) {
				messageToShow = "Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.";
			}
			throw new Exception(messageToShow);
		}

		return user;
	}
}
