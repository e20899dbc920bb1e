/*
 * Hosts the reader's thumbnail list and a switch that flips it between page spreads and bookmarked
 * pages. newInstance packs the book id, page count, printed page labels and bookmarks into the
 * arguments. onActivityCreated reads them back, from saved state when present, and builds the
 * ThumbnailsAdapter over the book's "thumbs" directory. It depends on the lifecycle order
 * onCreate, onViewCreated, onActivityCreated, because the application object and the views it uses
 * are set in the first two. Page clicks from the adapter pass through onPageSelected to the
 * registered ThumbnailSelectionListener.
 */
package de.seltatec.android.view.reader.pdfreader.thumbnails;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.view.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class ThumbnailsFragment extends Fragment implements ThumbnailsAdapter.PageThumbnailSelectionListener {
	private SeltatecAndroidApplication application;
	private String bookId;
	private String bookPath;
	private ListView thumbnailList;
	private ThumbnailsAdapter adapter;
	private Switch modeSwitch;
	private TextView switchLabel;
	private ThumbnailMode mode;
	private ThumbnailSelectionListener selectionListener;
	/**
	 * Holds one-based page numbers, stored in the arguments and in saved state under
	 * "pageNumbersWithBookmarks".
	 */
	private ArrayList<Integer> bookmarkedPages;
	private int numberOfPages;
	private String[] pageNumbersPrint;
	

	public enum ThumbnailMode {
		PAGES, BOOKMARKS
	}

	public static ThumbnailsFragment newInstance(String bookId, int numberofPages, String[] pageNumbersPrint, ArrayList<Integer> pagesWithBookmarks) {
		ThumbnailsFragment result = new ThumbnailsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("BOOK_ID", bookId);
		// New instances start in PAGES mode.
		arguments.putString("thumbnailMode", String.valueOf(ThumbnailMode.PAGES));
		arguments.putInt("numberOfPages", numberofPages);
		arguments.putStringArray("pageNumbersPrint", pageNumbersPrint);
		arguments.putIntegerArrayList("pageNumbersWithBookmarks", pagesWithBookmarks);
		result.setArguments(arguments);
		return result;
	}

	@Override
	public void onPageSelected(int pageNumber) {
		if (selectionListener != null) {
			selectionListener.onThumbnailSelected(pageNumber);
		}

	}
	

	public void setSelectionListener(ThumbnailSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void setBookmarkedPages(ArrayList<Integer> bookmarkedPages) {
		this.bookmarkedPages = bookmarkedPages;
		// Writing the list back into the arguments means a recreation without saved state still
		// picks up the latest bookmarks.
		this.getArguments().putIntegerArrayList("pageNumbersWithBookmarks", this.bookmarkedPages);
		if (adapter != null) {
			// The adapter takes a sorted set, so duplicates collapse and the order becomes
			// ascending.
			TreeSet<Integer> pageNumbers = new TreeSet<Integer>();
			pageNumbers.addAll(bookmarkedPages);
			adapter.setBookmarkedPages(pageNumbers);
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get settings
		Bundle source;
		// Saved state, written by onSaveInstanceState, takes precedence, so the current mode and
		// bookmarks survive recreation; otherwise the factory arguments are used.
		if (savedInstanceState != null) {
			source = savedInstanceState;
			bookId = source.getString("BOOK_ID");
			mode = ThumbnailMode.valueOf(source.getString("thumbnailMode"));
			numberOfPages = source.getInt("numberOfPages");
			pageNumbersPrint = source.getStringArray("pageNumbersPrint");
		} else {
			source = getArguments();
			bookId = source.getString("BOOK_ID");
			mode = ThumbnailMode.valueOf(source.getString("thumbnailMode"));
			numberOfPages = source.getInt("numberOfPages");
			pageNumbersPrint = source.getStringArray("pageNumbersPrint");

		}
		bookmarkedPages = source.getIntegerArrayList("pageNumbersWithBookmarks");
		bookPath = application.booksPath + File.separator + bookId;

		// setup UI components
		modeSwitch.setChecked(mode == ThumbnailMode.BOOKMARKS);
		adapter = new ThumbnailsAdapter(getActivity(), numberOfPages, pageNumbersPrint, bookPath + "/thumbs", mode);
		thumbnailList.setAdapter(adapter);
		adapter.setSelectionListener(this);
		TreeSet<Integer> pageNumbers = new TreeSet<Integer>();
		pageNumbers.addAll(bookmarkedPages);
		adapter.setBookmarkedPages(pageNumbers);
		switchLabel.setText(getResources().getText(R.string.lvb_reader_show_bookmarks));

		modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The mode is flipped rather than read from isChecked, so this relies on the
				// switch and the mode starting in step, which the setChecked call above ensures.
				mode = (mode == ThumbnailMode.PAGES) ? ThumbnailMode.BOOKMARKS : ThumbnailMode.PAGES;
				adapter.setMode(mode);
			}
		});

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (SeltatecAndroidApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.reader_menu_thumbnails, null);
		return result;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BOOK_ID", bookId);
		// This string form is what ThumbnailMode.valueOf parses in onActivityCreated.
		outState.putString("thumbnailMode", String.valueOf(mode));
		outState.putInt("numberOfPages", numberOfPages);
		outState.putStringArray("pageNumbersPrint", pageNumbersPrint);
		outState.putIntegerArrayList("pageNumbersWithBookmarks", bookmarkedPages);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		thumbnailList = (ListView) view.findViewById(R.id.listview_reader_thumbnails);
		modeSwitch = (Switch) (view.findViewById(R.id.switch_reader_menu_header));
		switchLabel = (TextView) (view.findViewById(R.id.textview_reader_menu_header_switch));

	}

	public static interface ThumbnailSelectionListener {
		/**
		 * Receives the one-based page number of the clicked thumbnail.
		 */
		void onThumbnailSelected(int pageNumer);
	}
}
