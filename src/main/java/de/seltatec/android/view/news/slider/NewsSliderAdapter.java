/*
 * Shows NewsSliderItem records from a Realm collection as slider cards in a RecyclerView. The
 * Realm base adapter keeps the list in step with the collection, while onCreateViewHolder and
 * onBindViewHolder pass on to createItemViewHolder and bindItemViewHolder, which inflate a card
 * and fill it from the item at that position. Taps on a card reach the optional ClickListener
 * through ViewHolder.onClick, which reads the item from the collection at the moment of the tap.
 */
package de.seltatec.android.view.news.slider;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import org.apache.commons.lang3.StringUtils;

public class NewsSliderAdapter extends RealmRecyclerViewAdapter {

    /**
     * Callback for taps on a whole card; it receives the tapped view, the adapter position and the
     * item read at tap time.
     */
    public interface ClickListener {
        void onItemClick(View v, int position, NewsSliderItem item);
    }

    /**
     * Null until setClickListener is called; while it is null, taps are ignored.
     */
    private ClickListener clickListener = null;

    public NewsSliderAdapter(OrderedRealmCollection<NewsSliderItem> data) {
        // The second argument turns on automatic updates, so the base class passes changes in the
        // Realm collection on to the RecyclerView.
        super(data, true);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding does not search the
     * view tree again; the holder listens for clicks on its whole item view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View layout;
        public TextView category;
        public TextView title;
        public Button button;
        public ImageView image;
        public ImageView imageBackground;

        public ViewHolder(View view) {
            super(view);
            layout = itemView.findViewById(R.id.layout_news_slider_item);
            category = (TextView) itemView.findViewById(R.id.textview_news_slider_item_category);
            title = (TextView) itemView.findViewById(R.id.textview_news_slider_item_title);
            button = (Button) itemView.findViewById(R.id.button_news_slider_item);
            image = (ImageView) itemView.findViewById(R.id.imageview_news_slider_item);
            imageBackground = (ImageView) itemView.findViewById(R.id.imageview_news_slider_item_background);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION){
                // The item is read from the live collection at click time, at the holder's current
                // adapter position; a removed item, not laid out again yet, has none.
                clickListener.onItemClick(v, getAdapterPosition(), (NewsSliderItem) getData().get(getAdapterPosition()));
            }
        }
    }


    /**
     * attachToRoot is false because RecyclerView attaches the view itself; viewType is ignored, so
     * every row uses the same layout.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_slider_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Each check sets the visibility of its views in both branches, because holders are reused and
     * would otherwise keep the state of the item they showed before.
     */
    public void bindItemViewHolder(ViewHolder holder, int position) {

        NewsSliderItem data = (NewsSliderItem) getData().get(position);

        if(StringUtils.isNotBlank(data.getCategory())) {
            holder.category.setVisibility(View.VISIBLE);
            // The category is upper-cased; a null or blank category hides the label entirely.
            holder.category.setText(data.getCategory().toUpperCase());
        }else{
            holder.category.setVisibility(View.GONE);
        }

        holder.title.setText(data.getTitle());

        if(StringUtils.isNotBlank(data.getButtonTitle())){
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(data.getButtonTitle().toUpperCase());
            // With the button not clickable, a tap on it is handled by the card's own click
            // listener.
            holder.button.setClickable(false);
        } else {
            holder.button.setVisibility(View.GONE);
        }

        // The main image wins. The background image is only used when isNotBlank rejects the image URL.
        if(StringUtils.isNotBlank(data.getImageUrl())){
            holder.image.setVisibility(View.VISIBLE);
            holder.imageBackground.setVisibility(View.GONE);
            // A recycled holder may still carry the colours of an item without images.
            holder.layout.setBackgroundColor(holder.itemView.getResources().getColor(R.color.colorPrimary));
            holder.button.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));

            // Glide loads asynchronously into the reused ImageView and replaces any request still
            // pending for that view.
            GlideApp.with(holder.image.getContext()).load(data.getImageUrl()).into(holder.image);
        }else{
            holder.image.setVisibility(View.GONE);

            if(StringUtils.isNotBlank(data.getImageBackgroundUrl())){
                holder.imageBackground.setVisibility(View.VISIBLE);

                GlideApp.with(holder.imageBackground.getContext()).load(data.getImageBackgroundUrl()).into(holder.imageBackground);
                holder.button.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
            }else{
                // No image at all: colour the whole item and use a translucent button
                holder.imageBackground.setVisibility(View.GONE);
                // getColor must hold a colour string that Color.parseColor can read, such as
                // "#RRGGBB"; otherwise parseColor throws IllegalArgumentException.
                holder.layout.setBackgroundColor(Color.parseColor(data.getColor()));
                holder.button.setBackgroundColor(Color.parseColor("#33000000"));
            }



        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        bindItemViewHolder((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

}
