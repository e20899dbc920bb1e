package de.seltatec.android.domain.book.hotspots;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Holds only the shared fields. Unlike the other hotspots, it is not Cloneable.
 */
public class HotspotSearchHighlight extends Hotspot {



    public HotspotSearchHighlight(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);

    }


}
