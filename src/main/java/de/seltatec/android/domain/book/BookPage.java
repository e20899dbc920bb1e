/*
 * Holds one page's index, its printed label and three hotspot lists, plus a flag for whether the
 * hotspot lists have been filled. The lists are created empty along with the object and are
 * returned by reference, so callers read and change them in place. The setters for hotspots and
 * article hotspots swap in whole lists instead.
 */
package de.seltatec.android.domain.book;

import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PDF book as read from book.xml. Not stored in Realm: BookXmlParser rebuilds the
 * pages on every reader open. The hotspot lists start empty, so a page whose xml has not been
 * parsed yet shows no hotspots.
 */
public class BookPage {

    private int pageIndex;
    private String pageNumberPrint;
    /**
     * Starts false, so a new page counts as not yet parsed until a caller sets it.
     */
    private boolean contentInitialized;
    private List<Hotspot> hotspots = new ArrayList<>();
    private List<HotspotArticle> hotspotsArticles = new ArrayList<>();
    private List<HotspotSearchHighlight> hotspotsSearchHighlights = new ArrayList<>();

    /** 0-based; page_1.xml holds index 0. */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The printed page number, e.g. "iv" or "12"; empty when book.xml gives none. */
    public void setPageNumberPrint(String pageNumberPrint) {
        this.pageNumberPrint = pageNumberPrint;
    }

    /** Whether the page's hotspots have been parsed. */
    public boolean isContentInitialized() {
        return contentInitialized;
    }

    public void setContentInitialized(boolean contentInitialized) {
        this.contentInitialized = contentInitialized;
    }

    public List<Hotspot> getHotspots() {
        // Returns the live list, not a copy, so changes a caller makes are seen by every other
        // holder of this page.
        return hotspots;
    }

    public void setHotspots(List<Hotspot> hotspots) {
        // Replaces the list outright. A reference taken earlier through the getter keeps pointing
        // at the old list.
        this.hotspots = hotspots;
    }

    public List<HotspotArticle> getHotspotsArticles() {
        return hotspotsArticles;
    }

    public void setHotspotsArticles(List<HotspotArticle> hotspotsArticles) {
        this.hotspotsArticles = hotspotsArticles;
    }

    /** Highlights of the current search; the reader clears and refills this list. */
    public List<HotspotSearchHighlight> getHotspotsSearchHighlights() {
        // There is no setter, so this list instance lasts as long as the page and is only ever
        // changed in place.
        return hotspotsSearchHighlights;
    }
}
