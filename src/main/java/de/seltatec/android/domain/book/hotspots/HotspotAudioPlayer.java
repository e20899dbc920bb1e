package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;
import de.seltatec.android.model.resources.File;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Audio hotspot that resolves a single mp3 source into file.
 */
public class HotspotAudioPlayer extends Hotspot implements Serializable,  Cloneable {


    private File file = new File();


    public HotspotAudioPlayer(Node hotspotNode, int pageNumber, int index) throws Exception {
        super(hotspotNode, pageNumber, index);

        // Only the first mp3 file entry is used. Its name attribute replaces tooltipText only when
        // the isBlank and isNotBlank checks pass.
        Node fileNameNode = (Node) xPath.evaluate("files/file[@type='mp3']", hotspotNode, XPathConstants.NODE);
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

        // Source order is the url attribute first, then the mp3 entry's text. If neither is
        // usable, construction aborts with an Exception.
        String fileName = null;
        Node fileUrlNode = hotspotNode.getAttributes().getNamedItem("url");
        if (fileUrlNode != null && StringUtils.isNotBlank(fileUrlNode.getNodeValue())) {
            fileName = fileUrlNode.getNodeValue();
        } else if (fileNameNode != null && StringUtils.isNotBlank(fileNameNode.getTextContent())) {
            fileName = fileNameNode.getTextContent();
        } else {
            throw new Exception("could not evaluate hotspot file url");
        }

        // The "http:" or "https:" prefix is matched case-insensitively. A match marks the file ONLINE and
        // stores the name via setLocalPath; anything else is OFFLINE and stored via setUrl.
        if (fileName.toLowerCase().matches("(?s)https?:.*")) {
            file.setLocation(File.Location.ONLINE);
            file.setLocalPath(fileName);
        } else {
            file.setLocation(File.Location.OFFLINE);
            file.setUrl(fileName);
        }

    }


    /**
     * Shallow copy: the clone shares the same File object, so changes to it show in both.
     */
    @Override
    public HotspotAudioPlayer clone() {
        try {
            return (HotspotAudioPlayer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        return R.drawable.icon_hotspot_audio_player;
    }


    public void setFile(File file) {
        this.file = file;
    }


}
