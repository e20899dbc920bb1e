/*
 * Shows horizontal category chips for moving through a category tree, placed around a Realm
 * collection of subcategories. The category with id "0" is the root. Under the root, the first
 * chip is the root itself, titled as all categories. Under any other top category, the first chip
 * is a back chip for the parent, the second is the top category, and the collection follows.
 * getCategoryAt does this position mapping, and getItemCount, getItem and binding all rely on it;
 * a tap reports the chip's category id and title.
 */
package de.seltatec.android.view.shop;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.b_2;
import com.c.a.e;

import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmModel;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

public class ShopChipsRecyclerViewAdapter extends RealmRecyclerViewAdapter {

    public interface ClickListener {
        void onChipClicked(String id, String title);
    }

    private final Fragment fragment;
    private BookCategory topCategory;
    private BookCategory selectedCategory;
    private ClickListener clickListener = null;

    /**
     * Auto-updating is on, so changes to the Realm collection refresh the chips.
     */
    public ShopChipsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<BookCategory> data) {

        super(data, true);
        this.fragment = fragment;

    }

    /**
     * Changes the top and selected categories without replacing the collection, then redraws all
     * chips.
     */
    public void setCategories(BookCategory topCategory, BookCategory selectedCategory) {

        this.topCategory = topCategory;
        this.selectedCategory = selectedCategory;
        notifyDataSetChanged();

    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public ChipViewHolder createChipViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.shop_category_chip_item, parent, false);
        return new ChipViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChipViewHolder((ChipViewHolder) holder, position);
    }

    /**
     * Maps a chip position to a category. With a non-root top category, position 0 gives its
     * parent, 1 gives the top category, and 3 gives collection item 1 (3 - 1 - 1). With the root
     * as top, position 0 gives the root and 2 gives collection item 1. topCategory must be set
     * before this runs.
     */
    public BookCategory getCategoryAt(int position) {

        int adjustedPosition = position - 1;

        if (!topCategory.getId().equals("0")) {

            adjustedPosition = adjustedPosition - 1;

            if (position == 0) {

                // return parent category
                return topCategory.getParentCategory();

            }

        }

        if (adjustedPosition < 0) {

            // return top category
            return topCategory;

        } else {

            return (BookCategory) super.getItem(adjustedPosition);

        }

    }

    public void bindChipViewHolder(ChipViewHolder holder, int position) {

        final BookCategory category = getCategoryAt(position);

        holder.category = category;

        String title = category.getTitle();

        // if not top category and first item add back button symbol
        if (!topCategory.getId().equals("0") && position == 0) {

            // show back button
            holder.backImageView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.GONE);

        } else {

            // hide back button
            holder.backImageView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);

        }

        // special case: top category with id "0" => all categories
        if (category.getId().equals(topCategory.getId()) && topCategory.getId().equals("0")) {
            title = holder.itemView.getResources().getString(R.string.lvb_library_categories_all);
        }

        // text
        holder.titleView.setText(title);

        // selected?
        if (category.getId().equals(selectedCategory.getId())) {

            holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable_selected);
            holder.titleView.setTextColor(Color.WHITE);

        } else {

            holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable);
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.colorPrimary));

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChipViewHolder(parent, viewType);
    }

    /**
     * The fields are set before the data swap so that the refresh from updateData already counts
     * and maps positions against the new top category.
     */
    public void updateCategories(OrderedRealmCollection<BookCategory> data, BookCategory topCategory, BookCategory selectedCategory) {

        this.topCategory = topCategory;
        this.selectedCategory = selectedCategory;
        super.updateData(data);

    }

    /**
     * Goes through the same mapping, so callers get the category shown at that chip position
     * rather than the raw collection item.
     */
    @Override
    public RealmModel getItem(int index) {
        return getCategoryAt(index);
    }

    @Override
    public int getItemCount() {

        // Example: 4 subcategories under a non-root top give 4 + 1 + 1 = 6 chips; under the root
        // they give 5.
        int num = super.getItemCount();
        // add one item for the top category and, unless it is the root, one for its parent (back button)
        num = num + 1;
        if (!topCategory.getId().equals("0")) {
            num = num + 1;
        }
        return num;

    }

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView backImageView;
        public BookCategory category;

        public ChipViewHolder(View itemView) {

            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textview_shop_category_chip_title);
            backImageView = (ImageView) itemView.findViewById(R.id.imageview_shop_category_chip_back);

            b_2 svg;

            try {
                svg = e.a(itemView.getContext().getAssets(), "icon_arrow_back.svg", 0xff222221, itemView.getContext().getResources().getColor(R.color.colorPrimary));
                backImageView.setImageDrawable(svg.a(itemView.getContext()));
            } catch (IOException e) {
                // the back button stays without icon
            }

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // On the back chip the category is the parent, so the listener receives the parent's
            // id and title.
            if (clickListener != null) clickListener.onChipClicked(category.getId(), category.getTitle());
        }
    }

}
