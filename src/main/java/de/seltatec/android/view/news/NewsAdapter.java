/*
 * Adapts a list of news channels to a sectioned RecyclerView. Each NewsChannel is a section with a
 * header, and its articles are the items; footers are turned off. Headers and items share one
 * ViewHolder class whose layout depends on the view type, so each holder only finds the views its
 * layout contains. The first header can also host a horizontal slider of NewsSliderItem records
 * queried from Realm, and clicks on headers, articles and slider items are forwarded to one
 * NewsGridSelectionListener.
 */
package de.seltatec.android.view.news;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.common.recyclerview.LinePagerIndicatorDecoration;
import de.seltatec.android.view.news.slider.NewsSliderAdapter;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewsAdapter extends SectionedRecyclerViewAdapter implements NewsSliderAdapter.ClickListener {

    private int headerLayout;
    private int itemLayout;
    private List<NewsChannel> channels;
    /**
     * Formats as a two-digit day, a dot, the full month name in the default locale, and a
     * four-digit year.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    private Context context;
    private NewsGridSelectionListener selectionListener;
    /**
     * Used only for the slider query in bindChannel; the live results depend on this Realm staying
     * open while the adapter is shown.
     */
    private final Realm realm;
    private boolean showSlider;
    /**
     * Created lazily on the first binding of the first header and then reused by every later
     * binding, including after setChannels.
     */
    private NewsSliderAdapter sliderAdapter;

    public NewsAdapter(Context context, Realm realm, List<NewsChannel> channels, int headerLayout, int itemLayout, boolean showSlider) {

        this.context = context;
        this.realm = realm;
        this.channels = channels;
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
        this.showSlider = showSlider;

        // Footers are switched off here, which is why bindFooter can stay empty.
        shouldShowFooters(false);
    }

    @Override
    public int getSectionCount() {
        return this.channels.size();
    }

    @Override
    public int getItemCount(int groupPosition) {
        // Counts only the articles loaded into the channel; the total the channel reports can be
        // larger, which bindChannel uses to show the "show all" text.
        return channels.get(groupPosition).getNewsArticles().size();
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {

        // Header rows get headerLayout and every other view type gets itemLayout.
        int layout = (viewType == VIEW_TYPE_HEADER) ? headerLayout : itemLayout;

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(layoutView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder holder, int position) {
        bindFooter((ViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SectionedViewHolder holder, int groupPosition, int childPosition, int absolutePosition) {
        bindArticle((ViewHolder) holder, groupPosition, childPosition, absolutePosition);
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder holder, int groupPosition, boolean isExpanded) {
        bindChannel((ViewHolder) holder, groupPosition, isExpanded);
    }

    public void bindFooter(ViewHolder holder, int position) {

    }

    /**
     * Chooses between the YouTube block and the default block by the channel type of the article's
     * own channel, hiding one block and filling the other.
     */
    public void bindArticle(ViewHolder holder, int groupPosition, int childPosition, int absolutePosition) {

        NewsArticle article = this.channels.get(groupPosition).getNewsArticles().get(childPosition);

        if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {
            holder.defaultLayout.setVisibility(View.GONE);
            holder.youtubeLayout.setVisibility(View.VISIBLE);
            holder.youtubeTitle.setText(article.getTitle());
            holder.youtubeDate.setText(dateFormat.format(article.getPublicationDate()));

            // The Glide request uses gridImage's context even in the YouTube branch, so the item
            // layout must contain both blocks.
            GlideApp.with(holder.gridImage.getContext())
                    .load(article.getImageUrlSmall())
                    .into(holder.youtubeImage);
        } else {
            holder.defaultLayout.setVisibility(View.VISIBLE);
            holder.youtubeLayout.setVisibility(View.GONE);
            holder.gridTitle.setText(article.getTitle());
            holder.gridDate.setText(dateFormat.format(article.getPublicationDate()));

            // The platform label shows a fixed "Facebook" label in the Facebook colour, the city
            // for events (or nothing if blank) in black, and an empty string for any other type.
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
                holder.gridPlatform.setText("Facebook");
                holder.gridPlatform.setTextColor(context.getResources().getColor(R.color.colorFacebook));
            } else if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                holder.gridPlatform.setText(StringUtils.isNotBlank(article.getLocationCity()) ? article.getLocationCity() : "");
                holder.gridPlatform.setTextColor(Color.BLACK);
            } else {
                holder.gridPlatform.setText("");
            }

            // With no small image URL the default block hides its image; the YouTube branch above
            // always loads.
            if (StringUtils.isBlank(article.getImageUrlSmall())) {

                holder.gridImage.setVisibility(View.GONE);
            } else {
                holder.gridImage.setVisibility(View.VISIBLE);

                GlideApp.with(holder.gridImage.getContext())
                        .load(article.getImageUrlSmall())
                        .into(holder.gridImage);
            }
        }
    }

    /**
     * Sets the title and the type icon, with the generic news icon for any unknown type. It then
     * shows the slider only in the first section and only if showSlider is set. Finally it decides
     * whether there are more articles than are loaded.
     */
    public void bindChannel(ViewHolder holder, int groupPosition, boolean isExpanded) {

        NewsChannel channel = this.channels.get(groupPosition);

        holder.channelTitle.setText(channel.getTitle());

        if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            holder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_calendar));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {
            holder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_video));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
            holder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_social));
        } else {
            holder.channelIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_news));
        }

        if (groupPosition == 0 && this.showSlider) {
            holder.sliderList.setVisibility(View.VISIBLE);
            if (this.sliderAdapter == null) {

                // Keeps items whose validity window contains the current time (validFrom <= now <=
                // validTo), sorted by ascending position; "now" is taken once, when the query is
                // built.
                RealmResults<NewsSliderItem> items = realm.where(NewsSliderItem.class).greaterThanOrEqualTo("validTo", new Date()).lessThanOrEqualTo("validFrom", new Date()).sort("position", Sort.ASCENDING).findAll();
                this.sliderAdapter = new NewsSliderAdapter(items);
                this.sliderAdapter.setClickListener(this);
            }
            holder.sliderList.setAdapter(this.sliderAdapter);
        } else {
            holder.sliderList.setVisibility(View.GONE);
        }

        // The "show all" text appears only when the channel reports more articles than it holds.
        // For example, 12 reported and 5 loaded shows it, while 5 and 5 hides it; INVISIBLE keeps
        // its space in the layout.
        if (channel.getNumberOfArticles() <= channel.getNewsArticles().size()) {
            holder.showAllText.setVisibility(View.INVISIBLE);
        } else {
            holder.showAllText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Serves both header and item rows. findViewById returns null for ids missing from the
     * inflated layout, so the header fields are null in item holders and the item fields are null
     * in header holders.
     */
    public class ViewHolder extends SectionedViewHolder implements View.OnClickListener {

        public ImageView channelIcon;
        public TextView channelTitle;
        public TextView showAllText;

        RecyclerView sliderList;
        private PagerSnapHelper snapHelper;

        public View defaultLayout;
        public TextView gridTitle;
        public TextView gridDate;
        public TextView gridPlatform;
        public ImageView gridImage;
        public View separator;

        public View youtubeLayout;
        public TextView youtubeTitle;
        public TextView youtubeDate;
        public TextView youtubePlatform;
        public ImageView youtubeImage;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.channelIcon = (ImageView) itemView.findViewById(R.id.imageview_news_grid_category_icon);
            this.channelTitle = (TextView) itemView.findViewById(R.id.news_grid_category_title);
            this.showAllText = (TextView) itemView.findViewById(R.id.textview_news_grid_category_showall);

            this.sliderList = (RecyclerView)itemView.findViewById(R.id.recyclerview_news_slider);
            // Only header layouts that contain the slider get it set up. Decorations are added
            // once per holder here, not on every bind, so recycled holders do not pile them up.
            if (this.sliderList != null) {

                this.sliderList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));

                // The resource flag chooses between page-by-page snapping with a line indicator
                // and free scrolling with a right offset of default_margin_content after each
                // item.
                if (itemView.getResources().getBoolean(R.bool.news_slider_paged)) {

                    this.snapHelper = new PagerSnapHelper();
                    this.snapHelper.attachToRecyclerView(sliderList);
                    this.sliderList.addItemDecoration(new LinePagerIndicatorDecoration());
                } else {

                    ItemRightOffsetDecoration itemDecoration = new ItemRightOffsetDecoration(itemView.getContext(), R.dimen.default_margin_content);
                    this.sliderList.addItemDecoration(itemDecoration);
                }
            }

            this.defaultLayout = itemView.findViewById(R.id.layout_news_grid_default);
            this.gridTitle = (TextView) itemView.findViewById(R.id.textview_news_grid_title);
            this.gridDate = (TextView) itemView.findViewById(R.id.textview_news_grid_date);
            this.gridPlatform = (TextView) itemView.findViewById(R.id.textview_news_grid_platform);
            this.gridImage = (ImageView) itemView.findViewById(R.id.imageview_news_grid_image);
            this.separator = itemView.findViewById(R.id.view_news_grid_separator);

            this.youtubeLayout = itemView.findViewById(R.id.layout_news_grid_youtube);
            this.youtubeTitle = (TextView) itemView.findViewById(R.id.textview_news_grid_title_youtube);
            this.youtubeDate = (TextView) itemView.findViewById(R.id.textview_news_grid_date_youtube);
            this.youtubePlatform = (TextView) itemView.findViewById(R.id.textview_news_grid_platform_youtube);
            this.youtubeImage = (ImageView) itemView.findViewById(R.id.imageview_news_grid_youtube);
        }

        /**
         * Turns the holder's adapter position into a section index and a position within that
         * section, then looks up the channel or article in the current channels list. Clicks are
         * ignored if no listener is set.
         */
        @Override
        public void onClick(View view) {

            ItemCoord position = this.getRelativePosition();

            int group = position.section();
            int child = position.relativePos();

            if (this.isHeader()) {
                // Channel selected
                NewsChannel channel = channels.get(group);
                if (selectionListener != null) {
                    selectionListener.onChannelSelected(channel);
                }
            }
            else {
                // Article selected
                NewsArticle article = channels.get(group).getNewsArticles().get(child);
                if (selectionListener != null) {
                    selectionListener.onArticleSelected(article);
                }
            }
        }
    }

    public void setSelectionListener(NewsGridSelectionListener listener) {

        this.selectionListener = listener;
    }

    /**
     * Forwards only the slider item; the clicked view and index are not passed on.
     */
    @Override
    public void onItemClick(View view, int index, NewsSliderItem item) {

        if (selectionListener != null) {
            selectionListener.onSliderItemSelected(item);
        }
    }

    /**
     * Receives the three kinds of selection; any method may be called on the main thread as a
     * result of a click.
     */
    public interface NewsGridSelectionListener {

        void onChannelSelected(NewsChannel channel);
        void onArticleSelected(NewsArticle newsArticle);
        void onSliderItemSelected(NewsSliderItem newsSliderItem);
    }

    /**
     * Replaces the whole list and rebinds every row; the slider adapter built earlier is kept
     * rather than queried again.
     */
    public void setChannels(List<NewsChannel> channels) {

        this.channels = channels;

        notifyDataSetChanged();
    }
}
