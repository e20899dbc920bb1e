/*
 * RecyclerView adapter that shows one image per URL and passes taps, with the tapped position, to
 * an optional listener. Glide loads each image when its holder is bound.
 */
package de.seltatec.android.view.books;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.seltatec.android.GlideApp;

/**
 * The strip of preview images on the book detail screen; each image is as tall as the strip.
 */
public class BookPreviewAdapter extends RecyclerView.Adapter<BookPreviewAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, int pos);
    }

    private final String[] imageUrls;
    private ClickListener clickListener;

    public BookPreviewAdapter(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // The full strip height with a wrap-content width, together with adjustViewBounds, lets
        // each image take the width its aspect ratio needs at that height.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide clears any earlier request on a reused view when loading into it again, so a
        // recycled holder does not show its old image.
        GlideApp.with(holder.itemView.getContext()).load(imageUrls[position]).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.length;
    }

    /**
     * Non-static so clicks can read the adapter's current listener; setClickListener therefore
     * also works after views are bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter
                // data is changing, and that value is passed on unchanged.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
