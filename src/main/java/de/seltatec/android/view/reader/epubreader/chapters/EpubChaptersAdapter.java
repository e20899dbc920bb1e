/*
 * Backs a list of chapters in which each row holds a chapter and its nesting depth. Rows show the
 * title, indented 10 dp per level and bold only at depth 0, and always hide the number view.
 * Inflated rows keep a holder in their tag, so later reuse skips the view lookups.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.view.R;

import java.util.List;

public class EpubChaptersAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Depth 0 marks a top-level chapter; each deeper level adds one.
	 */
	private List<Pair<EpubChapter, Integer>> chapters; // flattened list of epub chapters, with structure level

	public EpubChaptersAdapter(Activity activity,
			List<Pair<EpubChapter, Integer>> chapters) {
		super();
		this.activity = activity;
		this.chapters = chapters;
	}

	public Pair getChapterPair(int position) {
		return chapters.get(position);
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Object getItem(int position) {
		return getChapterPair(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already holds its holder in its tag, so findViewById runs only after a
		// fresh inflation.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.reader_chapters_list_item, null);

			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_title);
			holder.numberView = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_number);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		Pair<EpubChapter, Integer> chapterPair = chapters.get(position);
		EpubChapter chapter = chapterPair.first;

		holder.titleView.setText(chapter.getTitle());
		// Typeface and padding are set on every call because a recycled row keeps the style of the
		// row it last showed; for example, depth 2 gives 10 * 2 = 20 dp of left padding, converted
		// to pixels.
		holder.titleView.setTypeface(null, chapterPair.second == 0 ? Typeface.BOLD : Typeface.NORMAL);
		int leftPadding = ImageUtils.dpToPx(activity, 10 * chapterPair.second);
		holder.titleView.setPadding(leftPadding, 0, 0, 0);
		// The number view is hidden for every row.
		holder.numberView.setVisibility(View.GONE);

		convertView.requestLayout();

		return convertView;
	}

	protected class ViewHolder {
		TextView titleView;
		TextView numberView;
	}
}
