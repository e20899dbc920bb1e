/*
 * Represents a slideshow hotspot. After the base fields are parsed, it reads the first slideshow
 * child's startslide, autoflip, delay and restartdelay attributes, which are all required. Each
 * slide child's src then becomes an Image, marked ONLINE or OFFLINE by its prefix and appended in
 * document order. selectedImage is never set by the constructor and is transient, so it is null
 * after deserialization until setSelectedImage is called. clone copies shallowly, so a clone
 * shares the images list with its original.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotspotSlideshow extends Hotspot implements Serializable,  Cloneable {


    /**
     * Holds one Image per slide, in document order; it starts empty and stays empty when there are
     * no slide children.
     */
    private ArrayList<Image> images = new ArrayList<>();
    private transient Image selectedImage;

    private Integer startslide;

    private boolean autoflip;
    private Integer autoflipDelay;
    private Integer autoflipDelayRestart;



    public HotspotSlideshow(Node hotspotNode, int pageNumber, int index) throws XPathExpressionException {
        super(hotspotNode, pageNumber, index);


        Node slideshowNode = (Node) xPath.evaluate("slideshow[1]", hotspotNode, XPathConstants.NODE);

        // A missing slideshow child or a missing startslide attribute throws NullPointerException;
        // a non-numeric value throws NumberFormatException.
        String startSlideStr = slideshowNode.getAttributes().getNamedItem("startslide").getNodeValue();
        this.startslide = Integer.valueOf(startSlideStr);

        String autoFlipStr = slideshowNode.getAttributes().getNamedItem("autoflip").getNodeValue();
        // Only a case-insensitive "true" enables autoflip: "TRUE" gives true, while "yes" or "1"
        // give false.
        this.autoflip = autoFlipStr.toLowerCase().equals("true");

        // Both delays are parsed as decimal integers, such as "3000" to 3000, with the same
        // failure cases as startslide.
        this.autoflipDelay = Integer.valueOf(slideshowNode.getAttributes().getNamedItem("delay").getNodeValue());
        this.autoflipDelayRestart = Integer.valueOf(slideshowNode.getAttributes().getNamedItem("restartdelay").getNodeValue());


        // Selects the slide children of the slideshow element relative to it; an empty result
        // skips the loop.
        NodeList nodes = (NodeList) xPath.evaluate("slide", slideshowNode, XPathConstants.NODESET);

        for (int i=0; i<nodes.getLength() ; i++) {
            // Each slide needs a src attribute, or the whole constructor fails with
            // NullPointerException.
            String srcStr = nodes.item(i).getAttributes().getNamedItem("src").getNodeValue();
            Image image = new Image();
            // A case-insensitive "http:" or "https:" prefix means ONLINE with setLocalPath; otherwise the
            // image is OFFLINE with setUrl.
            if (srcStr.toLowerCase().matches("(?s)https?:.*")) {
                image.setLocation(File.Location.ONLINE);
                image.setLocalPath(srcStr);
            } else {
                image.setLocation(File.Location.OFFLINE);
                image.setUrl(srcStr);
            }
            images.add(image);
        }


    }


    /**
     * The images list is shared with the original, so adding to one list changes both.
     */
    @Override
    public HotspotSlideshow clone() {
        try {
            return (HotspotSlideshow) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public Integer getAutoflipDelay() {
        return autoflipDelay;
    }

    public Integer getAutoflipDelayRestart() {
        return autoflipDelayRestart;
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_slideshow;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public Image getSelectedImage() {
        return selectedImage;
    }

    public Integer getStartslide() {
        return startslide;
    }



    public boolean isAutoflip() {
        return autoflip;
    }

    public void setAutoflip(boolean autoflip) {
        this.autoflip = autoflip;
    }

    public void setAutoflipDelay(Integer autoflipDelay) {
        this.autoflipDelay = autoflipDelay;
    }

    public void setAutoflipDelayRestart(Integer autoflipDelayRestart) {
        this.autoflipDelayRestart = autoflipDelayRestart;
    }

    /**
     * Replaces the list reference instead of copying its elements.
     */
    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public void setSelectedImage(Image selectedImage) {
        this.selectedImage = selectedImage;
    }



    public void setStartslide(Integer startslide) {
        this.startslide = startslide;
    }


}
