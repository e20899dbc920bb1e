/*
 * Represents a video hotspot. After the base fields are parsed, it looks up the first mp4 file
 * entry and may use its name attribute as a tooltip fallback. It then takes the video location
 * from the url_mp4 attribute or the entry's text and stores it in fileMP4, as ONLINE or OFFLINE by
 * its prefix. The constructor throws when neither source gives a non-blank value. The file field
 * is left as a fresh empty File unless setFile replaces it.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;
import de.seltatec.android.model.resources.File;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class HotspotVideoPlayer extends Hotspot implements Serializable,  Cloneable {


    /**
     * Not filled by the constructor; the parsed video goes into fileMP4.
     */
    private File file = new File();

    private File fileMP4 = new File();


    public HotspotVideoPlayer(Node hotspotNode, int pageNumber, int index) throws Exception {
        super(hotspotNode, pageNumber, index);

        // Only the first mp4 file entry is used. Its name replaces tooltipText only when the isBlank
        // and isNotBlank checks pass.
        Node fileNameNode = (Node) xPath.evaluate("files/file[@type='mp4']", hotspotNode, XPathConstants.NODE);
        Node nameAttr = null;
        if (fileNameNode != null) {
            nameAttr = fileNameNode.getAttributes().getNamedItem("name");
            if (StringUtils.isBlank(this.tooltipText) && nameAttr != null) {
                String text = nameAttr.getTextContent();
                if (StringUtils.isNotBlank(text)) {
                    this.tooltipText = text;
                }
            }
        }

        // The url_mp4 attribute takes precedence; a blank or missing attribute falls back to the
        // entry's text, and when both are blank the constructor throws.
        String fileName = null;
        Node fileUrlNode = hotspotNode.getAttributes().getNamedItem("url_mp4");
        if (fileUrlNode != null && StringUtils.isNotBlank(fileUrlNode.getNodeValue())) {
            fileName = fileUrlNode.getNodeValue();
        } else if (fileNameNode != null && StringUtils.isNotBlank(fileNameNode.getTextContent())) {
            fileName = fileNameNode.getTextContent();
        } else {
            throw new Exception("could not evaluate hotspot file url");
        }

        // A case-insensitive "http:" or "https:" prefix means ONLINE with setLocalPath; otherwise the file is
        // OFFLINE with setUrl.
        if (fileName.toLowerCase().matches("(?s)https?:.*")) {
            fileMP4.setLocation(File.Location.ONLINE);
            fileMP4.setLocalPath(fileName);
        } else {
            fileMP4.setLocation(File.Location.OFFLINE);
            fileMP4.setUrl(fileName);
        }

    }


    /**
     * Shallow copy: the clone shares both File objects with its original.
     */
    @Override
    public HotspotVideoPlayer clone() {
        try {
            return (HotspotVideoPlayer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public File getFile() {
        return file;
    }

    public File getFileMP4() {
        return fileMP4;
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_video_player;
    }


    public void setFile(File file) {
        this.file = file;
    }

    public void setFileMP4(File fileMP4) {
        this.fileMP4 = fileMP4;
    }



}
