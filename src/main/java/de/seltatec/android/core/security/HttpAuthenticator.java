/*
 * Gives one fixed user and password pair to every HTTP authentication challenge. Code that calls
 * getPasswordAuthentication directly gets the same pair.
 */
package de.seltatec.android.core.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers HTTP authentication challenges with the content credentials. getPasswordAuthentication
 * is public, because the download and channel index requests read the credentials from it.
 */
public class HttpAuthenticator extends Authenticator {

    private final String user;
    private final String password;

    public HttpAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        // A null password becomes an empty char array, because toCharArray on null would throw. A
        // new PasswordAuthentication is built on every call.
        return new PasswordAuthentication(this.user, this.password == null ? new char[0] : this.password.toCharArray());
    }
}
