/*
 * Represents a link hotspot to another page of the same book. After the base fields are parsed,
 * the required page attribute becomes the target page number, and getIcon supplies the
 * internal-link drawable as its default.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotLinkInternal extends Hotspot implements Serializable,  Cloneable {


    // Link Ziel
    private Integer targetPageNumber;


    public HotspotLinkInternal(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);

        // Parsed as a decimal integer: "12" gives 12. A non-numeric value throws
        // NumberFormatException and a missing attribute throws NullPointerException, and either
        // aborts construction.
        targetPageNumber = Integer.valueOf(hotspotNode.getAttributes().
                                            getNamedItem("page").getNodeValue());
    }


    @Override
    public HotspotLinkInternal clone() {
        try {
            return (HotspotLinkInternal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_link_internal;
    }

    public Integer getTargetPageNumber() {
        return targetPageNumber;
    }

    public void setTargetPageNumber(Integer targetPageNumber) {
        this.targetPageNumber = targetPageNumber;
    }


}
