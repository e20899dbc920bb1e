/*
 * Holds the product ids for one update. The setter stores the caller's list by reference, so later
 * changes to that list show through here.
 */
package de.seltatec.android.core.events;

import java.util.List;

/**
 * The product ids the store reports as owned.
 */
public class StorePurchasesUpdatedEvent {

    private List<String> productIds;

    public List<String> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }
}
