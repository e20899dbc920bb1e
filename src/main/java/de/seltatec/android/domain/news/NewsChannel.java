/*
 * Realm-persisted model of a news channel. It records where the content comes from, how the
 * channel is typed, sorted and placed in the channel list, how many items go on the dashboard, and
 * the articles it owns. The nested enums map channel types and sort directions to the int codes
 * stored in channelType and sorting; the constructor sets these to NEWS and DESCENDING.
 * numberOfArticles is a transient count that Realm does not persist.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class NewsChannel extends RealmObject {

    /**
     * Primary key, so each stored channel needs a distinct id. A fresh instance has "", so every
     * unsaved default channel shares that key.
     */
    @PrimaryKey
    private String id;                              // String nota bene
    private String url;
    private String source;
    private String title;
    /**
     * Holds a ChannelType code from 0 to 3. The setter accepts any int, and this class has no
     * conversion back to the enum.
     */
    private int channelType;
    /**
     * Holds a Sorting code, either 0 for ascending or 1 for descending.
     */
    private int sorting;                            // Sorting direction
    private int position;                           // Position in the list of channels
    private int numberOfDashboardItems;             // How many items should be shown on the dashboard
    private boolean requiresGlobalSubscription;     // True if the channel requires a global subscription

    @Ignore
    private int numberOfArticles;                   // Number of NewsArticles in this channel

    /**
     * The field is public and is also returned by getNewsArticles, so callers can change the list
     * directly.
     */
    public RealmList<NewsArticle> newsArticles;

    public NewsChannel() {
        this.id = "";
        this.url = "";
        this.source = "";
        this.title = "";

        this.channelType = ChannelType.NEWS.getValue();
        this.sorting = Sorting.DESCENDING.getValue();
        this.position = 0;
        // Six dashboard items unless the loader sets another count.
        this.numberOfDashboardItems = 6;
        this.requiresGlobalSubscription = false;

        // Starting with an empty list makes getNewsArticles non-null on a fresh channel, although
        // setNewsArticles can still replace it with null.
        this.newsArticles = new RealmList<NewsArticle>();

        this.numberOfArticles = 0;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getId() {
        return id;
    }

    public RealmList<NewsArticle> getNewsArticles() {
        return newsArticles;
    }

    public int getNumberOfArticles() {
        return numberOfArticles;
    }

    public int getNumberOfDashboardItems() {
        return numberOfDashboardItems;
    }

    public int getPosition() {
        return position;
    }

    public int getSorting() {
        return sorting;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRequiresGlobalSubscription() {
        return requiresGlobalSubscription;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNewsArticles(RealmList<NewsArticle> newsArticles) {
        this.newsArticles = newsArticles;
    }

    public void setNumberOfArticles(int numberOfArticles) {
        this.numberOfArticles = numberOfArticles;
    }

    public void setNumberOfDashboardItems(int numberOfDashboardItems) {
        this.numberOfDashboardItems = numberOfDashboardItems;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRequiresGlobalSubscription(boolean requiresGlobalSubscription) {
        this.requiresGlobalSubscription = requiresGlobalSubscription;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Codes come from the constructor argument rather than ordinal(), so reordering the constants
     * does not change stored values.
     */
    public enum Sorting {
        ASCENDING(0), DESCENDING(1);

        private int value;
        private Sorting(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Same explicit-code scheme as Sorting: NEWS is 0, FACEBOOK 1, EVENTS 2 and YOUTUBE 3, and
     * channelType stores these ints.
     */
    public enum ChannelType {
        NEWS(0), FACEBOOK(1), EVENTS(2), YOUTUBE(3);

        private int value;
        private ChannelType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }
}
