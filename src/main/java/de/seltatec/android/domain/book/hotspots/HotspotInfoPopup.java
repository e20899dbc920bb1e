package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Popup hotspot with a headline, body text and an optional image.
 */
public class HotspotInfoPopup extends Hotspot implements Serializable,  Cloneable {

    // Überschrift
    private String title;
    // Text
    private String text;

    private Image image;

    public HotspotInfoPopup(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);

        // A missing headline, or one that fails isNotBlank, leaves title as an empty string, never
        // null.
        String titleStr = null;
        Node titleNode  = (Node) xPath.evaluate("headline[1]", hotspotNode, XPathConstants.NODE);
        if (titleNode != null) {
            titleStr = titleNode.getTextContent();
        }
        if (StringUtils.isBlank(titleStr)) { titleStr=""; }
        title = titleStr;

        // Text follows the same rule: it is empty unless text[1] exists and passes isNotBlank.
        String textStr = null;
        Node textNode  = (Node) xPath.evaluate("text[1]", hotspotNode, XPathConstants.NODE);
        if (textNode != null) {
            textStr = textNode.getTextContent();
        }
        if (StringUtils.isBlank(textStr)) { textStr=""; }
        text = textStr;


        // image stays null unless the image child has a src passing isNotBlank. An image element
        // without a src attribute throws NullPointerException.
        String imageStr = null;
        Node imageNode  = (Node) xPath.evaluate("image[1]", hotspotNode, XPathConstants.NODE);
        if (imageNode != null) {
            Node imageSrcNode = imageNode.getAttributes().getNamedItem("src");
            imageStr = imageSrcNode.getNodeValue();
            if (StringUtils.isNotBlank(imageStr)) {
                this.image = new Image();

                // A case-insensitive "http:" or "https:" prefix means ONLINE with setLocalPath; otherwise the
                // image is OFFLINE with setUrl.
                if (imageStr.toLowerCase().matches("(?s)https?:.*")) {
                    image.setLocation(File.Location.ONLINE);
                    image.setLocalPath(imageStr);
                } else {
                    image.setLocation(File.Location.OFFLINE);
                    image.setUrl(imageStr);
                }


            }
        }


    }


    /**
     * Shallow copy: the clone shares the same Image object.
     */
    @Override
    public HotspotInfoPopup clone() {
        try {
            return (HotspotInfoPopup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }




    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_info_popup;
    }

    public Image getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }



    public void setImage(Image image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }





}
