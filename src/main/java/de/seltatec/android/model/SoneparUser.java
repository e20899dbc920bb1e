/*
 * Adds nothing to User, so it has exactly the same fields and behaviour.
 */
package de.seltatec.android.model;

public class SoneparUser extends User {
}
