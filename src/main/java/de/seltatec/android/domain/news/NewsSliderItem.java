/*
 * Realm-persisted model of one slide in a news slider. It holds a type code, a list position, a
 * validity window, and display content such as title, colour, images and a button. The constructor
 * fills id, position, type, validity window, title and colour. Image URLs, buttonTitle, category
 * and objectId stay null until they are set. SliderItemType maps the slide kinds to the int codes
 * stored in sliderItemType.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NewsSliderItem extends RealmObject {

    /**
     * Primary key; like the other models, it defaults to "", so it must be given a distinct value
     * before more than one slide is stored.
     */
    @PrimaryKey
    private String id;
    private int position;   // default: 0
    /**
     * Holds a SliderItemType code from 0 to 3, and the setter stores any int without a check.
     */
    private int sliderItemType;

    private Date validFrom;
    private Date validTo;

    /**
     * These fields have no access modifier, so other classes in this package can read and write
     * them without going through the setters.
     */
    String title;
    String color;
    String imageUrl;
    String imageBackgroundUrl;
    String buttonTitle;
    String category;
    String objectId;

    public NewsSliderItem() {
        this.sliderItemType = SliderItemType.TEXT.getValue();

        this.id = "";
        this.position = 0;

        // Same validity defaults as NewsArticle: from 1 ms after the epoch to the far-future
        // cut-off.
        this.validFrom = new Date(Long.parseLong("1"));   // ab wann wird ein Newsartikel als bereits gültig eingestuft
        this.validTo = new Date(Long.parseLong("7258118400000"));   // 1. Jan. 2200 ist total egal und weit in der Zukunft

        this.title = "";
        // Colour is an #AARRGGBB hex string, in which the leading FF means fully opaque.
        this.color = "#FFFFFFFF";     // Default: white
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public int getSliderItemType() {
        return sliderItemType;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getCategory() {
        return category;
    }

    public String getColor() {
        return color;
    }

    public String getImageBackgroundUrl() {
        return imageBackgroundUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setImageBackgroundUrl(String imageBackgroundUrl) {
        this.imageBackgroundUrl = imageBackgroundUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSliderItemType(int sliderItemType) {
        this.sliderItemType = sliderItemType;
    }

    public void setPosition(int position) {
        this.position = position;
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

    /**
     * Codes are fixed by the constructor argument rather than ordinal(), so TEXT is 0, EDITION 1,
     * CURRENTEDITION 2 and NEWSLETTER 3 whatever the declaration order.
     */
    public enum SliderItemType {
        TEXT(0), EDITION(1), CURRENTEDITION(2), NEWSLETTER(3);

        private int value;
        private SliderItemType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }
}
