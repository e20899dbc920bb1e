package de.seltatec.android.login;

/**
 * Marks content that may need a login to be opened.
 */
public interface LoginProtectedResource {
}
