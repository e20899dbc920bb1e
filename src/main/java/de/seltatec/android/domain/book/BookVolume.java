/*
 * Models a book volume as a Realm object: a string id, a title, a price and an ordered list of
 * sections. Each public getter and setter forwards to a realmGet$/realmSet$ accessor on the
 * backing field, and the constructor fills every field with a non-null default.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BookVolume extends RealmObject {

    /**
     * Primary key; unlike the other book types, the constructor defaults it to the empty string
     * rather than "0".
     */
    @PrimaryKey
    private String id;
    private String title;
    private long price;
    /**
     * Starts empty, not null, so callers can iterate or add sections right after construction.
     */
    private RealmList<BookSection> sections;

    public BookVolume () {
        realmSet$id("");
        realmSet$title("");
        realmSet$price(0);
        realmSet$sections(new RealmList<BookSection>());
    }

    public String getId () {
        return realmGet$id();
    }

    public String getTitle () {
        return realmGet$title();
    }

    public long getPrice () {
        return realmGet$price();
    }

    public RealmList<BookSection> getSections () {
        return realmGet$sections();
    }

    public String realmGet$id() {
        return id;
    }

    public long realmGet$price() {
        return price;
    }

    /**
     * Raw RealmList; getSections returns it as RealmList<BookSection> through an unchecked
     * conversion.
     */
    public RealmList realmGet$sections() {
        return sections;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$id(String id) {
        this.id = id;

    }

    public void realmSet$price(long price) {
        this.price = price;

    }

    public void realmSet$sections(RealmList sections) {
        this.sections = sections;

    }

    public void realmSet$title(String title) {
        this.title = title;

    }

    public void setId(String newVal) {
        realmSet$id(newVal);
    }

    public void setTitle (String newVal) {
        realmSet$title(newVal);
    }

    public void setPrice (long newVal) {
        realmSet$price(newVal);
    }

    public void setSections (RealmList<BookSection> newVal) {
        realmSet$sections(newVal);
    }
}
