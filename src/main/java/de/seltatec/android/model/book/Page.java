/*
 * Declares no fields or methods, so an instance carries no state.
 */
package de.seltatec.android.model.book;

public class Page {
}
