/*
 * Represents an article link hotspot. After the base fields are parsed, it reads the headline text
 * as title and the required chapter attribute as the link target, and getIcon supplies the article
 * drawable as its default.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotArticle extends Hotspot implements Serializable,  Cloneable  {


    // Link Ziel
    private String epubLocation;
    // Überschrift
    private String title;


    public HotspotArticle(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);

        // Unlike the base tooltips, the headline text is not trimmed; an absent headline gives an
        // empty title.
        Node titleNode  = (Node) xPath.evaluate("headline[1]", hotspotNode, XPathConstants.NODE);
        if (titleNode != null) {
            title = titleNode.getTextContent();
        } else {
            title = "";
        }

        // The chapter attribute is required; when it is absent, getNamedItem returns null and the
        // constructor fails.
        epubLocation = hotspotNode.getAttributes().getNamedItem("chapter").getNodeValue();

    }


    /**
     * Object.clone makes a shallow copy; the class is Cloneable, so the wrapped exception is not
     * expected.
     */
    @Override
    public HotspotArticle clone() {
        try {
            return (HotspotArticle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public String getEpubLocation() {
        return epubLocation;
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_article;
    }

    public String getTitle() {
        return title;
    }

    public void setEpubLocation(String epubLocation) {
        this.epubLocation = epubLocation;
    }

    public void setTitle(String title) {
        this.title = title;
    }







}
