/*
 * Declares the one step of the login flow: parse turns the response an implementation was built
 * with into a User, or throws.
 */
package de.seltatec.android.core.xml;

import de.seltatec.android.model.User;

/**
 * Reads a login response. Implementations take the response stream in a public (InputStream)
 * constructor; parse throws with a message for the user when the login failed.
 */
public interface LoginParser {
    User parse() throws Exception;
}
