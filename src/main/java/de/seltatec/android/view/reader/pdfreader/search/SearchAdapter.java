/*
 * Supplies the rows of the search result list, where each row shows a hit's excerpt with the
 * current query marked in red, plus the hit's page number. The search fragment fills the list
 * through clearResults and addResult and sets the query before each search. Each change to the
 * list calls notifyDataSetChanged, so the ListView redraws.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltatec.android.view.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchAdapter extends BaseAdapter {

    private List<SearchFragment.SearchResult> results = new ArrayList<SearchFragment.SearchResult>();
    private Activity activity;
    private String query = "";

    public SearchAdapter(Activity activity) {
        this.activity = activity;
    }

    public void clearResults() {
        results.clear();
        notifyDataSetChanged();
    }

    public void addResult(SearchFragment.SearchResult result) {
        results.add(result);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list, so rows already drawn keep their old highlighting until they are
     * bound again.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Returns the field itself, so changes made through it skip notifyDataSetChanged.
     */
    public List<SearchFragment.SearchResult> getResults() {
        return results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row keeps its ViewHolder in its tag, so the two TextViews are looked up only
        // once per inflated row.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.reader_search_list_item, null);
            holder = new ViewHolder();
            holder.excerptView = (TextView) convertView.findViewById(R.id.textview_reader_search_excerpt);
            holder.pageNumberView = (TextView) convertView.findViewById(R.id.textview_reader_search_page_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchFragment.SearchResult result = results.get(position);
        String text = result.getText().replace("\"", "").replace("\ufffe", "");
        // highlight every occurrence of the query, case-insensitive
        text = text.replaceAll("(?i)(" + Pattern.quote(query) + ")", "<font color='red'>$1</font>");
        // The $1 group keeps the matched casing: with text "a Foo b" and query "foo" this gives
        // "... a <font color='red'>Foo</font> b ...", which Html.fromHtml renders with Foo in red.
        text = "... " + text + " ...";
        holder.excerptView.setText(Html.fromHtml(text));
        holder.pageNumberView.setText(String.format(activity.getResources().getString(R.string.lvb_reader_toc_page), Integer.toString(result.getPage())));

        convertView.requestLayout();
        return convertView;
    }

    protected class ViewHolder {
        TextView excerptView;
        TextView pageNumberView;
    }
}
