/*
 * Represents a link hotspot whose url comes from the type attribute's branch. For linkexternal and
 * productlink it is the url attribute. For jsfunction it is the first parameter of one supported
 * function, and any other function throws so the hotspot is rejected. For any other type, url
 * stays null. getIcon chooses a mail drawable for mailto urls.
 */
package de.seltatec.android.domain.book.hotspots;

import de.ihklimburg.magazin.R;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class HotspotLinkExternal extends Hotspot implements Serializable,  Cloneable {




    // Link Ziel
    private String url;


    public HotspotLinkExternal(Node hotspotNode, int pageNumber, int index) throws Exception {
        super(hotspotNode, pageNumber, index);

        // Bail-out Gründe
        String type = hotspotNode.getAttributes().getNamedItem("type").getNodeValue();
        // The type attribute is required; the comparison is case-sensitive, so "LinkExternal"
        // falls through to the other branches.
        if (type.equals("linkexternal") || type.equals("productlink")) {
            url = hotspotNode.getAttributes().getNamedItem("url").getNodeValue();

            Node fileNode = (Node) xPath.evaluate("files/file[1]", hotspotNode, XPathConstants.NODE);
            // Applies only to linkexternal when isBlank accepts the current tooltip. The file entry
            // must then carry a name attribute.
            if (StringUtils.isBlank(this.tooltipText) && type.equals("linkexternal") && fileNode != null) {
                // A file entry without a name attribute throws NullPointerException here.
                String text =  fileNode.getAttributes().getNamedItem("name").getNodeValue();
                if (StringUtils.isNotBlank(text))
                    this.tooltipText = text;
            }

        } else if (type.equals("jsfunction")) {
            String function = hotspotNode.getAttributes().getNamedItem("function").getNodeValue();
            if (function.equals("lvbOpenExternalProductDetail")) {
                String paramString = hotspotNode.getAttributes().getNamedItem("params").getNodeValue();
                // The pipe is escaped because split takes a regex; params "a|b|c" give url "a",
                // and a string with no pipe is used whole.
                String[] params = paramString.split("\\|");
                url = params[0];
            } else {
                throw new Exception("skipping unsupported javascript hotspot");

            }
        }

    }



    @Override
    public HotspotLinkExternal clone() {
        try {
            return (HotspotLinkExternal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Integer getIcon() {
        if (icon != null) return icon;
        // startsWith is case-sensitive, so "mailto:x" gets the mail icon, while "MAILTO:x" or a
        // null or blank url gets the external-link icon.
        if (StringUtils.isNotBlank(url) && url.startsWith("mailto")) {
            return R.drawable.icon_hotspot_mail;
        } else {
            return R.drawable.icon_hotspot_link_external;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
