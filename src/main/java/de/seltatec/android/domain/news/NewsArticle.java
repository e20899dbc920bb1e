/*
 * Realm-persisted model of a news article. It holds text, image and link fields, an optional
 * video, a location and a validity window, plus a reference to the channel it belongs to. The
 * no-arg constructor dates a fresh article now and gives it a validity window that runs from just
 * after the epoch to far in the future. clearValues resets only the text, image and link fields so
 * the object can be reused. All other members are plain getters and setters without checks.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NewsArticle extends RealmObject {

    /**
     * Realm primary key, stored as a string. Every new instance starts with the same empty id, so
     * two articles saved without setting ids collide on one key.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String shorttext;
    private String longtext;
    private String imageUrlSmall;
    private String imageUrlBig;
    private String externalUrl;
    private String videoUrl;
    private String youtubeId;
    private String locationName;
    private String locationStreet;
    private String locationZip;
    private String locationCity;
    /**
     * Coordinates are kept as strings, so any parsing into numbers has to happen wherever they are
     * used.
     */
    private String locationLongitude;
    private String locationLatitude;
    /**
     * Defaults to the moment the object is constructed, not the moment it is stored.
     */
    private Date publicationDate;
    private Date validFrom;
    private Date validTo;

    /**
     * Link to the owning channel. NewsChannel keeps its own article list, and nothing in this
     * class keeps that list and this field in step.
     */
    private NewsChannel newsChannel;

    public NewsArticle() {
        this.id = "";
        this.title = "";
        this.publicationDate = new Date();

        // Long.parseLong("1") yields 1 ms after the epoch, so any realistic publication time
        // already counts as being after validFrom.
        this.validFrom = new Date(Long.parseLong("1"));   // ab wann wird ein Newsartikel als bereits gültig eingestuft
        this.validTo = new Date(Long.parseLong("7258118400000"));   // 1. Jan. 2200 ist total egal und weit in der Zukunft
    }

    /**
     * Sets id to null rather than the constructor's "" and sets title, texts, image URLs and
     * external URL to "". The dates, videoUrl, youtubeId, location fields and newsChannel keep
     * their old values.
     */
    public void clearValues() {
        this.setId(null);

        this.setTitle("");
        this.setShorttext("");
        this.setLongtext("");
        this.setImageUrlSmall("");
        this.setImageUrlBig("");
        this.setExternalUrl("");
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrlBig() {
        return imageUrlBig;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    public String getLongtext() {
        return longtext;
    }

    public NewsChannel getNewsChannel() {
        return newsChannel;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public String getShorttext() {
        return shorttext;
    }

    public String getTitle() {
        return title;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrlSmall(String imageUrlSmall) {
        this.imageUrlSmall = imageUrlSmall;
    }

    public void setImageUrlBig(String imageUrlBig) {
        this.imageUrlBig = imageUrlBig;
    }

    public void setLongtext(String longtext) {
        this.longtext = longtext;
    }

    public void setNewsChannel(NewsChannel newsChannel) {
        this.newsChannel = newsChannel;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public void setShorttext(String shorttext) {
        this.shorttext = shorttext;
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

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationStreet() {
        return locationStreet;
    }

    public void setLocationStreet(String locationStreet) {
        this.locationStreet = locationStreet;
    }

    public String getLocationZip() {
        return locationZip;
    }

    public void setLocationZip(String locationZip) {
        this.locationZip = locationZip;
    }
}
