/*
 * Stores one author's participation in a book as a Realm object: an Author reference paired with a
 * role string. The public getters and setters pass through to the realmGet$/realmSet$ accessors,
 * which read and write the private fields.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class BookAuthor extends RealmObject {

    private String role;
    private Author author;

    public BookAuthor () {
    }

    public Author getAuthor () {
        return realmGet$author();
    }

    public String getRole () {
        return realmGet$role();
    }

    /**
     * Both fields start as null because the constructor sets neither.
     */
    public Author realmGet$author() {
        return author;
    }

    public String realmGet$role() {
        return role;
    }

    public void realmSet$author(Author author) {
        this.author = author;

    }

    public void realmSet$role(String role) {
        this.role = role;

    }

    public void setAuthor (Author newVal) {
        realmSet$author(newVal);
    }

    public void setRole (String newVal) {
        realmSet$role(newVal);
    }

}
