/*
 * Holds one reader font: a display name and a CSS family name, both fixed, plus a selected flag
 * that can change. Serializable, so it can travel as a Serializable extra.
 */
package de.seltatec.android.view.reader.epubreader;

import java.io.Serializable;

/**
 * A font the EPUB reader offers: the name shown and the CSS font-family handed to the reader page.
 */
public class EpubFont implements Serializable {

    private final String name;
    private final String cssName;
    /**
     * The only mutable field; setSelected changes it and nothing here reads it.
     */
    private boolean selected;

    public EpubFont(String name, String cssName, boolean selected) {
        this.name = name;
        this.cssName = cssName;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getCssName() {
        return cssName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
