/*
 * Deprecated hotspot that only parses the shared base fields. It carries a Product initialized
 * empty and never filled from the XML, and without a getIcon override it shows the base default
 * icon.
 */
package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.product.Product;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

@Deprecated
public class HotspotProductDetail extends Hotspot implements Serializable,  Cloneable {

    // Link Ziel
    private Product product = new Product();

    public HotspotProductDetail(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);

    }


    /**
     * Shallow copy: the clone and the original share the same Product instance.
     */
    @Override
    public HotspotProductDetail clone() {
        try {
            return (HotspotProductDetail) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }


    public Product getProduct() {
        return product;
    }


    public void setProduct(Product product) {
        this.product = product;
    }






}
