/*
 * Models a tree of book categories persisted by Realm. Each category is keyed by a string id and
 * carries a title, a sort order, an optional parent and a list of child categories. Every public
 * getter and setter delegates to a realmGet$/realmSet$ accessor that touches the field. The parent
 * link and the subcategory list are stored independently, so callers keep the two directions
 * consistent themselves.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BookCategory extends RealmObject {

    /**
     * Primary key; the constructor sets it to "0", so every stored category needs its own id
     * assigned through setId.
     */
    @PrimaryKey
    private String id;
    private String title;
    private int order;
    /**
     * Null for a root category, since the constructor leaves it unset.
     */
    private BookCategory parentCategory;
    /**
     * Starts as an empty list rather than null, so iterating a fresh category's children yields
     * nothing.
     */
    private RealmList<BookCategory> subcategories;

    public BookCategory () {
        realmSet$id("0");
        realmSet$title("");
        realmSet$order(0);
        realmSet$subcategories(new RealmList<BookCategory>());

    }

    public String getId () {
        return realmGet$id();
    }

    public String getTitle () {
        return realmGet$title();
    }

    public int getOrder() {
        return realmGet$order();
    }

    public BookCategory getParentCategory () {
        return realmGet$parentCategory();
    }

    public RealmList<BookCategory> getSubcategories () {
        return realmGet$subcategories();
    }

    public BookCategory realmGet$parentCategory() {
        return parentCategory;
    }

    /**
     * Returns a raw RealmList; getSubcategories hands it back as RealmList<BookCategory> through
     * an unchecked conversion.
     */
    public RealmList realmGet$subcategories() {
        return subcategories;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$title() {
        return title;
    }

    public int realmGet$order() {
        return order;
    }

    public void realmSet$id(String id) {
        this.id = id;

    }

    public void realmSet$order(int order) {
        this.order = order;
    }

    public void realmSet$parentCategory(BookCategory parentCategory) {
        this.parentCategory = parentCategory;

    }

    public void realmSet$subcategories(RealmList subcategories) {
        this.subcategories = subcategories;

    }

    public void realmSet$title(String title) {
        this.title = title;

    }

    public void setId (String newVal) {
        realmSet$id(newVal);
    }

    public void setTitle (String newVal) {
        realmSet$title(newVal);
    }

    public void setOrder (int newVal) {
        realmSet$order(newVal);
    }

    public void setParentCategory (BookCategory newVal) {
        realmSet$parentCategory(newVal);
    }

    public void setSubcategories (RealmList<BookCategory> newVal) {
        realmSet$subcategories(newVal);
    }
}
