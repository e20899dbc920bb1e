/*
 * Lists a page's hotspots in a ListView. hotspotsChanged stores the full list, and rebuildVisible
 * filters it into visibleHotspots. The filter keeps every non-article hotspot and drops an article
 * unless both its title and its location differ from the last article kept, while visibleIndices
 * records each kept item's index in the full list. getView recycles rows via a ViewHolder and
 * hides the icon and subtitle for articles. For other hotspots it picks a bind method by class,
 * lets a non-blank tooltip label and tooltip text override the bound texts, and finally sets the
 * icon looked up in a static cache keyed by drawable resource id.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotProductDetail;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnrichmentsAdapter extends BaseAdapter {

    // icons by drawable resource id
    private static Map<Integer,IconDrawable> iconCache = new HashMap<Integer, IconDrawable>();
    
    protected class ViewHolder {
        TextView title;
        TextView number;        
        ImageView icon;
    }

    private Activity activity;
    private String[] pageNumbers;
    /**
     * Each adapter builds its own set of these ten drawables; the constructor also puts them into
     * the shared static cache.
     */
    private IconDrawable cartIcon, infoPopupIcon, audioPlayerIcon, externalLinkIcon, internalLinkIcon, mailIcon, slideshowIcon, videoPlayerIcon, fileIcon, articleIcon;

    /**
     * The unfiltered list; positions in the ListView refer to visibleHotspots, and visibleIndices
     * maps them back to indices in this list.
     */
    private List<? extends Hotspot> hotspots;
    private List<Hotspot> visibleHotspots = new ArrayList<>(); // which are visible
    private List<Integer> visibleIndices = new ArrayList<>();  // mapping to original indices

    
    /**
     * When the file's location is OFFLINE the label comes from its URL, otherwise from its local
     * path; either way only shortName's result is shown.
     */
    private String fileLabel(File file) {
        return shortName(file.getLocation() == File.Location.OFFLINE ? file.getUrl() : file.getLocalPath());
    }
    
    /**
     * Keeps the last two dot-separated parts of the final path segment only when that segment has
     * exactly three parts; for example, "a/x.name.pdf" gives "name.pdf". A segment with any other
     * number of parts, or a path without "/", gives "".
     */
    private String shortName(String path) {
        String[] splits = StringUtils.substringAfterLast(path, "/").split("\\.");
        if (splits.length==3) {
            return splits[1] + "." + splits[2];
        }
        return "";
    }

    /**
     * Rebuilds both lists from scratch, so repeated calls never accumulate entries.
     */
    private void rebuildVisible() {
        visibleHotspots.clear();
        visibleIndices.clear();
        String currentArticleTitle = "";
        String currentArticleLocation = "";
        //gehe durch die liste aller Hotspots
        for (int i=0; i<hotspots.size(); i++) {
            Hotspot h = hotspots.get(i);

            //falls Artikel, der nicht dem zuletzt hinzugefuegten entspricht
            if (h instanceof HotspotArticle && (!((HotspotArticle)h).getTitle().equals(currentArticleTitle) && !((HotspotArticle)h).getEpubLocation().equals(currentArticleLocation))) {
                    visibleHotspots.add(h);
                    visibleIndices.add(i);
                    currentArticleTitle = ((HotspotArticle)h).getTitle();
                    currentArticleLocation = ((HotspotArticle)h).getEpubLocation();
            }
            //falls kein artikel add einfach
            else if(!(h instanceof HotspotArticle)) {
                visibleHotspots.add(h);
                visibleIndices.add(i);
            }
        }
    }

    /**
     * pageNumbers is assigned after hotspotsChanged, which needs only the hotspots; page labels
     * are read later, when rows are bound.
     */
    public EnrichmentsAdapter(Activity activity, List<Hotspot> hotspots, String[] pageNumbers) {
        this.activity = activity;
        this.hotspotsChanged(hotspots);
        this.pageNumbers = pageNumbers;

        cartIcon = new IconDrawable(activity, R.drawable.icon_hotspot_cart, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 3);
        infoPopupIcon = new IconDrawable(activity, R.drawable.icon_hotspot_info_popup, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        audioPlayerIcon = new IconDrawable(activity, R.drawable.icon_hotspot_audio_player, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        externalLinkIcon = new IconDrawable(activity, R.drawable.icon_hotspot_link_external, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        internalLinkIcon = new IconDrawable(activity, R.drawable.icon_hotspot_link_internal, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 2);
        mailIcon = new IconDrawable(activity, R.drawable.icon_hotspot_mail, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        slideshowIcon = new IconDrawable(activity, R.drawable.icon_hotspot_slideshow, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 3);
        videoPlayerIcon = new IconDrawable(activity, R.drawable.icon_hotspot_video_player, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        fileIcon = new IconDrawable(activity, R.drawable.icon_hotspot_file, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
        articleIcon = new IconDrawable(activity, R.drawable.icon_hotspot_article, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);

        // The cache is static and shared, so each new adapter replaces these entries with its own
        // drawables. Only these ten ids are ever put in, so getView can resolve an icon only for
        // hotspots whose getIcon returns one of them.
        iconCache.put(R.drawable.icon_hotspot_cart, cartIcon);
        iconCache.put(R.drawable.icon_hotspot_info_popup, infoPopupIcon);
        iconCache.put(R.drawable.icon_hotspot_audio_player, audioPlayerIcon);
        iconCache.put(R.drawable.icon_hotspot_link_external, externalLinkIcon);
        iconCache.put(R.drawable.icon_hotspot_link_internal, internalLinkIcon);
        iconCache.put(R.drawable.icon_hotspot_mail, mailIcon);
        iconCache.put(R.drawable.icon_hotspot_slideshow, slideshowIcon);
        iconCache.put(R.drawable.icon_hotspot_video_player, videoPlayerIcon);
        iconCache.put(R.drawable.icon_hotspot_file, fileIcon);
        iconCache.put(R.drawable.icon_hotspot_article, articleIcon);
        
    }

    private void bindArticle(ViewHolder holder, HotspotArticle hotspot) {
            // Articles never reach the tooltip overrides in getView, so the label-over-title
            // preference is applied here instead.
            if(StringUtils.isNotBlank(hotspot.getTooltipLabel())) {
                holder.title.setText(hotspot.getTooltipLabel());
            } else {
                holder.title.setText(hotspot.getTitle());
            }
    }

    private void bindAudioPlayer(ViewHolder holder, HotspotAudioPlayer hotspot) {
        holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_audio));
        holder.number.setText(fileLabel(hotspot.getFile()));        
    }

    private void bindInfoPopup(ViewHolder holder, HotspotInfoPopup hotspot) {
        holder.title.setText("Detailinformationen");
        holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_detailinfo));
        holder.number.setText(hotspot.getTitle());        
    }

    private void bindLinkExternal(ViewHolder holder, HotspotLinkExternal hotspot) {
        
        // The test ignores case, and the subtitle drops the first seven characters, which is the
        // length of "mailto:". getView later replaces the drawable set in this branch with the one
        // for hotspot.getIcon().
        if(hotspot.getUrl().toLowerCase().startsWith("mailto")) {
            holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_email));   
            holder.number.setText(StringUtils.substring(hotspot.getUrl(), 7));        
            mailIcon.setBounds(0, 0, holder.icon.getWidth(), holder.icon.getHeight());
            holder.icon.setImageDrawable(mailIcon);
        } else if(!hotspot.getUrl().toLowerCase().startsWith("http:") && !hotspot.getUrl().toLowerCase().startsWith("https:")) {
            holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_file, StringUtils.substringAfterLast(hotspot.getUrl(), ".").toUpperCase()));
            holder.number.setText(shortName(hotspot.getUrl()));
            externalLinkIcon.setBounds(0, 0, holder.icon.getWidth(), holder.icon.getHeight());
            holder.icon.setImageDrawable(externalLinkIcon);
        } else {
            holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_link_external));
            holder.number.setText(hotspot.getUrl());
            externalLinkIcon.setBounds(0, 0, holder.icon.getWidth(), holder.icon.getHeight());
            holder.icon.setImageDrawable(externalLinkIcon);
        }
    }

    private void bindLinkInternal(ViewHolder holder, HotspotLinkInternal hotspot) {
        holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_link_internal));
        // The target page is one-based, so the label index is one less, just as in the chapter
        // list.
        holder.number.setText(activity.getString(R.string.lvb_reader_productlist_page, getPageLabel(hotspot.getTargetPageNumber() - 1)));
    }

    private void bindProductDetail(ViewHolder holder, HotspotProductDetail hotspot) {
        holder.title.setText("Info zu Artikelnr.: " + hotspot.getProduct().getArticleNumber());
        holder.number.setText(hotspot.getProduct().getName());
    }

    private void bindSlideshow(ViewHolder holder, HotspotSlideshow hotspot) {
        holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_slideshow));
        // More than one image uses the counted plural text; 0 or 1 image uses the singular text.
        holder.number.setText(hotspot.getImages().size() > 1 ? activity.getResources().getString(R.string.lvb_reader_productlist_pictures, hotspot.getImages().size()) : activity.getResources().getString(R.string.lvb_reader_productlist_picture));        
    }

    private void bindVideoPlayer(ViewHolder holder, HotspotVideoPlayer hotspot) {
        holder.title.setText(activity.getResources().getString(R.string.lvb_reader_productlist_video));
        holder.number.setText(fileLabel(hotspot.getFileMP4()));        
    }

    /**
     * Same lookup as in the chapter list: a null array, or an index at or past the end of the
     * array, gives an empty label.
     */
    private String getPageLabel(int pagePosition) {
        if (pageNumbers != null && pagePosition < pageNumbers.length) {
            return pageNumbers[pagePosition];
        }
        return "";
    }    

    /**
     * The position indexes the filtered list, not the list passed to hotspotsChanged.
     */
    public Hotspot getHotspot(int position) {
        return visibleHotspots.get(position);
    }
    
    /**
     * Swaps in the new list, refilters it, and then notifies observers so the ListView rebinds
     * rows against the new visible list.
     */
    public void hotspotsChanged(List<? extends Hotspot> hotspots) {
        this.hotspots = hotspots;
        rebuildVisible();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleHotspots.size();
    }

    @Override
    public Object getItem(int position) {
        return getHotspot(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the filtered list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.reader_hotspots_list_item, null);
            holder = new ViewHolder();

            holder.icon = (ImageView)convertView.findViewById(R.id.imageview_reader_hotspots_icon);            
            holder.title = (TextView)convertView.findViewById(R.id.textview_reader_hotspots_title);
            holder.number = (TextView)convertView.findViewById(R.id.textview_reader_hotspots_subtitle);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // bind the hotspot shown at this position
        Hotspot hotspot = visibleHotspots.get(position);
        // Articles show the title only; both branches set visibility explicitly because a recycled
        // row may come from the other kind.
        if(hotspot instanceof HotspotArticle) {
            holder.icon.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
            bindArticle(holder, (HotspotArticle) hotspot);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.number.setVisibility(View.VISIBLE);
            if (hotspot instanceof HotspotLinkExternal) {
                bindLinkExternal(holder, (HotspotLinkExternal)hotspot);
            }
            else if(hotspot instanceof HotspotLinkInternal) {
                bindLinkInternal(holder, (HotspotLinkInternal)hotspot);
            }
            else if(hotspot instanceof HotspotProductDetail) {
                bindProductDetail(holder, (HotspotProductDetail)hotspot);
            }
            else if(hotspot instanceof HotspotSlideshow) {
                bindSlideshow(holder, (HotspotSlideshow)hotspot);
            }
            else if(hotspot instanceof HotspotVideoPlayer) {
                bindVideoPlayer(holder, (HotspotVideoPlayer)hotspot);
            }
            else if(hotspot instanceof HotspotAudioPlayer) {
                bindAudioPlayer(holder, (HotspotAudioPlayer)hotspot);
            } else if (hotspot instanceof HotspotInfoPopup) {
                bindInfoPopup(holder, (HotspotInfoPopup)hotspot);
            }
            else { //unsupported                
                holder.title.setText("");
                holder.number.setText("");
                holder.icon.setVisibility(View.INVISIBLE);
            }
            // These overrides run after the bind method, so non-blank tooltips win over the texts
            // that method set.
            if(StringUtils.isNotBlank(hotspot.getTooltipLabel())) {
                holder.title.setText(hotspot.getTooltipLabel());
            }
            if(StringUtils.isNotBlank(hotspot.getTooltipText())) {
                holder.number.setText(hotspot.getTooltipText());
            }

            // The bounds use the ImageView's current size, which is 0 until the view has been laid
            // out.
            IconDrawable icon = iconCache.get(hotspot.getIcon());
            icon.setBounds(0, 0, holder.icon.getWidth(), holder.icon.getHeight());
            holder.icon.setImageDrawable(icon);            
        }
        // fix padding and render text
        convertView.requestLayout();

        // The same row object is returned whether it was freshly inflated or recycled.
        return convertView;
    }
}
