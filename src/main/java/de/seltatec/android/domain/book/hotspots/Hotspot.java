/*
 * Models a clickable region on a page, built from one hotspot DOM element. The constructor reads
 * the coords attribute into position, the first shape child or a rectangle derived from position
 * into shapePoints, the optional id, and a tooltip label and text, then stores page number and
 * index. Subclasses call this constructor first and then read their own children through the same
 * xPath, so the shared fields are already set when their code runs. getIcon returns a default
 * drawable while icon is null, and subclasses override it with their own default.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public abstract class Hotspot implements Serializable {



    /**
     * Transient, so deserialization leaves both null; in the code shown they are used only inside
     * constructors.
     */
    protected transient XPathFactory factory = XPathFactory.newInstance();
    protected transient XPath xPath = factory.newXPath();


    protected int pageNumber;
    protected int index;
    protected Position position; // x,y,width,height
    protected String shapePoints;
    /**
     * Null means getIcon falls back to the class's default drawable.
     */
    protected Integer icon;
    protected Position iconPosition;
    protected String id;
    protected String tooltipText;
    protected String tooltipLabel;


    public Hotspot(Node hotspotNode, int pageNumber,int index) throws XPathExpressionException {

        // With a null node nothing is parsed: position, shapePoints, id and both tooltips stay
        // null, and only page number and index are set.
        if (hotspotNode != null) {

            // The coords attribute is required; without it getNamedItem returns null and the
            // constructor throws NullPointerException.
            String locationStr = hotspotNode.getAttributes().getNamedItem("coords").getNodeValue();
            setPosition(new Position(locationStr));

            // The first shape child's text is stored verbatim; only when it is absent is the
            // outline built from position, which must therefore be set first.
            Node shapesNode = (Node) xPath.evaluate("shapes/shape[1]", hotspotNode, XPathConstants.NODE);
            if (shapesNode != null) {
                this.shapePoints = shapesNode.getTextContent();
            } else {
                setShapePointsFromPosition();
            }

            if (   hotspotNode.getAttributes().getNamedItem("id") != null ) {
                setId(hotspotNode.getAttributes().getNamedItem("id").getNodeValue());
            }

            // The label prefers tooltip/label and falls back to title; trimToEmpty makes either
            // result non-null, and an empty string is used when both are absent.
            Node tooltipLabelNode  = (Node) xPath.evaluate("tooltip/label[1]", hotspotNode, XPathConstants.NODE);
            Node altTooltipLabelNode = (Node) xPath.evaluate("title[1]", hotspotNode, XPathConstants.NODE);
            if (tooltipLabelNode != null) {
                tooltipLabel = StringUtils.trimToEmpty(tooltipLabelNode.getTextContent());
            } else if (altTooltipLabelNode != null) {
                tooltipLabel = StringUtils.trimToEmpty(altTooltipLabelNode.getTextContent());
            } else {
                tooltipLabel = "";
            }

            // The text prefers tooltip/title and falls back to description, with the same trimming
            // and empty default.
            Node tooltipTextNode  = (Node) xPath.evaluate("tooltip/title[1]", hotspotNode, XPathConstants.NODE);
            Node altTooltipTextNode = (Node) xPath.evaluate("description[1]", hotspotNode, XPathConstants.NODE);
            if (tooltipTextNode != null) {
                tooltipText = StringUtils.trimToEmpty(tooltipTextNode.getTextContent());
            } else if (altTooltipTextNode != null) {
                tooltipText = StringUtils.trimToEmpty(altTooltipTextNode.getTextContent());
            } else {
                tooltipText = "";
            }

        }
        setPageNumber(pageNumber);
        setIndex(index);
    }



    /**
     * An explicitly set icon always wins over the default.
     */
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_link_external;
    }

    public Position getIconPosition() {
        return iconPosition;
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Position getPosition() {
        return position;
    }

    public String getTooltipLabel() {
        return tooltipLabel;
    }

    public String getTooltipText() {
        return tooltipText;
    }


    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public void setIconPosition(Position iconPosition) {
        this.iconPosition = iconPosition;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Builds a closed polygon of five points: top-left, top-right, bottom-right, bottom-left, then
     * top-left again. If the getters return numbers, x=10, y=20, width 30, height 40 give
     * "10,20;40,20;40,60;10,60;10,20". Requires position to be non-null.
     */
    public void setShapePointsFromPosition() {
        this.shapePoints = position.getX()+","+position.getY()+";"+
                (position.getX()+position.getWidth())+","+position.getY()+";"+
                (position.getX()+position.getWidth())+","+(position.getY()+position.getHeight())+";"+
                (position.getX())+","+(position.getY()+position.getHeight())+";"+
                (position.getX())+","+position.getY();
    }

    public void setTooltipLabel(String tooltipLabel) {
        this.tooltipLabel = tooltipLabel;
    }

    public void setTooltipText(String tooltipText) {
        this.tooltipText = tooltipText;
    }


}
