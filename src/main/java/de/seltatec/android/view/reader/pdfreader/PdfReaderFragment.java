/*
 * Shows a stored book page by page in a ViewPager and acts as the reader's menu datasource and the
 * listener for its side panels. Each pager item is a WebView whose HTML is built in code: page
 * images and hotspot icons are requested by file URLs that the WebView client intercepts,
 * rendering each page from its single-page PDF with Pdfium and drawing icons into a shared cache.
 * Taps in that HTML reach JSInterface, which posts onto the main-thread handler and dispatches to
 * hotspot, article or header/footer handling. Startup runs onCreate (Realm, Pdfium, handler),
 * onViewCreated (views), onActivityCreated (book lookup) and then a posted initializePager,
 * because page geometry needs readerLayout's measured size. showPage is the single place that
 * clamps the page number, moves the pager, refreshes open panels, progress and bookmark buttons,
 * and stores the last position; visibility and search changes rebuild every live page through
 * notifyDataSetChanged.
 */
package de.seltatec.android.view.reader.pdfreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.contentprovider.ContentProviderExternalFile;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.xml.BookXmlParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.domain.book.hotspots.Position;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.R;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity.SubmenuItem;
import de.seltatec.android.view.reader.pdfreader.chapters.ChaptersFragment;
import de.seltatec.android.view.reader.pdfreader.chapters.ChaptersFragment.ChapterSelectionListener;
import de.seltatec.android.view.reader.pdfreader.enrichments.EnrichmentsFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.EnrichmentsFragment.EnrichmentsMode;
import de.seltatec.android.view.reader.pdfreader.enrichments.EnrichmentsFragment.EnrichmentsSelectionListener;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotInfoPopupDialogFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotVideoPlayerDialogFragment;
import de.seltatec.android.view.reader.pdfreader.search.SearchFragment;
import de.seltatec.android.view.reader.pdfreader.search.SearchFragment.SearchResultSelectionListener;
import de.seltatec.android.view.reader.pdfreader.sharing.SharingFragment;
import de.seltatec.android.view.reader.pdfreader.sharing.SharingFragment.SharingSelectionListener;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment.ThumbnailSelectionListener;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdfReaderFragment extends Fragment implements ReaderContainerActivity.MenuDatasource, ChapterSelectionListener, EnrichmentsSelectionListener, SearchResultSelectionListener, SharingSelectionListener, ThumbnailSelectionListener
    {
    // Konstanten - Sonstige
    private final static String BOOK_ID = "BOOK_ID";
    /**
     * Bundle keys: BOOK_ID, INITIAL_TARGET and INITIAL_CHAPTER go into the arguments written by
     * newInstance, while BOOK_ID, CURRENT_PAGE_NUMBER and the two visibility keys go into the
     * saved instance state read back in onActivityCreated.
     */
    private final static String HOTSPOTS_VISIBLE = "hotspotsVisible";
    private final static String ARTICLES_VISIBLE = "articlesVisible";
    private final static String INITIAL_TARGET = "initialTarget";
    private final static String INITIAL_CHAPTER = "initialChapter";
    private final static String CURRENT_PAGE_NUMBER = "currentPageNumber";
    
    /**
     * Shared formatter for the CSS opacity values; the '.' separator keeps the output valid CSS
     * whatever the default locale, so a background alpha of 128 gives 128/255 = 0.50196, written
     * as "0.5" and never "0,5".
     */
    private static NumberFormat decimalFormat;

    // Punkt als Dezimaltrennzeichen für die CSS-Werte
    static
        {
        // getInstance takes the default locale's symbols, so only the decimal separator is
        // overridden and the pattern "0.0" keeps exactly one fraction digit.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat("0.0", symbols);
        }

    /**
     * Cast from the host activity in onCreate; supplies the books path, the hotspot configuration
     * for the XML parser, the statistics provider and the fields that carry the selected hotspot
     * to the dialogs.
     */
    private SeltatecAndroidApplication application;
    /**
     * Opened in onCreate and closed in onDestroy; every write to the book, its bookmarks and its
     * last position goes through executeTransaction on this instance.
     */
    private Realm realm;
    private PdfiumCore pdfiumCore;
    /**
     * Managed Realm object looked up by id in onActivityCreated; the parsers fill its pages, and
     * most methods here read it, so nothing below may run before onActivityCreated.
     */
    private Book book;
    private String bookId;
    /**
     * Root folder of the book's files (booksPath/bookId), holding xml/, preview/, downloads/ and
     * thumbs/ as used by the paths built below.
     */
    private String bookDirectory;
    /**
     * One-based page number of the page the reader is on; showPage clamps it to 1..page count, and
     * in double mode it can name either page of the spread.
     */
    private int currentPage;
    private ViewPager pager;
    private ViewGroup readerLayout;
    private PageAdapter pageAdapter;
    private ChaptersFragment chaptersFragment;
    private ThumbnailsFragment thumbnailsFragment;
    private EnrichmentsFragment hotspotsFragment;
    private EnrichmentsFragment articlesFragment;
    private SharingFragment sharingFragment;
    private SearchFragment searchFragment;
    /**
     * Live query of the book's PDF bookmarks, created the first time the thumbnails panel is
     * requested; its change listener keeps that panel current and is removed in onDestroy.
     */
    private RealmResults<Bookmark> bookmarkResults;
    /**
     * Built once by getSubmenuItems; getFragment identifies an entry by its localized title, not
     * by its index.
     */
    private List<SubmenuItem> submenuItems;
    /**
     * Created in onCreate on the main thread, so posted runnables run there; JavaScript bridge
     * calls arrive on a WebView thread and use it to reach the UI and Realm.
     */
    private Handler handler;
    /**
     * Icon bitmaps keyed by the icon file name without extension; a concurrent map because
     * shouldInterceptRequest runs off the main thread and several page WebViews may ask at once.
     */
    private Map<String, Bitmap> iconCache = new ConcurrentHashMap<>();
    /**
     * Tri-state: null until restoreInitialPosition or the saved state sets it; null and true both
     * render hotspots visibly, false renders them with opacity 0 while they stay clickable.
     */
    private Boolean hotspotsVisible = null;      // null => alle aktiviert
    private Boolean articlesVisible = null;      // null => alle aktiviert
    /**
     * Set once a start page has been chosen, either from saved state or by restoreInitialPosition,
     * so initializePager does not override a restored page.
     */
    private boolean initialPositionSet = false;

    /**
     * Chosen in initializePager from the orientation: landscape shows two pages side by side,
     * portrait one page per pager item.
     */
    public enum ViewMode
        {
        SINGLEPAGE,
        DOUBLEPAGE
        }

    /**
     * Only the book id and the optional start hints are stored; the Book itself is looked up from
     * Realm later in onActivityCreated.
     */
    public static PdfReaderFragment newInstance(String bookId, String initialTarget, String initialChapter)
        {
        PdfReaderFragment fragment = new PdfReaderFragment();
        Bundle args = new Bundle();
        args.putString(BOOK_ID, bookId);
        args.putString(INITIAL_TARGET, initialTarget);
        args.putString(INITIAL_CHAPTER, initialChapter);
        fragment.setArguments(args);
        return fragment;
        }
    
    /**
     * Assigned in initializePager before the adapter is created; getCount, getPage, getRightPage
     * and the page-number conversions all branch on it.
     */
    public ViewMode viewMode;
   
    /**
     * Builds a fresh WebView per pager position from generated HTML; views are not reused, and
     * every change rebuilds the live pages because getItemPosition returns POSITION_NONE.
     */
    private class PageAdapter extends PagerAdapter
        {
        /**
         * Double mode counts the lone first page plus the following pairs: 6 pages give 6/2+1 = 4
         * spreads and 5 pages give 5/2+1 = 3.
         */
        @Override public int getCount()
            {
            if (viewMode == ViewMode.DOUBLEPAGE)
                return book.getPages().size() / 2 + 1;
            else
                return book.getPages().size();
            }

        @Override public Object instantiateItem(final ViewGroup container, int position)
            {
            // These file URLs are not read from disk directly: shouldInterceptRequest recognises
            // the /preview/big/ part and answers with a page rendered from the PDF; the number
            // inserted is one-based, pageIndex+1.
            String imageUrlTemplate = "file://" + bookDirectory + java.io.File.separator + "preview" + java.io.File.separator + "big" + java.io.File.separator + "[PAGENUMBER]" + ".jpg";
            String leftUrl = null;
            String rightUrl = null;
            
            // Seiten und URLs ermitteln
            final BookPage leftPage = getPage(position);
            // In double mode position 0 has no left page (getPage gives null) and shows page 1 on
            // the right, as getRightPage describes.
            final BookPage rightPage = getRightPage(position);
            if (leftPage != null)
                leftUrl = imageUrlTemplate.replace("[PAGENUMBER]", Integer.toString(leftPage.getPageIndex()+1));
            if (rightPage != null)
                rightUrl = imageUrlTemplate.replace("[PAGENUMBER]", Integer.toString(rightPage.getPageIndex()+1));
            
            // Ansicht erstellen und Inhalt aus HTML darstellen
            float scale;
            float pageWidth;
            // Measured from readerLayout, which only has a size after layout; that is why
            // onActivityCreated posts initializePager. The dp values are then used as CSS pixels
            // in the page HTML.
            final float displayHeight = ImageUtils.pxToDp(container.getContext(),readerLayout.getHeight());
            final float displayWidth = ImageUtils.pxToDp(container.getContext(),readerLayout.getWidth());
            float imageHeight;
            float imageWidth;
            float displayRatio = displayWidth / displayHeight;
            float contentRatio;
            // A new WebView per item; zoom is built in but its on-screen buttons are hidden, and
            // JavaScript is enabled because every tap goes through inline onclick handlers to the
            // bridge.
            WebView contentView = new WebView(getActivity());
            contentView.getSettings().setSupportZoom(true);
            contentView.getSettings().setBuiltInZoomControls(true);
            contentView.getSettings().setDisplayZoomControls(false);
            contentView.getSettings().setJavaScriptEnabled(true);
            contentView.getSettings().setDomStorageEnabled(true);
            contentView.setTag("page"+position);
            
            contentView.setWebChromeClient(new WebChromeClient());
            contentView.setWebViewClient(new WebViewClient() {
            // Runs off the main thread and serves two synthetic URL kinds, page images and hotspot
            // icons; every other request, and any request whose handling throws, falls through to
            // the default loader.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
                {
                Uri uri = request.getUrl();
                final String path = uri.getPath();
                if (path != null)
                    {
                    try
                        {
                        if (path.contains("/preview/big/"))
                            {
                            // Seitenbild aus der PDF-Datei der Seite rendern
                            int thumbnailHeight = (int) Math.round(view.getHeight() * 1.2);
                            int thumbnailWidth = book.getSizePages().getWidth()*thumbnailHeight/book.getSizePages().getHeight();
                            // ARGB_8888 filled with white, so page areas that Pdfium leaves
                            // untouched come out white in the JPEG instead of black.
                            Bitmap bmp = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
                            bmp.eraseColor(Color.WHITE);
                            // The last segment "12.jpg" becomes downloads/seite_12.pdf; each page
                            // is its own one-page PDF, the same files used for downloading and
                            // printing, so page 0 of that document is opened.
                            String pdfPageFilename = bookDirectory + java.io.File.separator + "downloads" + java.io.File.separator + "seite_" + uri.getLastPathSegment().replace(".jpg", ".pdf");
                            java.io.File pdfFile = new java.io.File(pdfPageFilename);
                            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfDocument pdfDocument = pdfiumCore.newDocument(fileDescriptor);
                            // Pdfium needs the page opened before renderPageBitmap; the arguments
                            // draw page 0 from the origin at the full bitmap size, and the final
                            // false leaves annotations out.
                            pdfiumCore.openPage(pdfDocument,0);
                            pdfiumCore.renderPageBitmap(pdfDocument, bmp, 0, 0, 0, thumbnailWidth, thumbnailHeight, false);
                            // Releases the native document as soon as the bitmap is filled; the
                            // response is served from the in-memory JPEG, not from the PDF.
                            pdfiumCore.closeDocument(pdfDocument);    

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // JPEG at quality 90 into memory; the bytes are wrapped in a stream
                            // because WebResourceResponse takes an InputStream.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] byteArray = bos.toByteArray();
                            InputStream responseData = new ByteArrayInputStream(byteArray);                            
                            WebResourceResponse response = new WebResourceResponse("image/jpeg","UTF-8", responseData);
                            return response;
                            }
                        else if (path.contains("/hotspoticon/"))
                            {
                            String filename = org.apache.commons.lang3.StringUtils.substringBeforeLast(org.apache.commons.lang3.StringUtils.substringAfterLast(path, "/"), ".");
                            Bitmap bmp;
                            if (iconCache.containsKey(filename))
                                bmp = iconCache.get(filename);
                            else
                                {
                                int icon = Integer.parseInt(filename);
                                int primaryColor = book.getHotspotIconsPrimaryColor();
                                int fillColor = book.getHotspotIconsFillColor();
                                int borderColor = book.getHotspotIconsBorderColor();
                                // Each icon is drawn once with the book's three icon colours and
                                // size 3, then reused from the cache for every page that shows the
                                // same icon index.
                                int iconSize = 3;
                                bmp = new IconDrawable(getActivity(),icon,primaryColor,fillColor,borderColor, iconSize).getBitmap();
                                iconCache.put(filename, bmp);
                                }
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
                            byte[] byteArray = bos.toByteArray();
                            InputStream responseData = new ByteArrayInputStream(byteArray);      
                            WebResourceResponse response = new WebResourceResponse("image/jpeg","UTF-8", responseData);
                            return response;
                            }
                        else
                            return super.shouldInterceptRequest(view, request);
                        }
                    catch (Exception e)
                        {
                        e.printStackTrace();
                        return super.shouldInterceptRequest(view, request);
                        }
                    }
                else
                    return super.shouldInterceptRequest(view, request);
                }

                @Override public void onPageFinished(WebView view, String url)
                    {
                    }
            });
            // The name must match window.JSInterface used by the script functions in the generated
            // head.
            contentView.addJavascriptInterface(new JSInterface(), "JSInterface");
            float cWidth = book.getSizePages().getWidth();
            float cHeight = book.getSizePages().getHeight();
            // Width-to-height ratio of what must fit: two pages wide in double mode, so a 595x842
            // page gives 0.707 single and 1190/842 = 1.413 double.
            contentRatio = (viewMode == ViewMode.DOUBLEPAGE ? cWidth*2 : cWidth) / cHeight;
            // Example with an 800x600 dp area (ratio 1.333): single mode 0.707 is narrower, so
            // scale = 600/842 = 0.713 and width 424; double mode 1.413 is wider, so scale =
            // 800/1190 = 0.672 and height 566, leaving space above and below.
            if (displayRatio > contentRatio)
                {
                // Anpassen an Bildschirmhöhe (oben und unten wird Platz freibleiben)
                scale = displayHeight / cHeight;
                imageWidth = viewMode == ViewMode.DOUBLEPAGE ? cWidth*2 * scale : cWidth * scale;
                imageHeight = displayHeight;
                }
            else
                {
                // Anpassen an Bildschirmbreite (links und rechts wird Platz freibleiben)
                scale = displayWidth / (viewMode == ViewMode.DOUBLEPAGE ? cWidth*2 : cWidth);
                imageWidth = displayWidth;
                imageHeight = cHeight * scale;
                }
            // The pixel width of one page. It is used as the image width and as the x offset of
            // the right page.
            pageWidth = viewMode == ViewMode.DOUBLEPAGE ? imageWidth / 2 : imageWidth;
            
            // Page HTML: bridge functions in the head, CSS classes for the tap overlay, hotspots,
            // articles, search hits and icons, then a centred container holding the page images,
            // the tap overlay and the hotspot elements.
            StringBuilder s = new StringBuilder();
            s.append("<html>");
            s.append("<head>");
            s.append("<script>");
            // Inline onclick handlers call these wrappers, which forward to the JSInterface
            // methods of the same names on the Java side.
            s.append("function contentClicked() { window.JSInterface.contentClicked(); }\n");
            s.append("function hotspotClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotClicked(pageIndex, hotspotIndex); }\n");
            s.append("function hotspotArticleClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotArticleClicked(pageIndex, hotspotIndex); }\n");
            s.append("</script>");
            // The visibility flags are baked into this CSS, so a flag change only shows after a
            // rebuild; hidden hotspots and articles get opacity 0 but keep their click handlers,
            // and a border is drawn only when the frame colour has non-zero alpha.
            s.append(
            "<style>\n" +
            "        \n" +
            "            .tapoverlay\n" +
            "                {\n" +
            "                margin: 0px;\n" +
            "                padding: 0px;\n" +
            "                position: absolute;\n" +
            "                background: #f00;\n" +
            "                opacity: 0.0;\n" +
            "                }\n" +
            "            .hs\n" +
            "            {\n" +
            "                margin: 0px; \n" +
            "                padding: 0px; \n" +
            "                position: absolute;\n" +
            "                background: " + ImageUtils.toHtmlColor(book.getHotspotBackgroundColor()) + ";\n" +
            "                opacity: " + (hotspotsVisible == null || hotspotsVisible ? decimalFormat.format(new Float(android.graphics.Color.alpha(book.getHotspotBackgroundColor()))/255) : "0") + ";\n" +
            "                overflow: hidden;\n" +
            "                border-width: " + (Color.alpha(book.getHotspotFrameColor())==0 ? "0" : "2" ) + "px; border-color: " + ImageUtils.toHtmlColor(book.getHotspotFrameColor()) + "; border-style: dashed;\n" +
            "            }\n" +
            "            .hsarticle\n" +
            "            {\n" +
            "                margin: 0px; \n" +
            "                padding: 0px; \n" +
            "                position: absolute;\n" +
            "                background: " + ImageUtils.toHtmlColor(book.getHotspotBackgroundColor()) + ";\n" +
            "                opacity: " + (articlesVisible == null || articlesVisible ? decimalFormat.format(new Float(android.graphics.Color.alpha(book.getHotspotBackgroundColor()))/255) : "0") + ";\n" +
            "                overflow: hidden;\n" +
            "                border-width: " + (Color.alpha(book.getHotspotFrameColor())==0 ? "0" : "2" ) + "px; border-color: " + ImageUtils.toHtmlColor(book.getHotspotFrameColor()) + "; border-style: dashed;\n" +
            "            }\n" +
            "            .hssearch\n" +
            "            {\n" +
            "                margin: 0px; \n" +
            "                padding: 0px; \n" +
            "                position: absolute;\n" +
            "                background: red;\n" +
            "                opacity: 0.3;\n" +
            "            }\n" +
            "            .hsicon\n" +
            "            {\n" +
            "                margin: 0px; \n" +
            "                padding: 0px; \n" +
            "                position: absolute;\n" +
            "                opacity: " + (hotspotsVisible == null || hotspotsVisible ? "1" : "0") + ";\n"  +
            "            }\n" +
            "            .hsiconarticle\n" +
            "            {\n" +
            "                margin: 0px; \n" +
            "                padding: 0px; \n" +
            "                position: absolute;\n" +
            "                opacity: " + (articlesVisible == null || articlesVisible ? "1" : "0") + ";\n"  +
            "            }\n" +
            "            .container\n" +
            "            {\n" +
            "               background-color: #fff;\n" +
            "                margin:" + Math.round((displayHeight-imageHeight)/2) + " auto; \n" +
            "                position: relative; \n" +
            "                width: " + Math.round(imageWidth) + "px;\n" +
            "                height: " + Math.round(imageHeight) + "px;\n" +
            "            }\n" +
            "    \n" +
            "        </style>");
            s.append("</head>");
            s.append("<body style=\"margin: 0px; padding: 0px; background: #fff;\">\n");
            s.append("<div class=\"container\">\n");
            // Page images are absolutely positioned within this block: left at x 0, right at x
            // pageWidth, both pageWidth by imageHeight.
            s.append("<div id=\"pagediv\" style=\"background:#FFF;\" " + "width=\"" + Math.round(imageWidth) + "\" height=\"" + Math.round(imageHeight) + "\"  >");
            // leftUrl is null for the first spread in double mode, so page 1 is drawn only in the
            // right half.
            if (leftUrl != null)
                s.append("<img style=\"position:absolute; top:0px; left:0px;\" src=\"" + leftUrl + "\" width=\"" + Math.round(pageWidth) + "\" height=\"" + Math.round(imageHeight) + "\" />\n");
            if (rightUrl != null)
                s.append("<img style=\"position:absolute; top:0px; left:" + Math.round(pageWidth) + "px;\" src=\"" + rightUrl + "\" width=\"" + Math.round(pageWidth) + "\" height=\"" + Math.round(imageHeight) + "\" />\n");
            s.append("</div>");
                            
            /* Overlay (transparent) darüber, damit Klicks erkannt werden */
            s.append("<div class=\"tapoverlay\" style=\"left: 0px; top: 0px; width: " + Math.round(imageWidth) + "px; height: " + Math.round(imageHeight) + "px; overflow: hidden;\" onclick=\"javascript:contentClicked();\">\n" +
                     "    </div>");
            // Page XML must be parsed before the hotspot lists are read, otherwise pages of a
            // split book would render without hotspots.
            ensurePageLoaded(position);
            s.append(buildHotspotsHtml(leftPage, scale, 0));
            // The right page's hotspots are shifted by the rounded page width so their page
            // coordinates land in the right half.
            s.append(buildHotspotsHtml(rightPage, scale, Math.round(pageWidth)));
            s.append("</div>");
            s.append("</body>");
            s.append("</html>");
            String dataToRender = s.toString();
            
            contentView.loadDataWithBaseURL(null, dataToRender, "text/html", "UTF-8", "");

            // Added at index 0 and returned as the item object; isViewFromObject relies on item
            // and view being the same WebView.
            container.addView(contentView,0);
            return contentView;
            }
        
        /**
         * Hotspots and articles are numbered separately from 0 because the bridge callbacks index
         * into getHotspots() and getHotspotsArticles() of the same page; search highlights keep
         * their own index and get no click handler.
         */
        private String buildHotspotsHtml (BookPage page, float scale, int offset)
            {
            StringBuilder s = new StringBuilder();
            if (page != null)
                {
                // Hotspots hinzufügen
                int index = 0;
                for (Hotspot hotspot : page.getHotspots())
                    {
                    s.append(buildHotspotHtml(hotspot, page, scale, offset, index));
                    index++;
                    }
                // Artikel hinzufügen
                index = 0;
                for (HotspotArticle hotspot : page.getHotspotsArticles())
                    {
                    s.append(buildHotspotHtml(hotspot, page, scale, offset, index));
                    index++;
                    }
                // Such-Highlights hinzufügen
                for (HotspotSearchHighlight hotspot : page.getHotspotsSearchHighlights())
                    s.append(buildHotspotHtml(hotspot, page, scale, offset, hotspot.getIndex()));                
                }
            return s.toString();
            }

        /**
         * Positions arrive in book page units and are scaled to CSS pixels; width and height are
         * clipped to the page edge, so with page width 595 a hotspot at x 550 with width 100 is
         * drawn 45 units wide. Icon positions are not clipped.
         */
        private String buildHotspotHtml (Hotspot hotspot, BookPage page, float scale, int offset, int hotspotIndex)
            {
            StringBuilder s = new StringBuilder();
            int tx = (int) Math.min(book.getSizePages().getWidth()-hotspot.getPosition().getX(), hotspot.getPosition().getWidth());
            int ty = (int) Math.min(book.getSizePages().getHeight()-hotspot.getPosition().getY(), hotspot.getPosition().getHeight());
            int x = Math.round(hotspot.getPosition().getX() * scale) + offset;
            int y = Math.round(hotspot.getPosition().getY() * scale);
            int w = Math.round(tx * scale);
            int h = Math.round(ty * scale);
            // The search-highlight test comes first; everything that is neither a highlight nor an
            // article uses the general hs class.
            String clazz =
                    hotspot instanceof HotspotSearchHighlight ? "hssearch" :
                    hotspot instanceof HotspotArticle ? "hsarticle" : "hs";
            String js =
                    hotspot instanceof HotspotArticle ? "hotspotArticleClicked" : "hotspotClicked";
            // The handler passes the zero-based page index and the per-list index that
            // hotspotClicked and hotspotArticleClicked look up again on the Java side.
            String onclick = hotspot instanceof HotspotSearchHighlight ? "" :
                    "onclick=\"javascript:" + js + "(" + page.getPageIndex() + "," + hotspotIndex + ");";
            s.append("<div class=\"" + clazz + "\" style=\"left:" + x + "px; top:" + y + "px; width:" + w + "px; height:" + h + "px;\" " + onclick + "\"></div>");
            if (hotspot.getIconPosition() != null)
                {
                x = Math.round(hotspot.getIconPosition().getX() * scale) + offset;
                y = Math.round(hotspot.getIconPosition().getY() * scale);
                w = Math.round(hotspot.getIconPosition().getWidth() * scale);
                h = Math.round(hotspot.getIconPosition().getHeight() * scale);
                int iconIndex = hotspot.getIcon();
                clazz = hotspot instanceof HotspotArticle ? "hsiconarticle" : "hsicon";
                // Synthetic URL under the book folder; the hotspoticon segment routes it to the
                // cached drawn icon in shouldInterceptRequest.
                String src = "file://" + bookDirectory + java.io.File.separator + "hotspoticon" + java.io.File.separator + iconIndex + ".png";
                s.append("<img class=\"" + clazz + "\" src=\"" + src + "\" style=\"left:" + x + "px; top:" + y + "px; width:" + w + "px; height:" + h + "px;\" " + onclick + "\">");
                }
            return s.toString();
            }

        @Override public boolean isViewFromObject(View view, Object object)
            {
            return view == object;
            }

        /**
         * Removing the view drops the page entirely; scrolling back builds a new WebView and new
         * HTML.
         */
        @Override public void destroyItem(ViewGroup container, int position, Object object)
            {
            container.removeView((WebView)object);
            }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every live page,
         * which is how visibility and search-highlight changes reach the baked HTML.
         */
        @Override public int getItemPosition(Object object)
            {
            // Seiten werden bei jeder Änderung neu erzeugt
            return POSITION_NONE;
            }
        
        // Diese Methoden sind erforderlich, obwohl nicht benötigt
        @Override public void startUpdate(ViewGroup container) { }
        @Override public void restoreState(Parcelable state, ClassLoader loader) { }
        @Override public Parcelable saveState() { return null; }
        @Override public void finishUpdate(ViewGroup container) { }
        }
    
    /**
     * Highlights are rebuilt first so the target page is drawn with the current hits when showPage
     * moves the pager.
     */
    @Override public void onResultSelected(SearchFragment.SearchResult result)
        {
        ((ReaderContainerActivity)getActivity()).hideMenu();
        updateSearchHighlights();
        showPage(result.getPage());
        }
    
    /**
     * Only the flag is stored here; the rebuilt pages read it when generating their CSS.
     */
    @Override public void onArticlesVisibilityChanged(boolean visible)
        {
        articlesVisible = visible;
        // Seiten neu rendern
        pageAdapter.notifyDataSetChanged();
        }

    @Override public void onHotspotsVisibilityChanged(boolean visible)
        {
        hotspotsVisible = visible;
        // Seiten neu rendern
        pageAdapter.notifyDataSetChanged();
        }

    // Chapter => Seite
    private Integer findPageForChapterTitle(String chapterTitle)
        {
        // Scans every chapter of every section of every volume and keeps the last one whose title
        // matches; the chapter target is parsed as the page number, so a non-numeric target throws
        // NumberFormatException. Returns null when nothing matches.
        Integer pageNumber = null;
        for (BookVolume volume : book.getVolumes())
            {
            for (BookSection section : volume.getSections())
                {              
                for (Pair<BookChapter, Integer> chapterPair : section.chapterList(true))
                    {
                    BookChapter chapter = chapterPair.first;
                    if (chapter.getTitle().equals(chapterTitle))
                        pageNumber = Integer.parseInt(chapter.getTarget());
                    }
                }
            }
        return pageNumber;
        }
    
    // Artikel => Seite (Epub-Position)
    private Integer findPageForEpubLocation(String epubLocation)
        {
        // An exact EPUB location wins at once; otherwise the first article whose location starts
        // with the given text is kept. With "ch3#a" on page 5 and "ch3" on page 9, searching "ch3"
        // returns 9, and searching "ch" returns 5. Results are one-based page numbers.
        Integer pageNumber = null;
        for (BookPage page : book.getPages())
            {
            for (HotspotArticle article : page.getHotspotsArticles())
                {
                if ((article.getEpubLocation() != null && article.getEpubLocation().equals(epubLocation)))
                    return page.getPageIndex()+1;
                if (pageNumber == null && article.getEpubLocation() != null && article.getEpubLocation().startsWith(epubLocation))
                    pageNumber = page.getPageIndex()+1;
                }
            }
        return pageNumber;
        }
    
    /**
     * Replaces the live result and pushes the bookmarked page numbers to the thumbnails panel when
     * it exists.
     */
    private void setBookmarkResults(RealmResults<Bookmark> bookmarkResults)
        {
        this.bookmarkResults = bookmarkResults;
        if (this.thumbnailsFragment != null)
            this.thumbnailsFragment.setBookmarkedPages(getBookmarkedPages());
        }

    /**
     * Creates each panel fragment at most once, registers this fragment as its selection listener
     * and reuses it afterwards; the entry is recognised by its localized title, and an unmatched
     * title yields null.
     */
    @Override public Fragment getFragment(int position)
        {
        SubmenuItem submenuItem = submenuItems.get(position);
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_toc_title)))
            {
            if (this.chaptersFragment == null)
                {
                this.chaptersFragment = ChaptersFragment.newInstance(this.bookId,this.book.getPageNumbersPrint());
                this.chaptersFragment.setSelectionListener(this);
                }
            return this.chaptersFragment;
            }
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_thumbnails)))
            {
            if (this.thumbnailsFragment == null)
                {
                // Bookmark types at or above the PDF value count as page bookmarks; the same
                // filter is used in showPage and toggleBookmarkForPage.
                bookmarkResults = this.book.getBookmarks().where().greaterThanOrEqualTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).findAll();
                this.thumbnailsFragment = ThumbnailsFragment.newInstance(this.bookId,this.book.getPages().size(),this.book.getPageNumbersPrint(),getBookmarkedPages());
                this.thumbnailsFragment.setSelectionListener(this);
                // Bookmark adds and deletes from toggleBookmarkForPage fire this listener, which
                // refreshes the thumbnail markers.
                bookmarkResults.addChangeListener(new RealmChangeListener<RealmResults<Bookmark>>()
                    {
                    @Override public void onChange(RealmResults<Bookmark> sender)
                        {
                        setBookmarkResults(sender);
                        }
                    });
                }
            // Runs on every request of the thumbnails panel, not only on creation, so a reused
            // panel gets the current list.
            setBookmarkResults(bookmarkResults);
            return this.thumbnailsFragment;
            }
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_search)))
            {
            if (this.searchFragment == null)
                {
                this.searchFragment = SearchFragment.newInstance(this.bookId,this.book.getSizePages().getWidth(),this.book.getSizePages().getHeight(),this.book.getPages().size());
                this.searchFragment.setSelectionListener(this);
                }
            return this.searchFragment;
            }
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_share)))
            {
            if (this.sharingFragment == null)
                {
                this.sharingFragment = SharingFragment.newInstance(this.book.isPrintingEnabled(),this.book.isDownloadsEnabled(),this.book.isSharingEnabled());
                this.sharingFragment.setSelectionListener(this);
                }
            return this.sharingFragment;
            }
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_hotspots)))
            {
            if (this.hotspotsFragment == null)
                {
                this.hotspotsFragment = EnrichmentsFragment.newInstance(EnrichmentsMode.HOTSPOTS,this.book.getPageNumbersPrint(),this.hotspotsVisible);
                this.hotspotsFragment.setSelectionListener(this);
                }
            return this.hotspotsFragment;
            }
        if (submenuItem.getTitle().equals(getResources().getString(R.string.lvb_reader_button_articles)))
            {
            if (this.articlesFragment == null)
                {
                this.articlesFragment = EnrichmentsFragment.newInstance(EnrichmentsMode.ARTICLES,this.book.getPageNumbersPrint(),this.articlesVisible);
                this.articlesFragment.setSelectionListener(this);
                }
            return articlesFragment;
            }
        return null;
        }
    
    /**
     * One-based page numbers map to thumbs/<n>.jpg under the book folder.
     */
    public String getThumbnailPath(long page)
        {
        return this.bookDirectory + "/thumbs/" + page + ".jpg";
        }

    /**
     * Built once and cached: chapters, thumbnails, search and hotspots are always listed, articles
     * only when the activity offers the EPUB mode, and sharing only when printing or downloads are
     * enabled.
     */
    @Override public List<ReaderContainerActivity.SubmenuItem> getSubmenuItems() {
        if (this.submenuItems == null)
            {
            this.submenuItems = new ArrayList<SubmenuItem>();
            SubmenuItem submenuItem;
            submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_toc_title),R.drawable.icon_button_chapters,false);
            this.submenuItems.add(submenuItem);    
            submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_thumbnails),R.drawable.icon_button_thumbs,false);
            this.submenuItems.add(submenuItem);  
            submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_search),R.drawable.icon_button_search,false);
            this.submenuItems.add(submenuItem);    
            submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_hotspots),R.drawable.icon_button_hotspots,false);
            this.submenuItems.add(submenuItem);
            if (((ReaderContainerActivity)getActivity()).availableReaderModes.contains(ReaderContainerActivity.ReaderMode.EPUB))
                {
                submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_articles),R.drawable.icon_button_articles,false);
                this.submenuItems.add(submenuItem);
                }
            if (this.book.isPrintingEnabled() || this.book.isDownloadsEnabled())
                {
                submenuItem = new SubmenuItem(getResources().getString(R.string.lvb_reader_button_share),R.drawable.icon_button_sharing,false);
                this.submenuItems.add(submenuItem);
                }
            }
        return this.submenuItems;
        }

    /**
     * Collects the left page's hotspots first, then the right page's, after making sure both
     * pages' XML has been parsed.
     */
    private List<Hotspot> getHotspotsForPosition (int position)
        {
        List<Hotspot> hotspots = new ArrayList<>();
        ensurePageLoaded(position);
        BookPage page = getPage(position);
        if (page != null)
            hotspots.addAll(page.getHotspots());
        BookPage rightPage = getRightPage(position);
        if (rightPage != null)
            hotspots.addAll(rightPage.getHotspots());
        return hotspots;
        }

    private List<HotspotArticle> getArticlesForPosition (int position)
        {
        List<HotspotArticle> hotspots = new ArrayList<>();
        ensurePageLoaded(position);
        BookPage page = getPage(position);
        if (page != null)
            hotspots.addAll(page.getHotspotsArticles());
        BookPage rightPage = getRightPage(position);
        if (rightPage != null)
            hotspots.addAll(rightPage.getHotspotsArticles());
        return hotspots;
        }
    
    /**
     * Only books with page splitting keep their hotspots in separate per-page files; those pages
     * are parsed when first shown or asked for, and a page whose content is already initialized is
     * skipped.
     */
    private void ensurePageLoaded (int position)
        {
        if (!book.isPageSplittingEnabled())
            return;
        BookPage page = getPage(position);
        if (page != null && !page.isContentInitialized())
            parsePageHotspots(page.getPageIndex());
        BookPage rightPage = getRightPage(position);
        if (rightPage != null && !rightPage.isContentInitialized())
            parsePageHotspots(rightPage.getPageIndex());
        }
    
    /**
     * Reads xml/page_<n>.xml with n one-based; a missing file is skipped without a message, and
     * only an open failure is logged.
     */
    private void parsePageHotspots (int pageIndex)
        {
        String xmlFilename = bookDirectory + java.io.File.separator + "xml" + java.io.File.separator + "page_" + Integer.toString(pageIndex + 1) + ".xml";
        java.io.File xmlFile = new java.io.File(xmlFilename);
        if (xmlFile.exists())
            {
            InputStream pageInputStream;
            try
                {
                pageInputStream = new FileInputStream(xmlFile);
                BookXmlParser xmlParser = new BookXmlParser(book, pageInputStream, application.configuration.getHotspots());
                xmlParser.parsePage(pageIndex);
                org.apache.commons.io.IOUtils.closeQuietly(pageInputStream);
                }
            catch (FileNotFoundException ex)
                {
                Log.e("READER_APP","could not parse hotspots for page: " + Integer.toString(pageIndex+1));
                }
            }
        }
    
    /**
     * Double mode: page 1 gives position 0, pages 2 and 3 give 1, pages 4 and 5 give 2. Single
     * mode: page n gives position n-1.
     */
    private int toPagerPosition(int pdfPageNumber)
        {
        int pagerPosition;
        if (viewMode == ViewMode.DOUBLEPAGE)
            {
            pagerPosition = pdfPageNumber % 2 == 0 ? pdfPageNumber / 2 : (pdfPageNumber-1) / 2;
            }
        else
            pagerPosition = pdfPageNumber - 1;
        return pagerPosition;
        }

    /**
     * Hotspots of whatever the pager shows for currentPage, both pages in double mode.
     */
    @Override
    public List<Hotspot> getHotspots()
        {
        return getHotspotsForPosition(toPagerPosition(this.currentPage));
        }

    @Override
    public List<HotspotArticle> getArticles() {
       return getArticlesForPosition(toPagerPosition(this.currentPage));
    }

    /**
     * Page number and both visibility flags are written so onActivityCreated can restore them and
     * skip the start-hint logic.
     */
    @Override public void onSaveInstanceState(Bundle outState)
        {
        outState.putString(BOOK_ID, this.bookId);
        outState.putInt(CURRENT_PAGE_NUMBER, currentPage);
        outState.putBoolean(HOTSPOTS_VISIBLE, hotspotsVisible);
        outState.putBoolean(ARTICLES_VISIBLE, articlesVisible);
        super.onSaveInstanceState(outState);
        }

    /**
     * Parses book.xml inside a Realm transaction because the parser writes into the managed book;
     * a missing file is only printed and the pager is set up anyway.
     */
    private void initializePager()
        {
        final String bookXmlPath = this.bookDirectory + java.io.File.separator + "xml" + java.io.File.separator + "book.xml";
        realm.executeTransaction(new Realm.Transaction()
            {
            @Override public void execute(Realm r)
                {
                try
                    {
                    InputStream inputStream;
                    inputStream = new FileInputStream(bookXmlPath);
                    BookXmlParser bookXmlParser = new BookXmlParser(book, inputStream, application.configuration.getHotspots());
                    bookXmlParser.parseBook(r);
                    org.apache.commons.io.IOUtils.closeQuietly(inputStream);
                    }
                catch (FileNotFoundException e)
                    {
                    e.printStackTrace();
                    }
                }
            });
    
        // Jetzt finales ViewMode ermitteln
        this.viewMode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ViewMode.DOUBLEPAGE : ViewMode.SINGLEPAGE;
        // Aktuelle Position ermitteln; it also sets the overlay flags the first pages render with
        if (!initialPositionSet)
            restoreInitialPosition();
        // Created only after viewMode and currentPage are set, because getCount and the first page
        // HTML depend on both.
        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        // When a swipe is settling the pager's item is already the target, so showCurrentPagerPage
        // turns it into a page number and runs showPage.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }
            @Override public void onPageScrollStateChanged(int state)
                {
                if (state == ViewPager.SCROLL_STATE_SETTLING)
                    showCurrentPagerPage();
                }
            @Override public void onPageSelected(int position)
                {
                }
            });
        // Moves the pager to the start page and runs the shared page bookkeeping for it.
        showPage(currentPage);
        }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Inflated without a parent; the view fields are filled in onViewCreated.
        return inflater.inflate(R.layout.reader, null);
        }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);
        this.readerLayout = (ViewGroup)view.findViewById(R.id.layout_reader);
        this.pager = (ViewPager)view.findViewById(R.id.readerpager);
        }

    /**
     * Owns its Realm instance and the Pdfium core for the fragment's lifetime; the handler is
     * created here on the main thread.
     */
    @Override public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        application = (SeltatecAndroidApplication)getActivity().getApplication();
        realm = Realm.getDefaultInstance();      
        pdfiumCore = new PdfiumCore(getActivity());
        handler = new Handler();
        }

    /**
     * Change listeners are removed before the Realm is closed, since the live results belong to
     * that instance.
     */
    @Override
    public void onDestroy()
        {
        super.onDestroy();
        if (bookmarkResults != null)
            bookmarkResults.removeAllChangeListeners();
        realm.close();
        }

    /**
     * Saved state wins over the arguments and sets initialPositionSet, so restoreInitialPosition
     * is skipped and the saved page and flags are kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
        {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            {
            this.bookId = savedInstanceState.getString(BOOK_ID);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_NUMBER);
            this.hotspotsVisible = savedInstanceState.getBoolean(HOTSPOTS_VISIBLE);
            this.articlesVisible = savedInstanceState.getBoolean(ARTICLES_VISIBLE);
            initialPositionSet = true;      // aus gespeicherter Instanz
            }
        else
            this.bookId = getArguments().getString(BOOK_ID);
        this.bookDirectory = application.booksPath + java.io.File.separator + this.bookId;
        // The book is marked as last read in PDF mode inside a transaction, as Realm requires for
        // writes.
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        realm.executeTransaction(new Realm.Transaction()
            {
            @Override public void execute(Realm realm)
                {
                book.setLastReaderMode(ReaderContainerActivity.ReaderMode.PDF.name());
                }
            });

        // Posted so initializePager runs after readerLayout has been laid out; the page geometry
        // reads its width and height.
        readerLayout.post(new Runnable()
            {
            @Override public void run()
                {
                initializePager();
                }
            });
        }
        
    /**
     * Start page priority: a positive numeric target is taken as a page number, any other
     * non-empty target as an EPUB location, then the chapter title, then the stored last position.
     * "12" starts on page 12; "0" fails the positive test and is tried as an EPUB location.
     */
    private void restoreInitialPosition()
        {
        int startPosition;
        // Both flags default to the book's single hotspot setting, so articles start visible
        // exactly when hotspots do.
        if (hotspotsVisible == null)
            hotspotsVisible = book.isHotspotsInitiallyVisible();
        if (articlesVisible == null)
            articlesVisible = book.isHotspotsInitiallyVisible();
        String initialTarget = getArguments().getString(INITIAL_TARGET);
        String initialChapter = getArguments().getString(INITIAL_CHAPTER);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(initialTarget) && org.apache.commons.lang3.StringUtils.isNumeric(initialTarget) && Integer.parseInt(initialTarget) > 0)
            startPosition = Integer.parseInt(initialTarget);
        else if (org.apache.commons.lang3.StringUtils.isNotEmpty(initialTarget) && findPageForEpubLocation(initialTarget) != null)
            startPosition = findPageForEpubLocation(initialTarget);
        else if (org.apache.commons.lang3.StringUtils.isNotBlank(initialChapter) && findPageForChapterTitle(initialChapter) != null)
            startPosition = findPageForChapterTitle(initialChapter);
        else
            startPosition = book.getLastPositionPdf();
        currentPage = startPosition;
        initialPositionSet = true;
        }

    /**
     * Single mode: position p is page p+1. Double mode: position p is page 2p, the left page of
     * its spread, with position 0 raised to page 1; position 2 gives page 4.
     */
    private void showCurrentPagerPage()
        {
        int position = pager.getCurrentItem();
        if (viewMode == ViewMode.SINGLEPAGE)
            showPage(position + 1);
        else
            showPage(Math.max(1, position * 2));
        }
    
    /**
     * Runs on every showPage, so reopening the book without a start hint resumes here through
     * getLastPositionPdf.
     */
    private void saveLastPosition ()
        {
        realm.executeTransaction(new Realm.Transaction()
            {
            @Override public void execute(Realm realm)
                {
                book.setLastPositionPdf(currentPage);
                }
            });
        }

    // Nummern für alle auf dem Bildschirm sichtbaren Seiten bestimmen
    private int[] getVisiblePageNumbers()
        {
        List<Integer> pageNumbers = new ArrayList<>();
        int position = pager.getCurrentItem();
        BookPage page = getPage(position);
        if (page != null)
            pageNumbers.add(page.getPageIndex() + 1);
        page = getRightPage(position);
        if (page != null)
            pageNumbers.add(page.getPageIndex() + 1);
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(pageNumbers.toArray(new Integer[0]));
        }

    /**
     * Exposed to the page script; these methods run on a WebView thread, so each one only posts to
     * the main-thread handler, where the activity and the Realm objects are used.
     */
    public class JSInterface
        {
        @JavascriptInterface
        public void contentClicked ()
            {
            handler.post(new Runnable()
                {
                @Override public void run()
                    {
                    ((ReaderContainerActivity)getActivity()).toggleHeaderFooter();
                    }
                });
            }
        
        @JavascriptInterface
        public void hotspotClicked (final int pageIndex, final int hotspotIndex)
            {
            handler.post(new Runnable()
                {
                @Override public void run()
                    {
                    // pageIndex is zero-based and hotspotIndex follows the counting in
                    // buildHotspotsHtml, so the lookup returns the same hotspot the HTML was built
                    // from.
                    Hotspot hotspot = book.getPages().get(pageIndex).getHotspots().get(hotspotIndex);
                    handleHotspotClick(hotspot);
                    }
                });
            }

        @JavascriptInterface
        public void hotspotArticleClicked (final int pageIndex, final int hotspotIndex)
            {
            handler.post(new Runnable()
                {
                @Override public void run()
                    {
                    // Articles use their own list and numbering, matching the separate article
                    // counter used when the HTML is built.
                    HotspotArticle article = book.getPages().get(pageIndex).getHotspotsArticles().get(hotspotIndex);
                    openArticle(article);
                    }
                });
            }

        }

    /**
     * Öffnet einen Artikel im Epub-Modus.
     */
    private void openArticle (final HotspotArticle hotspot)
        {
        // Articles lead into the EPUB; a book without one stays in PDF mode.
        if (!((ReaderContainerActivity)getActivity()).availableReaderModes.contains(ReaderContainerActivity.ReaderMode.EPUB))
            return;
        // The mode switch is posted again, so it runs as a later main-thread message even when
        // called from a runnable already on that thread.
        handler.post(new Runnable()
            {
            @Override
            public void run()
                {
                ((ReaderContainerActivity)getActivity()).setReaderMode(ReaderContainerActivity.ReaderMode.EPUB, hotspot.getEpubLocation(), null);
                }
            });
        }

    /**
     * The statistics key is bookId_page_index with a one-based index; the selection is stored in
     * the application first because the slideshow activity and the popup dialogs are started
     * without arguments.
     */
    private void handleHotspotClick (Hotspot selectedHotspot)
        {
        String hotspotAction = bookId + "_" + selectedHotspot.getPageNumber() + "_" + (selectedHotspot.getIndex()+1);
        application.selectedBookId = bookId;
        application.selectedHotspot = selectedHotspot;
        // Exact class comparison for the two link types, unlike the instanceof tests used for the
        // other kinds.
        if (selectedHotspot.getClass() == HotspotLinkInternal.class)
            {
            // Interner Link
            int targetPageNumber = ((HotspotLinkInternal)selectedHotspot).getTargetPageNumber();
            String action = "HOTSPOT_LINK_INTERNAL: Zielseite: " + targetPageNumber;
            application.statisticsProvider.trackSelection("Hotspot",hotspotAction,action);
            ((ReaderContainerActivity)getActivity()).hideMenu();
            showPage(targetPageNumber);
            }
        else if (selectedHotspot.getClass() == HotspotLinkExternal.class)
            {
            Intent i = null;
            // Externer oder Datei-Link - im lokalen Speicher?
            String url = ((HotspotLinkExternal)selectedHotspot).getUrl();
            // Tracked as a link when the URL starts with mailto:, http: or https: in any case,
            // otherwise as a file.
            String action = (url.toLowerCase().startsWith("mailto:") || (url.toLowerCase().startsWith("http:")) || (url.toLowerCase().startsWith("https:")) ? "HOTSPOT_LINK_EXTERNAL: " : "HOTSPOT_FILE_EXTERNAL: ") + url;
            application.statisticsProvider.trackSelection("Hotspot",hotspotAction,action);
            // mailto: and http: go to the system handler, https: opens the in-app web view with
            // URL_TO_LOAD, and anything else is treated as a path relative to the book folder and
            // opened through ContentProviderExternalFile's content URI.
            if (url.toLowerCase().startsWith("mailto:"))
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            else if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"))
                {
                // Externer Link
                if (url.toLowerCase().startsWith("https:"))
                    {
                    // Im in-app Browser öffnen
                    i = new Intent(getActivity(), ExternalWebViewActivity.class);
                    i.putExtra("URL_TO_LOAD", url);
                    }
                else
                    {
                    // im regulären Browser öffnen
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                }
            else
                {
                // Datei
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(ContentProviderExternalFile.contentUri + this.bookDirectory + "/" + url));
                }
            startActivity(i);
            }
        else if (selectedHotspot instanceof HotspotSlideshow)
            {
            application.statisticsProvider.trackSelection("Hotspot", hotspotAction, "HOTSPOT_SLIDESHOW: ");
            // Slideshow öffnen
            Intent intent = new Intent(getActivity(), SlideshowActivity.class);
            startActivity(intent);
            }
        else if (selectedHotspot instanceof HotspotVideoPlayer || selectedHotspot instanceof HotspotAudioPlayer)
            {
            // Video- bzw. Audio-Player öffnen
            String action;
            // The device_size resource is "SMALL" for phones; only phones play video in the
            // separate full-screen player.
            boolean isPhone = getResources().getString(R.string.device_size).equals("SMALL");
            if (selectedHotspot instanceof HotspotVideoPlayer)
                action = "HOTSPOT_VIDEO: " + ((HotspotVideoPlayer)selectedHotspot).getFileMP4().getUrl();
            else
                action = "HOTSPOT_AUDIO: " + ((HotspotAudioPlayer)selectedHotspot).getFile().getUrl();
            application.statisticsProvider.trackSelection("Hotspot",hotspotAction,action);
            // Audio, and video on larger devices, use the popup dialog. On phones an ONLINE file
            // is played from its local path, any other from booksPath/bookId/url.
            if (isPhone && selectedHotspot instanceof HotspotVideoPlayer)
                {
                // Externer Videoplayer zum "Full Screen Playback" auf dem Handy
                String mediaFilePath = "";
                Uri uri;
                HotspotVideoPlayer hotspotVideoPlayer = (HotspotVideoPlayer)selectedHotspot;
                if (hotspotVideoPlayer.getFileMP4().getLocation() == File.Location.ONLINE)
                    {
                    mediaFilePath = hotspotVideoPlayer.getFileMP4().getLocalPath();
                    uri = Uri.parse(mediaFilePath);
                    }
                else
                    {
                    java.io.File f = new java.io.File(this.application.booksPath + "/" + bookId + "/" + hotspotVideoPlayer.getFileMP4().getUrl());
                    uri = Uri.fromFile(f);
                    }
                VideoPlayerActivity.start(getActivity(), uri.toString());
                }
            else
                HotspotVideoPlayerDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "popUpDialog");
            }
        else if (selectedHotspot instanceof HotspotInfoPopup)
            {
            String action = "HOTSPOT_INFOPOPUP: " + (((HotspotInfoPopup)selectedHotspot).getTitle());
            application.statisticsProvider.trackSelection("Hotspot",hotspotAction,action);
            HotspotInfoPopupDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "popUpDialog");
            }
        }

    /**
     * For each visible page in order, returns the title of the last chapter in traversal order
     * whose target page is at or before that page: with chapters at 1, 5 and 9 and pages 6 and 7
     * visible, the chapter starting at 5. Null when no chapter starts early enough.
     */
    public String getCurrentChapterTitle()
        {
        List<Pair<BookChapter, Integer>> allChapters = new ArrayList<Pair<BookChapter, Integer>>();
        // Alle Kapitel ermitteln
        for (BookVolume volume : book.getVolumes())
            {
            for (BookSection section : volume.getSections())
                {
                allChapters.addAll(section.chapterList(true));
                }
            }
        // Sichtbare Seiten ermitteln
        for (int i = 0; i < getVisiblePageNumbers().length; i++)
            {
            int pageNo = getVisiblePageNumbers()[i];
            List<Pair<BookChapter, Integer>> relevantChapters = new ArrayList<Pair<BookChapter, Integer>>();
            // Letztes Kapitel ermitteln
            for (Pair<BookChapter, Integer> chapter : allChapters)
                {
                if (Integer.parseInt(chapter.first.getTarget()) <= pageNo)
                    relevantChapters.add(chapter);
                }
            String lastadded = null;
            for (Pair<BookChapter, Integer> chapter : relevantChapters)
                {
                lastadded = chapter.first.getTitle();
                }
            if (lastadded != null)
                return lastadded;
            }
        return null;
        }

    /**
     * Single mode maps position p to index p. Double mode maps it to the left index 2p-1, so
     * position 0 gives -1 and returns null, and position 1 gives index 1, page 2.
     */
    public BookPage getPage(int position)
        {
        int pageIndex = viewMode == ViewMode.SINGLEPAGE ? position : position*2-1;
        if (pageIndex < 0)
            return null;
        else
            return book.getPages().get(pageIndex);
        }

    public BookPage getRightPage(int position)
        {
        // Right page of a spread. In double mode it is index position*2 while position*2-1 stays
        // below size-1. Position 0 gives index 0, so page 1 stands alone on the right of the first
        // spread. With 6 pages, positions 0..3 give [–,1], [2,3], [4,5], [6,–]; with 5 pages the
        // last spread is [4,5]. Single mode never has a right page.
        Integer rightPageIndex = viewMode == ViewMode.DOUBLEPAGE ? (position * 2 - 1) < book.getPages().size() - 1 ? Integer.valueOf(position * 2) : position * 2 - 1 == -1 && book.getPages().size() == 1 ? 0 : null : null;
        return rightPageIndex != null ? book.getPages().get(rightPageIndex) : null;
        }

    /**
     * Zeigt die angegebene Seite an und speichert die aktuelle Position.
     */
    public void showPage (int pageNumber)
        {
        this.currentPage = Math.min(Math.max(1, pageNumber), book.getPages().size());
        if (pager.getCurrentItem() != toPagerPosition(this.currentPage))
            pager.setCurrentItem(toPagerPosition(this.currentPage),false);
        // Alle Fragments mit geänderten Seitenzahlen informieren
        if (this.hotspotsFragment != null)
            this.hotspotsFragment.updateItems();
        if (this.articlesFragment != null)
            this.articlesFragment.updateItems();
        if (this.sharingFragment != null)
            this.sharingFragment.updateButtons();
        ReaderContainerActivity currentActivity = (ReaderContainerActivity)getActivity();
        String pagesDisplay;
        if (viewMode == ViewMode.SINGLEPAGE)
            pagesDisplay = Integer.toString(this.currentPage);
        else
            {
            // The spread label starts at the even page (or 1): page 5 shows "4-5", page 1 shows
            // "1", and with 6 pages page 6 shows "6" because no page follows.
            int leftPage = Math.max(1, this.currentPage % 2 != 0 ? this.currentPage - 1 : this.currentPage);
            pagesDisplay = Integer.toString(leftPage);
            if (leftPage > 1 && leftPage < book.getPages().size())
               pagesDisplay += "-" + Integer.toString(leftPage + 1);        // Rechte Seite
            }
        // The progress indicator gets a zero-based value and maximum, so page 1 of 40 is 0 of 39.
        currentActivity.showProgress(
                String.format(getResources().getString(R.string.lvb_reader_page_progress), pagesDisplay, book.getPages().size()),
                this.currentPage-1, book.getPages().size()-1);
        // Bookmark-Button entsprechend schalten
        boolean hasBookmark;
        // Single mode fills only the right button. In double mode a full spread fills both, the
        // lone page 1 sits on the right, and the lone last page sits on the left, matching the
        // spread layout of getRightPage.
        if (viewMode == ViewMode.SINGLEPAGE)
            {
            hasBookmark = this.book.getBookmarks().where().greaterThanOrEqualTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target",Integer.toString(this.currentPage)).findFirst() != null;
            currentActivity.setBookmarkStates(null,hasBookmark);
            }
        else
            {
            hasBookmark = false;
            int page = Math.max(1, this.currentPage % 2 != 0 ? this.currentPage-1 : this.currentPage);
            if (this.book.getBookmarks().where().greaterThanOrEqualTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target",Integer.toString(page)).findFirst() != null)
                hasBookmark = true;
            if (page > 1 && page < book.getPages().size()) // linke und rechte Seite
                {
                boolean hasBookmarkR = this.book.getBookmarks().where().greaterThanOrEqualTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target",Integer.toString(page+1)).findFirst() != null; // rechte Seite
                currentActivity.setBookmarkStates(hasBookmark,hasBookmarkR);
                }
            else if (this.currentPage != 1)
                currentActivity.setBookmarkStates(hasBookmark,null);
            else
                currentActivity.setBookmarkStates(null,hasBookmark);
            }
        // Statistik
        application.statisticsProvider.trackSelection("Publikation",bookId,book.getTitle());
        // Leztze Position speichern
        saveLastPosition();
        }
    
    /**
     * The left page of a spread is the even number, or 1 for the first spread: page 5 toggles 4,
     * page 1 toggles 1.
     */
    public boolean toggleLeftPageBookmark()
        {
        return toggleBookmarkForPage(viewMode == ViewMode.SINGLEPAGE ? this.currentPage : Math.max(1, currentPage % 2 != 0 ? currentPage-1 : currentPage));
        }
    
    /**
     * Double mode: the first spread's only page is 1; otherwise the page after the even left page,
     * capped at the last page, so page 4 toggles 5 and with 6 pages page 6 toggles 6.
     */
    public boolean toggleRightPageBookmark()
        {
        if (viewMode == ViewMode.SINGLEPAGE)
            return toggleBookmarkForPage(currentPage);
        else
            {
            int rightPage = Math.max(1, currentPage % 2 != 0 ? currentPage-1 : currentPage);
            if (rightPage != 1)
                rightPage = Math.min(rightPage+1, book.getPages().size());
            return toggleBookmarkForPage(rightPage);
            }
        }
    
    /**
     * Returns the new state: false after deleting an existing bookmark, true after adding one. The
     * target is stored as the page number in text, the form the bookmark queries compare against.
     */
    private boolean toggleBookmarkForPage(int pageNumber)
        {
        final Bookmark bookmark = book.getBookmarks().where().greaterThanOrEqualTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).and().equalTo("target",Integer.toString(pageNumber)).findFirst();
        if (bookmark != null)
            {
            realm.executeTransaction(new Realm.Transaction()
                {
                @Override public void execute(Realm realm)
                    {
                    bookmark.deleteFromRealm();
                    }
                });
            return false;
            }
        else
            {
            // Created outside the transaction and only added to the book's bookmark list inside
            // it; either change fires the bookmarkResults listener that refreshes the thumbnails.
            final Bookmark newBookmark = new Bookmark();
            newBookmark.setBookmarkType(Bookmark.BookmarkType.PDF.getValue());
            newBookmark.setTarget(Integer.toString(pageNumber));
            realm.executeTransaction(new Realm.Transaction()
                {
                @Override public void execute(Realm realm)
                    {
                    book.getBookmarks().add(newBookmark);
                    }
                });
            return true;
            }
        }

    /**
     * Hotspots picked in the hotspots panel take the same path as tapped ones, including
     * statistics and the stored selection.
     */
    @Override public void onHotspotSelected(Hotspot hotspot)
        {
        handleHotspotClick(hotspot);
        }

    @Override public void onArticleSelected(HotspotArticle article)
        {
        openArticle(article);
        }
    
    /**
     * The menu is hidden before jumping so the new page is visible at once.
     */
    @Override public void onThumbnailSelected(int pageNumber)
        {
        ((ReaderContainerActivity)getActivity()).hideMenu();
        showPage(pageNumber);
        }

    /**
     * First article of the current page or spread, left page first, or null when there is none.
     */
    public HotspotArticle getFirstArticle()
        {
        List<HotspotArticle> articles = this.getArticles();
        return articles.size() > 0 ? articles.get(0) : null;
        }

    @Override public void selectPage(int pageNumber)
        {
        ((ReaderContainerActivity)getActivity()).hideMenu();
        showPage(pageNumber);
        }
    
    /**
     * Parses each bookmark target as an int; bookmarkResults must be set, which getFragment does
     * before the thumbnails panel first asks.
     */
    private ArrayList<Integer> getBookmarkedPages()
        {
        ArrayList<Integer> bookmarkedPages = new ArrayList<>();
        for (Bookmark bookmark : bookmarkResults)
            bookmarkedPages.add(Integer.parseInt(bookmark.getTarget()));
        return bookmarkedPages;
        }
    
    @Override public void onTwitterShare()
        {
        // Bisher nicht implementiert
        }
    
    @Override public void onFacebookShare()
        {
        // Bisher nicht implementiert
        }
    
    @Override
    public void onDownloadPage (int pageNumber) {
        openDownloadedPage(pageNumber);
    }

    /**
     * Hands the page's single-page PDF to another app through the content provider URI built from
     * the file path.
     */
    private void openDownloadedPage(int pageNumber) {
        String filename = this.bookDirectory + java.io.File.separator + "downloads" + java.io.File.separator + "seite_" +
                Integer.toString(pageNumber) + ".pdf";
        Uri uri = Uri.parse(ContentProviderExternalFile.contentUri + filename);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onPrintPage (int pageNumber) {
        printPage(pageNumber);
    }

    /**
     * Prints the same downloads/seite_<n>.pdf file used for rendering and downloading.
     */
    private void printPage(int pageNumber) {
        String filename = this.bookDirectory + java.io.File.separator + "downloads" + java.io.File.separator + "seite_" +
                Integer.toString(pageNumber) + ".pdf";
        printFile(filename);
    }

    /**
     * Passes the PDF bytes through unchanged: layout only reports a document with the book title,
     * and write copies the file and reports all pages whatever ranges were asked for.
     */
    private void printFile(final String path) {
        PrintDocumentAdapter pda = new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // The page count is not set and the layout is always reported as changed, so the
                // print framework takes the page count from the written PDF.
                PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(book.getTitle()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                callback.onLayoutFinished(pdi, true);
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = new FileInputStream(path);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // read returns -1 at end of file, which ends the 1 KB copy loop.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    // All pages are reported as written because the whole file was copied,
                    // regardless of the requested ranges.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (FileNotFoundException ee){
                    // Datei nicht vorhanden: der Druckauftrag schlägt fehl
                    callback.onWriteFailed(ee.getMessage());
                } catch (Exception e) {
                    // sonstige Fehler ebenso
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    // Both streams are closed in finally so the file and the destination
                    // descriptor are released on success and on failure.
                    try {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        };

        // The job name joins the app name and the book title.
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        printManager.print(getString(R.string.app_name)+" "+book.getTitle(), pda, null);
    }

    @Override
    public int[] getSelectedPages() {
        // Sharing actions act on the one or two pages currently on screen.
        return getVisiblePageNumbers();
    }

    @Override
    public void onSearchTextChanged() {
        updateSearchHighlights();
    }

    /**
     * Empties the highlight list of every page, so no earlier search leaves hits behind.
     */
    public void clearSearchHighlights() {
        for (BookPage p : book.getPages()) p.getHotspotsSearchHighlights().clear();
    }

    /**
     * Rebuilds all hit markers from the search panel's current results, numbering them in result
     * order, then rebuilds every live page so the hssearch boxes appear or disappear.
     */
    public void updateSearchHighlights() {
        clearSearchHighlights();
        if (searchFragment != null && searchFragment.adapter != null) {
            int i = 0;
            for (final SearchFragment.SearchResult result : searchFragment.adapter.getResults()) {
                try {
                    // Result pages are one-based; a result whose page or bounds cannot be used
                    // throws, is printed and skipped without stopping the other results.
                    final BookPage bookPage = book.getPages().get(result.getPage() - 1);
                    HotspotSearchHighlight searchHotspot = new HotspotSearchHighlight(null, result.getPage(), i);

                    final Position position = new Position(result.getBounds());
                    // The hit box is moved 2 units left and 2 units down from the reported bounds
                    // before the highlight's shape is derived from it.
                    position.setX(position.getX() - 2);
                    position.setY(position.getY() + 2);

                    searchHotspot.setPosition(position);
                    searchHotspot.setShapePointsFromPosition();
                    bookPage.getHotspotsSearchHighlights().add(searchHotspot);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        pageAdapter.notifyDataSetChanged();
    }
    }
