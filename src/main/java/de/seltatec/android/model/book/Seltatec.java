/*
 * Data model for one publication: metadata, price, paid flag, general and installation state, plus
 * lists of contents, pages, bookmarks and annotations. The constructor creates the four lists
 * empty and then calls initDefaults for the remaining defaults. Title, author, internalId and date
 * are left unset there and stay null until set.
 */
package de.seltatec.android.model.book;

import de.seltatec.android.login.LoginProtectedResource;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Seltatec implements LoginProtectedResource, Cloneable {
    private final static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    private Set<String> categories;
    private Set<String> tags;
    private String author;
    private String title;
    private String version;
    private String description;
    private boolean available;
    private double price;
    private StateGeneral generalState;
    private boolean paid;
    private String internalId;

    public String getTitle() {
        return this.title;
    }
    public void setPrice(double price) { this.price = price; }
    public void setGeneralState(StateGeneral stateGeneral) { this.generalState = stateGeneral; }
    public void setInstallationState(StateInstallation stateInstallation) { this.installationState = stateInstallation; }

    public enum StateInstallation {
        StateInstallationPending,
        StateInstallationDownloading,
        StateInstallationDownloaded,
        StateInstallationUnzipped,
    }

    public enum StateGeneral{
        StateGeneralDefault,
        StateGeneralNew,
        StateGeneralExpired,
        StateGeneralDeleted,
        StateGeneralUpdateAvailable,
        StateGeneralPending,
    }

    /**
     * Declared below the enums but assigned by setInstallationState above it and by initDefaults.
     */
    private StateInstallation installationState;

    private ArrayList<ToCEntry> tableOfContents;
    private ArrayList<Page> pages;
    private ArrayList<Bookmark> bookmarks;
    private ArrayList<Bookmark> annotations;

    private Set<String> languages;
    private Date date;

    /**
     * The lists are created before initDefaults runs; initDefaults never touches them.
     */
    public Seltatec() {
        tableOfContents = new ArrayList<ToCEntry>();
        pages = new ArrayList<Page>();
        bookmarks = new ArrayList<Bookmark>();
        annotations = new ArrayList<Bookmark>();
        initDefaults();
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setInternalId(String internalId) { this.internalId = internalId; }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }
    public void setAvailable(boolean available) {
        this.available = available;
    }
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
    public Date getDate() {
        return date;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setLanguages(Set<String> languages) {
        this.languages = languages;
    }
    public Seltatec.StateGeneral getGeneralState() { return this.generalState; }

    public void setVersion(String version) { this.version = version; }

    public Seltatec.StateInstallation getInstallationState() { return this.installationState; }
    public boolean isPaid(){ return this.paid;}
    /**
     * Public, so calling it again resets version, description, states, price, paid and available.
     * It also replaces categories, tags and languages with new empty sets, dropping any shared
     * references. A new instance therefore starts as version "1.0", StateGeneralNew,
     * StateInstallationPending, price 0, unpaid and available.
     */
    public void initDefaults(){
        setVersion("1.0");
        setDescription("");
        setGeneralState(Seltatec.StateGeneral.StateGeneralNew);
        setInstallationState(Seltatec.StateInstallation.StateInstallationPending);
        setPrice(0);
        setPaid(false);
        setAvailable(true);
        setCategories(new HashSet<String>());
        setTags(new HashSet<String>());
        setLanguages(new HashSet<String>());
    }
}
