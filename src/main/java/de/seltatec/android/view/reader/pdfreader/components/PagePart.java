/*
 * Holds only the cache order fixed at construction, which is its rank among cached page parts.
 */
package de.seltatec.android.view.reader.pdfreader.components;

/**
 * A rendered part of a page held by CacheManager, ranked by its cache order.
 */
public class PagePart {

    private final int cacheOrder;

    public PagePart(int cacheOrder) {
        this.cacheOrder = cacheOrder;
    }

    public int getCacheOrder() {
        return cacheOrder;
    }
}
