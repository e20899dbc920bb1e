/*
 * Backs the reader's thumbnail list and lays pages out either as two-page spreads or as one row
 * per bookmarked page. getView maps a list position to zero-based page indexes and labels the row
 * from the printed page labels. It shows a bookmark marker where the one-based page number is in
 * the bookmark set, and loads each thumbnail from thumbsPath + "/" + page + ".jpg" with Glide,
 * resizing the view to the image's aspect ratio. Clicks report the one-based page number to the
 * registered listener. setMode and setBookmarkedPages replace state and refresh the list.
 */
package de.seltatec.android.view.reader.pdfreader.thumbnails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import org.apache.commons.lang3.StringUtils;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment.ThumbnailMode;

import java.util.Date;
import java.util.TreeSet;

public class ThumbnailsAdapter extends BaseAdapter {
	/**
	 * Keeps the row's child views in the row's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	protected class ViewHolder {
		TextView pageNumberText;
		ImageView leftThumbnail, rightThumbnail, leftBookmark, rightBookmark;
	}

	private String thumbsPath;
	private ThumbnailMode mode;
	/**
	 * Holds one-based page numbers in sorted order, so BOOKMARKS mode lists them by page.
	 */
	private TreeSet bookmarkedPages = new TreeSet();
	private int numberOfPages;
	private PageThumbnailSelectionListener selectionListener;
	private Activity activity;
	/**
	 * Indexed by zero-based page index; may be null, and getPageLabel then returns empty labels.
	 */
	private String[] pageLabels;
	private IconDrawable bookmarkIcon;

	public ThumbnailsAdapter(Activity activity, int numberOfPages, String[] pageLabels, String thumbsPath, ThumbnailMode mode) {
		this.activity = activity;
		this.numberOfPages = numberOfPages;
		this.thumbsPath = thumbsPath;
		this.pageLabels = pageLabels;
		this.mode = mode;
		// One drawable instance is shared by the bookmark markers of all rows.
		this.bookmarkIcon = new IconDrawable(activity, R.drawable.icon_bookmark_framed_active, null, activity.getResources().getColor(R.color.colorPrimary), Color.WHITE, 0);
		
	}
	
	private String getPageLabel(int pageIndex) {
		// A missing label yields an empty string, and that also suppresses the separator in
		// getView.
		if (pageLabels != null && pageIndex < pageLabels.length) {
			return pageLabels[pageIndex];
		} else {
			return "";		
		}
	}
	
	private void loadThumbnail(final ImageView imageView, String path) {
		GlideApp.with(imageView.getContext())
				.asBitmap()
				.load(path)
				.dontTransform()
				.signature(new ObjectKey(new Date().getTime()))
				.listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						// adjust size to width of imageView (aspect ratio is always preserved)
						int newwidth = imageView.getWidth();
						// Height is scaled by the view's width; e.g. a 600x800 bitmap in a
						// 300-pixel-wide view gives 300x400.
						int newheight = resource.getHeight() * imageView.getWidth() / resource.getWidth();
						ViewGroup.LayoutParams params = imageView.getLayoutParams();
						params.width = newwidth;
						params.height = newheight;
						imageView.requestLayout();
						// Returning false lets Glide go on to put the bitmap into the view.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
						return false;
					}
				})
				.into(imageView);
	}
	public void setSelectionListener(PageThumbnailSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setMode(ThumbnailMode mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	public void setBookmarkedPages(TreeSet<Integer> bookmarkedPages) {
		this.bookmarkedPages = bookmarkedPages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// In PAGES mode row 0 holds page 1 alone and each later row holds two pages; e.g. 5 pages
		// give 5/2+1 = 3 rows: [1], [2-3], [4-5].
		return (mode == ThumbnailMode.PAGES) ? numberOfPages / 2 + 1 : bookmarkedPages.size();
	}

	@Override
	public Object getItem(int position) {
		return new Integer(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.reader_thumbnails_list_item, null);
			holder = new ViewHolder();
			holder.pageNumberText = (TextView) convertView.findViewById(R.id.textview_pagenumber);
			holder.leftThumbnail = (ImageView) convertView.findViewById(R.id.imageview_page_thumbnail_left);
			holder.rightThumbnail = (ImageView) convertView.findViewById(R.id.imageview_page_thumbnail_right);
			holder.leftBookmark = (ImageView) convertView.findViewById(R.id.imageview_bookmark_left);
			holder.rightBookmark = (ImageView) convertView.findViewById(R.id.imageview_bookmark_right);
			holder.leftBookmark.setImageDrawable(bookmarkIcon);
			holder.rightBookmark.setImageDrawable(bookmarkIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Integer leftPage = null;
		Integer rightPage = null;

		if (mode == ThumbnailMode.PAGES) {
			// Traced for 5 pages: row 0 gives no left page and right index 0; row 1 gives indexes
			// 1 and 2; row 2 gives 3 and 4. With 4 pages, row 2 gives left index 3 and no right
			// page, since 3 is not below 3.
			leftPage = (position > 0) ? (position * 2 - 1) : null;
			rightPage = (position * 2 - 1 < numberOfPages - 1) ? (position * 2 - 1) + 1 : null;
		} else {
			// Bookmarks are one-based while indexes here are zero-based, hence the minus one.
			// toArray follows the set's ascending order and is rebuilt for every row. rightPage
			// stays null, so a bookmark row shows one thumbnail.
			leftPage = ((Integer) bookmarkedPages.toArray()[position]).intValue() - 1;
		}
		
		String leftPageLabel = "";
		String rightPageLabel = "";
		String seperator = "";

		if (leftPage != null) {
			leftPageLabel = getPageLabel(leftPage);
		}
		if (rightPage != null) {
			rightPageLabel = getPageLabel(rightPage);
		}
		// The dash appears only when both labels are non-empty, e.g. "2-3"; a single page shows
		// only its own label.
		if (StringUtils.isNoneEmpty(leftPageLabel, rightPageLabel)) {
			seperator = "-";
		}
		holder.pageNumberText.setText(leftPageLabel + seperator + rightPageLabel);
		

		if (leftPage == null) {
			// INVISIBLE keeps the empty slot's space, so a lone page stays on its side of the row.
			holder.leftThumbnail.setVisibility(View.INVISIBLE);
			holder.leftBookmark.setVisibility(View.GONE);
		} else {
			holder.leftThumbnail.setVisibility(View.VISIBLE);
			final Integer fLeftPage = leftPage;

			// The listener is set again on every bind, because a recycled row still carries the
			// previous row's page.
			holder.leftThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onPageSelected(fLeftPage.intValue() + 1);
					}
				}
			});
	
			// The zero-based index is turned back into a one-based number before checking the
			// bookmark set.
			holder.leftBookmark.setVisibility(bookmarkedPages.contains(new Integer(leftPage.intValue() + 1)) ? View.VISIBLE : View.GONE);
			// Thumbnail files are named by one-based page number; e.g. index 0 loads "1.jpg".
			loadThumbnail(holder.leftThumbnail, thumbsPath + "/" + (leftPage.intValue() + 1) + ".jpg");
			
		}

		if (rightPage == null) {
			holder.rightThumbnail.setVisibility(View.INVISIBLE);
			holder.rightBookmark.setVisibility(View.GONE);
		} else {
			holder.rightThumbnail.setVisibility(View.VISIBLE);
			final Integer fRightPage = rightPage;
			holder.rightThumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onPageSelected(fRightPage.intValue() + 1);
					}
				}
			});
			holder.rightBookmark.setVisibility(bookmarkedPages.contains(new Integer(rightPage.intValue() + 1)) ? View.VISIBLE : View.GONE);
			loadThumbnail(holder.rightThumbnail, thumbsPath + "/" + (rightPage.intValue() + 1) + ".jpg");
		}
		convertView.requestLayout();

		return convertView;
	}

	/**
	 * Receives one-based page numbers.
	 */
	public static interface PageThumbnailSelectionListener {
		void onPageSelected(int pageNumber);
	}
}
