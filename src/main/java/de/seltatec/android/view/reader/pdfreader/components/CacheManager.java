/*
 * Keeps page parts in two priority queues and a plain list. Both queues order parts by ascending
 * cache order through the shared comparator. allParts builds a fresh list under the object's lock,
 * with the preload parts first and the visible parts after them. getPageParts hands out the list
 * itself rather than a copy.
 */
package de.seltatec.android.view.reader.pdfreader.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class CacheManager {

    /**
     * These static values are read only when an instance's fields are initialized, so changing
     * them affects managers created afterwards.
     */
    public static int initialQueueSize = 120;
    public static int cacheSize = 8;

    private final Object lock = new Object();
    private final PagePartComparator comparator = new PagePartComparator();
    private final PriorityQueue<PagePart> visibleQueue = new PriorityQueue<PagePart>(initialQueueSize, comparator);
    private final PriorityQueue<PagePart> preloadQueue = new PriorityQueue<PagePart>(initialQueueSize, comparator);
    private final List<PagePart> pageParts = new ArrayList<PagePart>();

    public List<PagePart> allParts() {
        synchronized (lock) {
            List<PagePart> combinedPageParts = new ArrayList<PagePart>(preloadQueue);
            combinedPageParts.addAll(visibleQueue);
            return combinedPageParts;
        }
    }

    /**
     * The caller gets the live list, and the lock on it is held only for the return.
     */
    public List<PagePart> getPageParts() {
        synchronized (pageParts) {
            return pageParts;
        }
    }

    @SuppressWarnings("rawtypes")
    class PagePartComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return comparePageParts((PagePart) o1, (PagePart) o2);
        }

        /**
         * Gives -1, 0 or 1 by cache order, so each queue's head is the part with the smallest
         * order; for example, orders 3 and 7 compare as -1.
         */
        public int comparePageParts(PagePart part1, PagePart part2) {
            if (part1.getCacheOrder() == part2.getCacheOrder()) {
                return 0;
            }
            return part1.getCacheOrder() > part2.getCacheOrder() ? 1 : -1;
        }
    }
}
