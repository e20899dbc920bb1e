/*
 * Lists search hits from a live Realm collection, showing authors, title, subtitle, ISBN and order
 * number, and marks every case-insensitive occurrence of the current query. The fragment calls
 * setQuery before updateData so the next binds use the new text. A blank or null query shows plain
 * text. Taps report the id of the book bound to the tapped row through ClickListener.
 */
package de.seltatec.android.view.shop;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopSearchRecyclerViewAdapter extends RealmRecyclerViewAdapter {

    private final Fragment fragment;

    /**
     * Null until setQuery is first called. bindItemViewHolder only calls highlightQuery when this
     * is not blank, so the pattern is never built from null or blank text.
     */
    private String query;

    public ShopSearchRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<Book> data) {
        super(data,true);
        this.fragment = fragment;
    }

    // marks every occurrence of the search query in yellow
    private Spannable highlightQuery(String str) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(str);
        // Pattern.quote makes the query literal, so "C++" matches those characters rather than
        // acting as a regex. Example: "an" in "Anna" marks only characters 0 to 2, because the
        // search resumes after each match.
        Matcher matcher = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()) {
            spannable.setSpan(new BackgroundColorSpan(0xFFFFFF00), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public ShopSearchViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_shop_search_item, parent, false);
        return new ShopSearchViewHolder(view);
    }

    private ClickListener listener = null;

    public void setClickListener(ClickListener clickListener) {
        this.listener = clickListener;
    }

    public void bindItemViewHolder(final ShopSearchViewHolder holder, final int position) {
        final Book book = (Book) getData().get(position);
        holder.book = book;

        String authors = book.getAllAuthors();
        String title = book.getTitle();
        // A blank subtitle is shown as "".
        String subtitle = org.apache.commons.lang3.StringUtils.isNotBlank(book.getSubtitle()) ? book.getSubtitle() : "";
        // The labels are part of the highlighted text, so a query such as "isbn" also marks the
        // label itself.
        String isbn = "ISBN " + book.getIsbn();
        String articleNumber = "Bestellnummer " + book.getArticlenumber();

        // Every field is highlighted separately, including fields that didn't cause the Realm
        // match.
        if(org.apache.commons.lang3.StringUtils.isNotBlank(query)) {
            holder.authorsView.setText(highlightQuery(authors));
            holder.titleView.setText(highlightQuery(title));
            holder.subtitleView.setText(highlightQuery(subtitle));
            holder.isbnView.setText(highlightQuery(isbn));
            holder.articleNumberView.setText(highlightQuery(articleNumber));
        }
        else {
            holder.authorsView.setText(authors);
            holder.titleView.setText(title);
            holder.subtitleView.setText(subtitle);
            holder.isbnView.setText(isbn);
            holder.articleNumberView.setText(articleNumber);
        }

        GlideApp.with(fragment.getContext()).load(book.getCoverSmall()).into(holder.coverView);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ShopSearchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface ClickListener {
        void onBookClick(String bookId);
    }

    class ShopSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView coverView;
        public final TextView authorsView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView isbnView;
        public final TextView articleNumberView;

        public Book book;

        public ShopSearchViewHolder(View view) {
            super(view);

            coverView = (ImageView) view.findViewById(R.id.imageview_shop_search_item_cover);
            authorsView = (TextView) view.findViewById(R.id.textview_shop_search_item_authors);
            titleView = (TextView) view.findViewById(R.id.textview_shop_search_item_title);
            subtitleView = (TextView) view.findViewById(R.id.textview_shop_search_item_subtitle);
            isbnView = (TextView) view.findViewById(R.id.textview_shop_search_item_isbn);
            articleNumberView = (TextView) view.findViewById(R.id.textview_shop_search_item_articlenumber);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Reports the book stored by the last bind of this holder.
            if (listener != null) listener.onBookClick(book.getId());
        }
    }
}
