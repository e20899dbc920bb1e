/*
 * Holds one book as a Realm database record: catalogue data such as title, texts, version strings,
 * validity dates, price and authors, alongside per-user state such as purchase flags, reading
 * positions and a numeric installation state. Fields without @Ignore are stored by Realm, while
 * the @Ignore fields (page list, print page labels, feature switches, page size and hotspot
 * colours) exist only on the Java instance and have to be filled by whoever loads the book. The
 * constructor gives each stored list an empty RealmList and sets defaults, so those list getters
 * do not return null on a new book. getMetadata turns several fields into German label/value rows
 * for display, and updateAvailable compares the current and latest version strings as integers.
 */
package de.seltatec.android.domain.book;

import android.graphics.Color;
import android.util.Pair;
import android.util.Size;

import de.seltatec.android.core.utils.format.FormatUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class Book extends RealmObject {

    private static final NumberFormat priceFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
    /**
     * The primary key has to be unique among stored books, yet every new Book starts with the id
     * "0", so a distinct id must be set before more than one book is saved.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String subtitle;
    private String cover;
    private String coverSmall;
    private String longtext;
    private String shorttext;
    private String version;
    private String latestVersion;
    private String minAppVersion;
    private Date validFrom;
    private Date validTo;
    private String downloadUrl;
    private String link;
    private String linkExtract;
    /**
     * Raw size value; getMetadata passes it to FormatUtils.formatFileSize to build the "Größe"
     * row.
     */
    private long downloadSize;
    /**
     * getMetadata shows this as a page count only when it is above 0, so the default of 0 leaves
     * that row out.
     */
    private int pageLength;
    private String edition;
    private String publisher;
    private long price;
    private boolean isPublic;
    /**
     * These three lists have package access instead of private, so classes in the same package can
     * reach them without the getters.
     */
    RealmList<String> permissions;
    RealmList<String> subscriptions;
    RealmList<String> previewImages;
    private RealmList<BookCategory> categories;
    private RealmList<BookAuthor> authors;
    /**
     * Stored on its own, next to the authors list; nothing in this class derives it from authors,
     * so the caller has to keep the two in step.
     */
    private String allAuthors;
    private String articlenumber;
    private String isbn;
    private RealmList<BookSection> sections;
    private RealmList<BookVolume> volumes;
    private RealmList<Bookmark> bookmarks;
    private boolean paid;
    private boolean purchaseRegistered;
    private boolean favorit;
    private boolean onWishList;
    private boolean deleted;
    private Date dateAdded;
    private Date lastOpened;
    private int lastPositionPdf;
    private String lastPositionEpub;
    private int lastPositionAudio;
    private String lastReaderMode;
    /**
     * Holds an InstallationState number as a plain int rather than the enum; this class has no
     * conversion back to the enum, so compare it against getValue() results.
     */
    private int installationState;
    private int downloadId;
    private int downloadProgress;

    @Ignore
    List<BookPage> pages;
    @Ignore
    String[] pageNumbersPrint;
    @Ignore
    boolean pageSplittingEnabled;
    @Ignore
    boolean printingEnabled;
    @Ignore
    boolean downloadsEnabled;
    @Ignore
    boolean sharingEnabled;
    @Ignore
    Size sizePages;
    @Ignore
    boolean hotspotsInitiallyVisible;
    /**
     * The five hotspot colours are packed ARGB ints produced by Color.parseColor in the
     * constructor.
     */
    @Ignore
    int hotspotIconsPrimaryColor;
    @Ignore
    int hotspotIconsBorderColor;
    @Ignore
    int hotspotIconsFillColor;
    @Ignore
    int hotspotBackgroundColor;
    @Ignore
    int hotspotFrameColor;

    /**
     * Realm model classes need a public no-argument constructor; this one also makes each stored
     * list non-null and fills the defaults that the getters rely on.
     */
    public Book() {
        this.id = "0";
        this.title = "";
        this.version = "1";
        this.latestVersion = "1";
        this.minAppVersion = "1.0";
        // Both dates take the moment of construction, so a new book has a zero-length validity
        // window until real dates are set.
        this.validFrom = new Date();
        this.validTo = new Date();
        this.downloadUrl = "";
        this.downloadSize = 0;
        this.pageLength = 0;
        this.price = 0;
        this.isPublic = true;
        this.permissions = new RealmList<String>();
        this.subscriptions = new RealmList<String>();
        this.previewImages = new RealmList<String>();
        this.categories = new RealmList<BookCategory>();
        this.authors = new RealmList<BookAuthor>();
        this.allAuthors = "";
        this.sections = new RealmList<BookSection>();
        this.volumes = new RealmList<BookVolume>();
        this.bookmarks = new RealmList();
        this.paid = false;
        this.purchaseRegistered = false;
        this.favorit = false;
        this.onWishList = false;
        this.deleted = false;
        this.dateAdded = new Date();
        this.lastOpened = new Date();
        this.lastPositionPdf = 1;
        this.lastPositionAudio = 0;
        // Stores the enum's number, which is 0 for NONE, not the enum constant itself.
        this.installationState = InstallationState.NONE.getValue();
        this.downloadId = 0;
        this.pages = new ArrayList<>();
        this.pageSplittingEnabled = false;
        this.printingEnabled = false;
        this.downloadsEnabled = false;
        this.sharingEnabled = false;
        // The page size is 0 by 0 until setSizePages supplies real dimensions, so callers dividing
        // by it must check for zero first.
        this.sizePages = new Size(0, 0);
        this.hotspotsInitiallyVisible = true;
        // parseColor reads "#AARRGGBB" with alpha first; the three icon colours have alpha ff and
        // are opaque, while the background and frame colours use alpha 4d and are partly
        // transparent.
        this.hotspotIconsPrimaryColor = Color.parseColor("#ffffffff");
        this.hotspotIconsBorderColor = Color.parseColor("#ff000000");
        this.hotspotIconsFillColor = Color.parseColor("#ff444444");
        this.hotspotBackgroundColor = Color.parseColor("#4dcccccc");
        this.hotspotFrameColor = Color.parseColor("#4d444444");
    }

    /**
     * Gives each installation stage the int kept in installationState; the values 0 to 5 follow
     * declaration order, but EXPIRED and DELETED jump to 98 and 99, so ordinal() (6 and 7) does
     * not match and only getValue() should be compared.
     */
    public enum InstallationState {
        NONE(0), DOWNLOADPENDING(1), DOWNLOADINPROGRESS(2), DOWNLOADED(3), INSTALLED(4), OPENED(5),
        EXPIRED(98), DELETED(99);

        private int value;

        private InstallationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String getAllAuthors() {
        return allAuthors;
    }

    public void setAllAuthors(String allAuthors) {
        this.allAuthors = allAuthors;
    }

    public String getArticlenumber() {
        return articlenumber;
    }

    public void setArticlenumber(String articlenumber) {
        this.articlenumber = articlenumber;
    }

    /**
     * Returns the list held by this book, not a copy; adding to it changes the book, and on an
     * object managed by Realm such a change has to run inside a write transaction.
     */
    public RealmList<BookAuthor> getAuthors() {
        return authors;
    }

    public void setAuthors(RealmList<BookAuthor> authors) {
        this.authors = authors;
    }

    /**
     * Same as the other list getters: callers get the book's own bookmark list and edit it in
     * place.
     */
    public RealmList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(RealmList<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public RealmList<BookCategory> getCategories() {
        return categories;
    }

    public void setCategories(RealmList<BookCategory> categories) {
        this.categories = categories;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCoverSmall() {
        return coverSmall;
    }

    public void setCoverSmall(String coverSmall) {
        this.coverSmall = coverSmall;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public int getHotspotBackgroundColor() {
        return hotspotBackgroundColor;
    }

    public int getHotspotFrameColor() {
        return hotspotFrameColor;
    }

    public int getHotspotIconsBorderColor() {
        return hotspotIconsBorderColor;
    }

    public int getHotspotIconsFillColor() {
        return hotspotIconsFillColor;
    }

    public int getHotspotIconsPrimaryColor() {
        return hotspotIconsPrimaryColor;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the raw number; a downloaded book, for example, gives 3, matching
     * InstallationState.DOWNLOADED.getValue().
     */
    public int getInstallationState() {
        return installationState;
    }

    /**
     * Any int is accepted; nothing here checks that it matches one of the InstallationState
     * values.
     */
    public void setInstallationState(int installationState) {
        this.installationState = installationState;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public Date getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(Date lastOpened) {
        this.lastOpened = lastOpened;
    }

    public int getLastPositionAudio() {
        return lastPositionAudio;
    }

    public void setLastPositionAudio(int lastPositionAudio) {
        this.lastPositionAudio = lastPositionAudio;
    }

    public String getLastPositionEpub() {
        return lastPositionEpub;
    }

    public void setLastPositionEpub(String lastPositionEpub) {
        this.lastPositionEpub = lastPositionEpub;
    }

    public int getLastPositionPdf() {
        return lastPositionPdf;
    }

    public void setLastPositionPdf(int lastPositionPdf) {
        this.lastPositionPdf = lastPositionPdf;
    }

    public String getLastReaderMode() {
        return lastReaderMode;
    }

    public void setLastReaderMode(String lastReaderMode) {
        this.lastReaderMode = lastReaderMode;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkExtract() {
        return linkExtract;
    }

    public void setLinkExtract(String linkExtract) {
        this.linkExtract = linkExtract;
    }

    public String getLongtext() {
        return longtext;
    }

    public void setLongtext(String longtext) {
        this.longtext = longtext;
    }

    /**
     * Builds display rows in a fixed order: size first, then page count, edition, publisher, order
     * number and ISBN, each of the last five only when it has a value.
     */
    public ArrayList<Pair<String, String>> getMetadata() {
        ArrayList<Pair<String, String>> metaData = new ArrayList<>();
        // The size row is added unconditionally, even for a downloadSize of 0, so the returned
        // list always holds at least one entry.
        String size = FormatUtils.formatFileSize(getDownloadSize());
        metaData.add(new Pair<>("Größe", size));
        // Example: a pageLength of 320 yields the row ("Seitenumfang", "320 Seiten"), while 0 or a
        // negative value adds nothing.
        if (getPageLength() > 0) {
            metaData.add(new Pair<>("Seitenumfang", getPageLength() + " Seiten"));
        }
        // isNotBlank is false for null, empty and whitespace-only strings, so unset text fields
        // add no row instead of a row with an empty value.
        if (StringUtils.isNotBlank(getEdition())) {
            metaData.add(new Pair<>("Auflage", getEdition()));
        }
        if (StringUtils.isNotBlank(getPublisher())) {
            metaData.add(new Pair<>("Verlag", getPublisher()));
        }
        if (StringUtils.isNotBlank(getArticlenumber())) {
            metaData.add(new Pair<>("Bestellnummer", getArticlenumber()));
        }
        if (StringUtils.isNotBlank(getIsbn())) {
            metaData.add(new Pair<>("ISBN", getIsbn()));
        }
        return metaData;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public int getPageLength() {
        return pageLength;
    }

    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    /**
     * The constructor never sets this array, so it is null until setPageNumbersPrint is called; it
     * is not persisted either.
     */
    public String[] getPageNumbersPrint() {
        return pageNumbersPrint;
    }

    public void setPageNumbersPrint(String[] pageNumbersPrint) {
        this.pageNumbersPrint = pageNumbersPrint;
    }

    /**
     * Starts as an empty ArrayList from the constructor and is not stored by Realm, so a loaded
     * book has no pages until setPages is called on that instance.
     */
    public List<BookPage> getPages() {
        return pages;
    }

    public void setPages(List<BookPage> pages) {
        this.pages = pages;
    }

    public RealmList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(RealmList<String> permissions) {
        this.permissions = permissions;
    }

    public RealmList<String> getPreviewImages() {
        return previewImages;
    }

    public void setPreviewImages(RealmList<String> previewImages) {
        this.previewImages = previewImages;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public RealmList<BookSection> getSections() {
        return sections;
    }

    public void setSections(RealmList<BookSection> sections) {
        this.sections = sections;
    }

    public String getShorttext() {
        return shorttext;
    }

    public void setShorttext(String ShortText) {
        this.shorttext = ShortText;
    }

    public Size getSizePages() {
        return sizePages;
    }

    public void setSizePages(Size sizePages) {
        this.sizePages = sizePages;
    }

    public RealmList<String> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(RealmList<String> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public RealmList<BookVolume> getVolumes() {
        return volumes;
    }

    public void setVolumes(RealmList<BookVolume> volumes) {
        this.volumes = volumes;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDownloadsEnabled() {
        return downloadsEnabled;
    }

    public void setDownloadsEnabled(boolean downloadsEnabled) {
        this.downloadsEnabled = downloadsEnabled;
    }

    public boolean isFavorit() {
        return favorit;
    }

    public void setFavorit(boolean favorit) {
        this.favorit = favorit;
    }

    public boolean isHotspotsInitiallyVisible() {
        return hotspotsInitiallyVisible;
    }

    public void setHotspotsInitiallyVisible(boolean hotspotsInitiallyVisible) {
        this.hotspotsInitiallyVisible = hotspotsInitiallyVisible;
    }

    public boolean isOnWishList() {
        return onWishList;
    }

    public void setOnWishList(boolean onWishList) {
        this.onWishList = onWishList;
    }

    public boolean isPageSplittingEnabled() {
        return pageSplittingEnabled;
    }

    public void setPageSplittingEnabled(boolean pageSplittingEnabled) {
        this.pageSplittingEnabled = pageSplittingEnabled;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    public void setPrintingEnabled(boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /**
     * The backing field is named isPublic, so this setter assigns it directly.
     */
    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isPurchaseRegistered() {
        return purchaseRegistered;
    }

    public void setPurchaseRegistered(boolean purchaseRegistered) {
        this.purchaseRegistered = purchaseRegistered;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public void setHotspotBackgroundColor(int hotspotBackgroundColor) {
        this.hotspotBackgroundColor = hotspotBackgroundColor;
    }

    public void setHotspotFrameColor(int hotspotFrameColor) {
        this.hotspotFrameColor = hotspotFrameColor;
    }

    public void setHotspotIconsBorderColor(int hotspotIconsBorderColor) {
        this.hotspotIconsBorderColor = hotspotIconsBorderColor;
    }

    public void setHotspotIconsFillColor(int hotspotIconsFillColor) {
        this.hotspotIconsFillColor = hotspotIconsFillColor;
    }

    public void setHotspotIconsPrimaryColor(int hotspotIconsPrimaryColor) {
        this.hotspotIconsPrimaryColor = hotspotIconsPrimaryColor;
    }

    /**
     * Reports an update only when both version strings parse as integers and the latest one is
     * strictly greater; minAppVersion is not consulted.
     */
    public boolean updateAvailable() {
        boolean updateAvailable = false;
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or dotted strings such
            // as "1.1"; the catch below then leaves the result false.
            int vAct = Integer.parseInt(getVersion());
            int vLast = Integer.parseInt(getLatestVersion());
            // Example: version "3" with latestVersion "4" gives true, while "4" with "4", or "5"
            // with "4", gives false.
            if (vLast > vAct) updateAvailable = true;
        } catch (Exception exception) {
            // non-numeric versions mean no update is reported
        }
        return updateAvailable;
    }
}
