/*
 * Forms one node of a table-of-contents tree: title and href are fixed at construction, and
 * sub-entries hang in children.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the EPUB's table of contents with its sub-entries.
 */
public class EpubChapter implements Serializable {

    private final String title;
    private final String href;
    /**
     * getChildren returns this list itself, so the tree is built by adding to it; a leaf keeps an
     * empty list.
     */
    private final List<EpubChapter> children = new ArrayList<EpubChapter>();

    public EpubChapter(String title, String href) {
        this.title = title;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    public List<EpubChapter> getChildren() {
        return children;
    }
}
