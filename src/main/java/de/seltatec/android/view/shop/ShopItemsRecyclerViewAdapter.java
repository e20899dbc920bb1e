/*
 * Binds each Book from a live Realm collection to a card showing its cover, title and download
 * size, plus an update or pending-download icon in library modes. The fragment passes in the query
 * results, a row limit and display flags. RealmRecyclerViewAdapter is built with autoUpdate true,
 * so the list follows Realm changes. onCreateViewHolder and onBindViewHolder delegate to the typed
 * create and bind methods, and taps reach a ClickListener as an adapter position.
 */
package de.seltatec.android.view.shop;

import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.a.b_2;
import com.c.a.e;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.CoverImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

public class ShopItemsRecyclerViewAdapter extends RealmRecyclerViewAdapter {

    private final Fragment fragment;
    /**
     * -1 shows every row. Any other value caps getItemCount, so limit 4 with 10 books shows 4.
     */
    private final int limit;
    private final float coverAspectRatio;
    private final boolean showInstallationStatus;

    private boolean showCards;

    public ShopItemsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<Book> data, int limit, boolean showCards, float coverAspectRatio, boolean showInstallationStatus) {
        super(data,true);
        this.fragment = fragment;
        this.limit = limit;
        this.showCards = showCards;
        this.coverAspectRatio = coverAspectRatio;
        this.showInstallationStatus = showInstallationStatus;
    }

    public ShopItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_item, parent, false);

        CoverImageView coverImageView = (CoverImageView)view.findViewById(R.id.imageview_book_cover);
        // The view receives the reciprocal of coverAspectRatio, so 0.75 becomes about 1.33.
        coverImageView.setImageRatio(1.0f / coverAspectRatio);

        return new ShopItemViewHolder(view);
    }

    private ClickListener listener = null;

    public void setClickListener(ClickListener clickListener) {
        this.listener = clickListener;
    }

    /**
     * Each bind first resets statusLayout to GONE, so a recycled holder doesn't keep the icon of
     * its previous book. The status text always holds the formatted download size, even when the
     * layout is hidden.
     */
    public void bindItemViewHolder(final ShopItemViewHolder holder, final int position) {
        final Book book = (Book) getData().get(position);
        holder.book = book;
        holder.titleView.setText(book.getTitle());
        holder.statusTextView.setText(FormatUtils.formatFileSize(book.getDownloadSize()));
        holder.statusLayout.setVisibility(View.GONE);

        try {
            // The two branches exclude each other. An update, which needs DOWNLOADED or a later
            // state plus updateAvailable, is checked before a pending download.
            if( showInstallationStatus
                    && book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue()
                    && book.updateAvailable()
            ) {
                b_2 icon = e.a(fragment.getContext().getAssets(), "icon_update.svg", 0xFF222221, 0xFF000000);
                holder.statusIconView.setImageDrawable(icon.a(fragment.getContext()));
                holder.statusLayout.setVisibility(View.VISIBLE);
            }
            else if (showInstallationStatus && book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue() ) {
                b_2 icon = e.a(fragment.getContext().getAssets(), "icon_download.svg", 0xFF222221, 0xFF000000);
                holder.statusIconView.setImageDrawable(icon.a(fragment.getContext()));
                holder.statusLayout.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        GlideApp.with(fragment.getContext()).load(book.getCoverSmall()).into(holder.coverView);
    }

    @Override
    public int getItemCount() {
        // Without a limit the count is the full size of the Realm data.
        if(limit == -1) {
            return super.getItemCount();
        }
        return Math.min(limit, super.getItemCount());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ShopItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    class ShopItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView coverView;
        public final TextView titleView;
        public final LinearLayout statusLayout;
        public final ImageView statusIconView;
        public final TextView statusTextView;

        public Book book;

        public ShopItemViewHolder(View view) {
            super(view);
            // With cards on, the row fills the parent's width and gets compat padding. The cast
            // requires library_item's root view to be a CardView.
            if(showCards) {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                ((CardView) itemView).setUseCompatPadding(true);
            }
            coverView = (ImageView) view.findViewById(R.id.imageview_book_cover);
            titleView = (TextView) view.findViewById(R.id.textview_book_title);
            statusLayout = (LinearLayout) view.findViewById(R.id.view_status);
            statusIconView = (ImageView) view.findViewById(R.id.imageview_status_icon);
            statusTextView = (TextView) view.findViewById(R.id.textview_status);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while the holder has no adapter position, for example during a
            // pending layout update or after its row was removed.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
