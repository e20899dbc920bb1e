/*
 * Plain mutable holder for one subscription product, with no logic of its own. The fields start as
 * null or false until they are set.
 */
package de.seltatec.android.domain.app;

/**
 * A subscription product from the store configuration, with its paid state.
 */
public class AppSubscription {

    private String id;
    private String title;
    /**
     * A boxed Double, so a missing price stays null instead of reading as 0.
     */
    private Double price;
    private boolean autoRenewal;
    /**
     * Starts false until the setter marks the subscription as paid.
     */
    private boolean paid;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getPrice() {
        return this.price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public boolean isAutoRenewal() {
        return this.autoRenewal;
    }

    public void setAutoRenewal(boolean autoRenewal) {
        this.autoRenewal = autoRenewal;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
