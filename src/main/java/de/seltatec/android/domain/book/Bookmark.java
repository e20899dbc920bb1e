/*
 * Stores a saved reading position as a Realm object: a title, a target locator and the kind of
 * document it points into. The kind is persisted as an int taken from the nested BookmarkType
 * enum, and the accessors delegate to realmGet$/realmSet$ methods.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class Bookmark extends RealmObject {

    /**
     * Maps each document kind to the int stored in bookmarkType: PDF to 0 and EPUB to 1.
     */
    public enum BookmarkType {
        PDF(0),
        EPUB(1);

        private int value;

        BookmarkType (int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    String title;
    /**
     * Holds a BookmarkType value as a plain int. setBookmarkType accepts any int without checking
     * it, so readers compare against getValue() rather than converting back to the enum.
     */
    private int bookmarkType;
    String target;

    public Bookmark() {
        // New bookmarks default to PDF, stored as 0, with empty title and target strings.
        realmSet$bookmarkType(BookmarkType.PDF.getValue());
        realmSet$title("");
        realmSet$target("");
    }

    public int getBookmarkType() {
        return realmGet$bookmarkType();
    }

    public String getTarget() {
        return realmGet$target();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public int realmGet$bookmarkType() {
        return bookmarkType;
    }

    public String realmGet$target() {
        return target;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$bookmarkType(int bookmarkType) {
        this.bookmarkType = bookmarkType;
    }

    public void realmSet$target(String target) {
        this.target = target;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public void setBookmarkType (int newVal) {
        realmSet$bookmarkType(newVal);
    }

    public void setTarget (String newVal) {
        realmSet$target(newVal);
    }

    public void setTitle (String newVal) {
        realmSet$title(newVal);
    }

}
