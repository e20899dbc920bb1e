/*
 * Turns a book XML document into settings, menu structure and pages on a Book object, and turns
 * page XML into hotspots on one page. The constructor builds a lookup of supported hotspot types
 * from JSON. parseBook reads the page size, hotspot colours, the chapter tree (saved to Realm),
 * feature flags and the page list. When the declared page count matches the number of page
 * elements, it parses hotspots inline; otherwise hotspots are left for parsePage, which reads a
 * separate page document. Both entry points read the one stream given to the constructor and share
 * the XPath instance and the hotspot-type lookup.
 */
package de.seltatec.android.core.xml;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.util.Size;

import de.ihklimburg.magazin.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.Position;

import io.realm.Realm;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BookXmlParser {

    /**
     * Target object that both parse methods change in place; parsePage looks up its page in this
     * book's page list.
     */
    private Book book;

    /**
     * Holds the DOM from the most recent parse call; each call replaces it.
     */
    private Document document;

    private final InputStream xmlStream;

    private XPath xPath;

    /**
     * Keys are type names uppercased with '-' and '_' removed, e.g. "Info-Popup" becomes
     * "INFOPOPUP". Values are the whole JSON entry, whose ModelClass names the hotspot class to
     * build.
     */
    private Map<String, JSONObject> hotspotTypes = new HashMap<>();

    /**
     * Package of Hotspot, found by dropping the last dotted segment of its class name; ModelClass
     * simple names are resolved inside it.
     */
    private static final String hotspotModelPackage = StringUtils.substringBeforeLast(Hotspot.class.getName(), ".");

    public BookXmlParser(Book book, InputStream xmlStream, JSONArray supportedHotspotTypes) {

        this.book = book;

        this.xmlStream = xmlStream;

        // One try wraps the whole loop, so a bad entry (not an object, or without HotspotType)
        // stops the loop. Entries added before it stay, and every later type is then skipped as
        // unsupported.
        try {

            for (int i=0; i<supportedHotspotTypes.length(); i++) {

                JSONObject hotspotType = (JSONObject)supportedHotspotTypes.get(i);

                // This normalisation must match the one in parseHotspots, or lookups miss; e.g.
                // "link_extern" gives "LINKEXTERN".
                String hotspotTypeKey = hotspotType.getString("HotspotType").toUpperCase().replace("-", "").replace("_", "");

                hotspotTypes.put(hotspotTypeKey, hotspotType);

            }

        } catch (Exception e) {

            Log.e("SELTATEC", "could not parse supported hotspot types");

        }

        // One XPath object is reused for every query in all parse methods.
        XPathFactory xPathfactory = XPathFactory.newInstance();
        xPath = xPathfactory.newXPath();

    }

    /**
     * Builds one chapter from a toc node and recurses into its children. Top-level calls pass a
     * section and a null chapter; nested calls pass null and the parent chapter. The new chapter
     * is attached to whichever is non-null. Ids extend the parent's id: section "B-0-0" with index
     * 2 gives "B-0-0-2", and that chapter's second child gives "B-0-0-2-1".
     */
    private void parseChapter(Realm realm, Node node, BookSection section, BookChapter chapter, int index) throws XPathExpressionException {

        BookChapter newChapter = new BookChapter();

        newChapter.setId((chapter == null ? section.getId() : chapter.getId()) + "-" + index);
        newChapter.setSection(section);
        newChapter.setParent(chapter);
        // The title attribute is required: if it is missing, the NullPointerException ends the
        // whole parseBook run.
        newChapter.setTitle(StringUtils.trimToEmpty(node.getAttributes().getNamedItem("title").getNodeValue()));

        // An absent or empty pdf or epub attribute leaves that target unset, not set to an empty
        // string.
        Node pdf = node.getAttributes().getNamedItem("pdf");

        if (pdf != null && StringUtils.isNotEmpty(pdf.getNodeValue())) {

            newChapter.setTarget(pdf.getNodeValue());

        }

        Node epub = node.getAttributes().getNamedItem("epub");

        if (epub != null && StringUtils.isNotEmpty(epub.getNodeValue())) {

            newChapter.setTargetEpub(epub.getNodeValue());

        }

        if (chapter != null) {

            chapter.getSubchapters().add(newChapter);

        }

        if (section != null) {

            section.getChapters().add(newChapter);

        }

        // process subchapters

        NodeList subnodes = (NodeList)xPath.evaluate("node", node, XPathConstants.NODESET);

        // The relative path "node" selects only direct child elements, so each level is handled by
        // its own recursive call. The index restarts at 0 per parent, and the id prefix keeps ids
        // unique.
        for (int i=0; i<subnodes.getLength(); i++) {

            Node subnode = subnodes.item(i);

            parseChapter(realm, subnode, null, newChapter, i);

        }

        // Because the recursion runs first, children are saved before their parent;
        // copyToRealmOrUpdate inserts or overwrites by id.
        realm.copyToRealmOrUpdate(newChapter);

    }

    /**
     * Maps an overlay's src path to a drawable resource. A src not listed here leaves the
     * hotspot's icon unset.
     */
    private static Map<String, Integer> iconResources = new HashMap<>();
    static {
        iconResources.put("assets/icons/icon_link_extern.svg", R.drawable.icon_hotspot_link_external);
        iconResources.put("assets/icons/icon_mail.svg", R.drawable.icon_hotspot_mail);
        iconResources.put("assets/icons/icon_file.svg", R.drawable.icon_hotspot_file);
        iconResources.put("assets/icons/icon_link_intern.svg", R.drawable.icon_hotspot_link_internal);
        iconResources.put("assets/icons/icon_info_popup.svg", R.drawable.icon_hotspot_info_popup);
        iconResources.put("assets/icons/icon_slideshow.svg", R.drawable.icon_hotspot_slideshow);
        iconResources.put("assets/icons/icon_video.svg", R.drawable.icon_hotspot_video_player);
        iconResources.put("assets/icons/icon_audio.svg", R.drawable.icon_hotspot_audio_player);
        iconResources.put("assets/icons/icon_cart.svg", R.drawable.icon_hotspot_cart);
        iconResources.put("assets/icons/icon_article.svg", R.drawable.icon_hotspot_article);
    }

    /**
     * Fills the page's hotspot and article lists from a page node's hotspots/hotspot children,
     * then applies icon positions and icons from matching overlays. XPath errors are logged here.
     * Other runtime failures, such as a hotspot without a type attribute, pass to the caller.
     */
    private void parseHotspots(Node node, BookPage page) {

        List<Hotspot> hotspots = new ArrayList<>();
        List<HotspotArticle> articles = new ArrayList<>();

        int pageIndex = page.getPageIndex();

        try {

            // Hotspot constructors take the one-based page number; the stored page index is
            // zero-based.
            int pageNumber = pageIndex + 1;

            // process hotspots

            NodeList hotspotNodes = ((NodeList)xPath.evaluate("hotspots/hotspot", node, XPathConstants.NODESET));

            // Separate counters for hotspots and articles. Each advances only after an object is
            // built, so skipped or failing nodes leave no gaps in the indexes.
            int hsIdx = 0;
            int articleIdx = 0;

            for (int i = 0; i < hotspotNodes.getLength(); i++) {

                Node hotspotNode = hotspotNodes.item(i);

                // The type and optional subtype are normalised the same way and joined: type
                // "link" with subtype "intern" gives the key "LINKINTERN".
                String hotspotType = hotspotNode.getAttributes().getNamedItem("type").getNodeValue().toUpperCase().replaceAll("-", "").replaceAll("_", "");

                Node hotspotSubtypeNode = hotspotNode.getAttributes().getNamedItem("subtype");

                if (hotspotSubtypeNode != null) {
                    hotspotType += hotspotSubtypeNode.getNodeValue().toUpperCase().replaceAll("-", "").replaceAll("_", "");
                }

                JSONObject jsonHotspotType = hotspotTypes.get(hotspotType);

                // Types missing from the constructor's lookup are logged and skipped.
                if (jsonHotspotType == null) {

                    Log.i("SELTATEC", "skipping unsupported hotspot type: " + hotspotType);

                    continue;
                }

                try {

                    // Articles are built directly into their own list; every other type is created
                    // by reflection.
                    if (hotspotType.equals("ARTICLE")) {

                        articles.add(new HotspotArticle(hotspotNode, pageNumber, articleIdx));

                        articleIdx++;

                    } else {

                        // The class must live in Hotspot's package and have a public (Node, int,
                        // int) constructor. Any failure only drops this hotspot and is logged; the
                        // loop continues.
                        Class hotspotModelClass = Class.forName(hotspotModelPackage + "." + jsonHotspotType.getString("ModelClass"));

                        Constructor hotspotModelConstructorXml = hotspotModelClass.getConstructor(Node.class, int.class, int.class);

                        hotspots.add((Hotspot) hotspotModelConstructorXml.newInstance(hotspotNode, pageNumber, hsIdx));

                        hsIdx++;

                    }

                } catch (Exception e) {

                    Log.i("SELTATEC", "could not init hotspot of type: " + hotspotType + ": " + e.getMessage());

                    e.printStackTrace();

                }

            }

            // The lists are stored before the overlay pass, which changes the same objects in
            // place.
            page.setHotspots(hotspots);
            page.setHotspotsArticles(articles);

            // parse overlay nodes

            List<Hotspot> allHotspots = new ArrayList<>();

            // Articles are added to a Hotspot list, so the overlay pass treats them like any other
            // hotspot.
            allHotspots.addAll(hotspots);
            allHotspots.addAll(articles);

            for (Hotspot hotspot : allHotspots) {

                String hotspotId = hotspot.getId();

                // A hotspot with a blank id cannot be matched to an overlay.
                if (StringUtils.isBlank(hotspotId)) {
                    continue;
                }

                // Only the first overlay whose hotspotid equals this id is used, because the query
                // returns a single NODE.
                Node overlayNode = (Node)xPath.evaluate("overlays/overlay[@hotspotid='" + hotspotId + "']", node, XPathConstants.NODE);

                if (overlayNode != null) {

                    // Both coords and src are required on a matching overlay; if either is
                    // missing, the exception leaves this method.
                    String coords = overlayNode.getAttributes().getNamedItem("coords").getNodeValue();

                    Position position = new Position(coords);

                    hotspot.setIconPosition(position);

                    String src = overlayNode.getAttributes().getNamedItem("src").getNodeValue();

                    if (iconResources.containsKey(src)) {
                        hotspot.setIcon(iconResources.get(src));
                    }
                }

            }

            // Reached only when every step above succeeded. Pages whose parsing failed keep the
            // flag false.
            page.setContentInitialized(true);

        } catch (XPathExpressionException e) {

            Log.e("SELTATEC", "could not parse page xml: " + e.getMessage());

            e.printStackTrace();

        }

    }

    /**
     * Replaces the book's volumes with one volume "<bookId>-0" holding one section "<bookId>-0-0",
     * and returns that section. These objects are only attached to the book here; nothing is
     * written to Realm.
     */
    private BookSection createDefaultSection(Realm realm) {

        // replace all volumes with a single default volume and section

        book.getVolumes().clear();

        BookVolume defaultBookVolume = new BookVolume();
        defaultBookVolume.setId(book.getId() + "-0");
        defaultBookVolume.setTitle("");
        defaultBookVolume.setPrice(0L);

        BookSection section = new BookSection();
        section.setId(book.getId() + "-0-0");
        section.setTitle("");

        defaultBookVolume.getSections().add(section);

        book.getVolumes().add(defaultBookVolume);

        return section;

    }

    /**
     * Parses a page document whose root is data with a page child and fills hotspots for the page
     * at this zero-based index. The page lookup sits outside the try, so an out-of-range index
     * throws to the caller instead of being logged.
     */
    public void parsePage(int pageIndex) {

        BookPage page = book.getPages().get(pageIndex);

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        DocumentBuilder dBuilder = null;

        try {

            dBuilder = dbFactory.newDocumentBuilder();

            document = dBuilder.parse(new InputSource(new InputStreamReader(this.xmlStream, "UTF-8")));

            document.getDocumentElement();

            Node pageNode = (Node)xPath.evaluate("/data/page", document, XPathConstants.NODE);

            parseHotspots(pageNode, page);

        } catch (Exception e) {

            Log.e("SELTATEC", "could not parse page xml: " + e.getMessage());

            e.printStackTrace();

        }

    }

    /**
     * Parse failures anywhere are logged and stop the run. Fields set before the failure keep
     * their new values; the rest keep their old ones.
     */
    public void parseBook(Realm realm) {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        DocumentBuilder dBuilder = null;

        try {

            dBuilder = dbFactory.newDocumentBuilder();

            document = dBuilder.parse(new InputSource(new InputStreamReader(this.xmlStream, "UTF-8")));

            Element documentElement = document.getDocumentElement();

            // Requires a resolution whose scale is exactly the string '1.0'. Without one, item(0)
            // is null and the run stops.
            NodeList resolutionNodes = ((NodeList)xPath.evaluate("/book/resolutions/resolution[@scale='1.0']", document, XPathConstants.NODESET));

            Node node = resolutionNodes.item(0);

            NamedNodeMap attr = node.getAttributes();

            // Fractional sizes are cut at the dot, not rounded: "1024.7" gives 1024.
            int width = Integer.parseInt(StringUtils.substringBefore(attr.getNamedItem("width").getNodeValue(), "."));
            int height = Integer.parseInt(StringUtils.substringBefore(attr.getNamedItem("height").getNodeValue(), "."));

            book.setSizePages(new Size(width, height));

            // Stays true unless the zero-alpha branch below runs. setHotspotsInitiallyVisible is
            // called only when both bgcolor and bgalpha exist.
            boolean hotSpotsVisibleInitially = true;

            Object hotspotsNodeObj = xPath.evaluate("/book/basics/hotspots[1]", document, XPathConstants.NODE);

            if (hotspotsNodeObj != null) {

                Node hotspotsNode = (Node)hotspotsNodeObj;

                Node hotspotBgColorNode = hotspotsNode.getAttributes().getNamedItem("bgcolor");
                Node hotspotBgAlphaNode = hotspotsNode.getAttributes().getNamedItem("bgalpha");
                Node hotspotBgROColorNode = hotspotsNode.getAttributes().getNamedItem("bgrocolor");
                Node hotspotBgROAlphaNode = hotspotsNode.getAttributes().getNamedItem("bgroalpha");

                if (hotspotBgColorNode != null && hotspotBgAlphaNode != null) {

                    String bgcolor = hotspotBgColorNode.getNodeValue();
                    String bgalpha = hotspotBgAlphaNode.getNodeValue();

                    int backgroundColor;

                    // Compares the string exactly: only "0" triggers this, not "0.0". With a
                    // transparent background and both rollover attributes present, the rollover
                    // colour is used and hotspots start hidden.
                    if (bgalpha.equals("0") && hotspotBgROColorNode != null && hotspotBgROAlphaNode != null) {
                        bgcolor = hotspotBgROColorNode.getNodeValue();
                        bgalpha = hotspotBgROAlphaNode.getNodeValue();
                        hotSpotsVisibleInitially = false;
                        book.setHotspotsInitiallyVisible(hotSpotsVisibleInitially);
                        // Alpha is a percentage mapped to 0 to 255. Here 50 gives 127.5, cut to
                        // 127; the other branch rounds it to 128.
                        backgroundColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + bgcolor), (int) (Float.parseFloat(bgalpha) * 255 / 100));
                    } else {
                        book.setHotspotsInitiallyVisible(hotSpotsVisibleInitially);
                        backgroundColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + bgcolor), Math.round(Float.parseFloat(bgalpha) * 255 / 100));
                    }

                    book.setHotspotBackgroundColor(backgroundColor);
                }


                Node hotspotFrameColorNode = hotspotsNode.getAttributes().getNamedItem("framecolor");
                Node hotspotFrameAlphaNode = hotspotsNode.getAttributes().getNamedItem("framealpha");

                if (hotspotFrameColorNode != null && hotspotFrameAlphaNode != null) {

                    String color = hotspotFrameColorNode.getNodeValue();
                    String alpha = hotspotFrameAlphaNode.getNodeValue();

                    // Colours are hex without '#', e.g. "FF0000" becomes "#FF0000". This and the
                    // icon colours below cut the alpha the same way.
                    int frameColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + color), (int) (Float.parseFloat(alpha) * 255 / 100));

                    book.setHotspotFrameColor(frameColor);
                }

                Node hotspotIconFgColor = hotspotsNode.getAttributes().getNamedItem("iconfgcolor");
                Node hotspotIconFgColorAlpha = hotspotsNode.getAttributes().getNamedItem("iconfgalpha");

                if (hotspotIconFgColor != null && hotspotIconFgColorAlpha != null) {

                    String color = hotspotIconFgColor.getNodeValue();
                    String alpha = hotspotIconFgColorAlpha.getNodeValue();

                    int iconFgColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + color), (int) (Float.parseFloat(alpha) * 255 / 100));

                    book.setHotspotIconsPrimaryColor(iconFgColor);
                }

                Node hotspotIconBorderColor = hotspotsNode.getAttributes().getNamedItem("iconbordercolor");
                Node hotspotIconBorderColorAlpha = hotspotsNode.getAttributes().getNamedItem("iconborderalpha");

                if (hotspotIconBorderColor != null && hotspotIconBorderColorAlpha != null) {

                    String color = hotspotIconBorderColor.getNodeValue();
                    String alpha = hotspotIconBorderColorAlpha.getNodeValue();

                    int iconBorderColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + color), (int) (Float.parseFloat(alpha) * 255 / 100));

                    book.setHotspotIconsBorderColor(iconBorderColor);
                }

                Node hotspotIconFgInverseColor = hotspotsNode.getAttributes().getNamedItem("iconbgcolor");
                Node hotspotIconFgInverseColorAlpha = hotspotsNode.getAttributes().getNamedItem("iconbgalpha");

                if (hotspotIconFgInverseColor != null && hotspotIconFgInverseColorAlpha != null) {

                    String color = hotspotIconFgInverseColor.getNodeValue();
                    String alpha = hotspotIconFgInverseColorAlpha.getNodeValue();

                    int iconFgInverseColor = ColorUtils.setAlphaComponent(Color.parseColor("#" + color), (int) (Float.parseFloat(alpha) * 255 / 100));

                    book.setHotspotIconsFillColor(iconFgInverseColor);
                }

            }

            // read menu

            // only this book's volume, section and chapters: their ids start with the book's id
            book.getVolumes().clear();
            // The exact ids match what createDefaultSection makes. The "-0-0-" prefix covers
            // chapters at every depth, since child ids extend their parent's id.
            realm.where(BookVolume.class).equalTo("id", book.getId() + "-0").findAll().deleteAllFromRealm();
            realm.where(BookSection.class).equalTo("id", book.getId() + "-0-0").findAll().deleteAllFromRealm();
            realm.where(BookChapter.class).beginsWith("id", book.getId() + "-0-0-").findAll().deleteAllFromRealm();

            NodeList volumeNodes = ((NodeList)xPath.evaluate("/book/toc/node", document, XPathConstants.NODESET));

            // Table-of-contents nodes take precedence. Each top-level node becomes a chapter in
            // the default section, numbered by its position.
            if (volumeNodes.getLength() > 0) {

                // create default section

                BookSection section = createDefaultSection(realm);

                for (int volumeIdx=0; volumeIdx<volumeNodes.getLength(); volumeIdx++) {

                    Node volumeNode = volumeNodes.item(volumeIdx);

                    parseChapter(realm, volumeNode, section, null, volumeIdx);

                }

            }

            // if no volumes are present, create the default volume and section structure

            if (book.getVolumes().size() == 0) {

                // Runs only when there were no toc nodes, since createDefaultSection above already
                // added a volume. It falls back to a flat list of menu entries, each of which
                // needs a target attribute.
                BookSection section = createDefaultSection(realm);

                NodeList chapterNodes = ((NodeList) xPath.evaluate("/book/menus/chapters/submenu/entry", document, XPathConstants.NODESET));

                for (int i=0; i<chapterNodes.getLength(); i++) {

                    Node chapterNode = chapterNodes.item(i);

                    BookChapter chapter = new BookChapter();

                    chapter.setId(book.getId() + "-0-0-" + i);
                    chapter.setTitle(StringUtils.trimToEmpty(chapterNode.getTextContent()));

                    chapter.setTarget(chapterNode.getAttributes().getNamedItem("target").getNodeValue());
                    chapter.setSection(section);

                    section.getChapters().add(chapter);

                    realm.copyToRealmOrUpdate(chapter);

                }

            }

            Node print = (Node)xPath.evaluate("/book/menus/print", document, XPathConstants.NODE);

            // Each flag is true only if the element exists and its active attribute is exactly
            // "true". If the element exists without active, the run stops.
            book.setPrintingEnabled(print != null && print.getAttributes().getNamedItem("active").getNodeValue().equals("true"));

            Node downloads = (Node)xPath.evaluate("/book/menus/downloads", document, XPathConstants.NODE);

            book.setDownloadsEnabled(downloads != null && downloads.getAttributes().getNamedItem("active").getNodeValue().equals("true"));

            Node social = (Node)xPath.evaluate("/book/functions/social", document, XPathConstants.NODE);

            book.setSharingEnabled(social != null && social.getAttributes().getNamedItem("active").getNodeValue().equals("true"));

            // Reads pagecounter from the first pages element in document order; that element and
            // attribute are required.
            int pageCount = Integer.parseInt(documentElement.getElementsByTagName("pages").item(0).getAttributes().getNamedItem("pagecounter").getNodeValue());

            NodeList pages = ((NodeList)xPath.evaluate("/book/pages/page", document, XPathConstants.NODESET));

            // Splitting is on when the counts differ: 10 declared pages with 5 page elements turns
            // it on, and hotspots are then left for parsePage.
            book.setPageSplittingEnabled(pageCount != pages.getLength());

            // create page objects

            book.getPages().clear();

            Node pageNumbersNode = (Node)xPath.evaluate("/book/basics/pagenumbers", document, XPathConstants.NODE);

            // The pagenumbers element is required. Its comma-separated labels are assigned by
            // index, and pages beyond the last label get an empty label.
            String[] pageNumbersPrint = pageNumbersNode.getTextContent().split(",");

            book.setPageNumbersPrint(pageNumbersPrint);

            for (int i=0; i<pageCount; i++) {

                BookPage page = new BookPage();

                page.setPageIndex(i);
                page.setPageNumberPrint(i < book.getPageNumbersPrint().length ? book.getPageNumbersPrint()[i] : "");

                page.setContentInitialized(false);

                book.getPages().add(page);

                if (!book.isPageSplittingEnabled()) {

                    // XPath positions start at 1, hence i+1 for the zero-based loop index.
                    Node pageNode = (Node)xPath.evaluate("/book/pages/page[" + (i+1) + "]", document, XPathConstants.NODE);

                    parseHotspots(pageNode, page);

                }

            }

        } catch (Exception e) {

            Log.e("SELTATEC", "could not parse book xml: " + e.getMessage());

            e.printStackTrace();

        }

    }

}
