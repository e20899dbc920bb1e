/*
 * Feeds a ListView with table-of-contents rows, one for each pair of chapter and nesting level.
 * getView recycles rows through a ViewHolder kept in the row's tag. It sets the title bold at
 * level 0 and indents both the title and the page label by 10 dp per level. It turns the chapter's
 * numeric target into a printed page label taken from the pageNumbers array.
 */
package de.seltatec.android.view.reader.pdfreader.chapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.view.R;

import java.util.List;

public class ChaptersAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Each pair's second value is the nesting level: 0 makes the title bold, and higher values
     * indent the row further.
     */
    private List<Pair<BookChapter, Integer>> chapters;
    private String[] pageNumbers;

    public ChaptersAdapter(Activity activity, List<Pair<BookChapter, Integer>> chapterList, String[] pageNumbersPrint) {
        this.activity = activity;
        this.chapters = chapterList;
        this.pageNumbers = pageNumbersPrint;
    }    
    
    /**
     * Holds the row's two text views, found once when the row is inflated, so a recycled row skips
     * the findViewById lookups.
     */
    protected class ViewHolder {
        TextView title;
        TextView number;
    }

    /**
     * Maps a zero-based page index to its printed label; a null array, or an index at or past the
     * end of the array, gives an empty label.
     */
    private String getPageLabel(int pagePosition) {
        if (pageNumbers != null && pagePosition < pageNumbers.length) {
            return pageNumbers[pagePosition];
        }
        return "";
    }    

    public Pair getChapter(int position) {
        return chapters.get(position);
    }
    
    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return getChapter(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.reader_chapters_list_item, null);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_title);
            holder.number = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_number);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // set the values
        Pair<BookChapter, Integer> c = chapters.get(position);

        BookChapter chapter = c.first;
        
        // actual content
        holder.title.setText(chapter.getTitle());
        // make top level titles bold
        holder.title.setTypeface(null, c.second==0 ? Typeface.BOLD : Typeface.NORMAL);
        // indent by chapter level
        int indentPx = ImageUtils.dpToPx(activity, c.second * 10);
        holder.title.setPadding(indentPx, 0, 0, 0);        

        // The target is read as a one-based page number, so "5" shows pageNumbers[4]; a target
        // that is not an integer makes parseInt throw NumberFormatException.
        String pagenumber = getPageLabel(Integer.parseInt(chapter.getTarget()) - 1);
        holder.number.setText(String.format(activity.getResources().getString(R.string.lvb_reader_toc_page), pagenumber));
        holder.number.setPadding(indentPx, 0, 0, 0);
        
        // fix padding and render text
        convertView.requestLayout();

        return convertView;
    }
}
