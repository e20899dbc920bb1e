/*
 * Shows one row per book category, each with a title, a book count and a horizontal list of that
 * category's books. Binding a row queries the books for the category. The first bind for a
 * category id builds an inner items adapter, caches it by id and reattaches it on later binds, so
 * each category keeps one adapter. Book taps in any inner list and taps on a category row both go
 * to the single ClickListener.
 */
package de.seltatec.android.view.shop;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

public class ShopCategoryRecyclerViewAdapter extends RealmRecyclerViewAdapter {

    private Fragment fragment;
    private Realm realm;
    // cache for subviews
    private Map<String, ShopItemsRecyclerViewAdapter> adaptersByCategoryId = new HashMap<>();
    /**
     * Passed unchanged to each inner items adapter.
     */
    private float itemWidth;

    /**
     * Receives row taps with the row's adapter position, and book taps with the book id.
     */
    public interface ClickListener {
        void onCategoryClicked(View view, int position);
        void onBookClicked(String id);
    }

    private ClickListener clickListener;

    protected ShopCategoryRecyclerViewAdapter(Fragment fragment, Realm realm, float itemWidth) {

        // Starts with no collection and automatic updates off. Rows appear only once the base
        // class is given a collection of BookCategory objects, since binding casts each item to
        // BookCategory.
        super(null, false);
        this.fragment = fragment;
        this.realm = realm;
        this.itemWidth = itemWidth;

    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_shop_category, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(view);
        // recyclerview setup
        RecyclerView rv = viewHolder.listView;
        rv.setHasFixedSize(true);
        rv.setHorizontalScrollBarEnabled(true);
        LinearLayoutManager llm = new DefaultLinearLayoutManager(fragment.getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(llm);
        return viewHolder;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategoryViewHolder((CategoryViewHolder) holder, position);
    }

    public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {

        BookCategory item = (BookCategory) getData().get(position);
        holder.category = item;

        // category title

        holder.titleView.setText(item.getTitle());

        // books

        OrderedRealmCollection<Book> filteredItems = realm.where(Book.class).equalTo("categories.id", item.getId()).
                sort("validFrom", Sort.DESCENDING).findAll();
        holder.subtitleView.setText(filteredItems.size() + " Bücher");

        // The more label appears only above ten books: 11 books show it, while exactly 10 hide it.
        if (filteredItems.size() > 10) {
            holder.moreView.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.GONE);
        }

        // List view

        if (!adaptersByCategoryId.containsKey(item.getId())) {
            // Bind to realm adapter
            ShopItemsRecyclerViewAdapter itemsAdapter = new ShopItemsRecyclerViewAdapter(fragment, filteredItems, 10, false, itemWidth, false);
            itemsAdapter.setClickListener(new ShopItemsRecyclerViewAdapter.ClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (clickListener != null) {
                        clickListener.onBookClicked(((Book) itemsAdapter.getItem(position)).getId());
                    }
                }
            });
            adaptersByCategoryId.put(item.getId(), itemsAdapter);
        }

        // Set on every bind because a recycled holder may still carry another category's adapter.
        holder.listView.setAdapter(adaptersByCategoryId.get(item.getId()));

    }

    /**
     * Holds the views of one row and the category last bound to it.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView subtitleView;
        public TextView moreView;
        public RecyclerView listView;
        public BookCategory category;

        public CategoryViewHolder(View itemView) {

            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.textview_shop_category_title);
            subtitleView = (TextView) itemView.findViewById(R.id.textview_shop_category_subtitle);
            moreView = (TextView) itemView.findViewById(R.id.textview_shop_category_more);
            listView = (RecyclerView) itemView.findViewById(R.id.recyclerview_shop_category_list);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onCategoryClicked(v, getAdapterPosition());
            }
        }
    }

}
