/*
 * Shows a nested table of contents as a flat, indented list. The chapters come as a serializable
 * list in the arguments, or from saved state after recreation, and are flattened depth-first into
 * (chapter, level) pairs for the adapter. The list view is looked up in onViewCreated, which runs
 * before onActivityCreated sets the adapter and click handler. A tapped row's chapter goes to the
 * listener if one is set.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.seltatec.android.view.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying the table of contents for the Epub Reader.
 */
public class EpubChaptersFragment extends Fragment {

	// List view with the table of contents
	private ListView listView;

	// Adapter of the list view
	private EpubChaptersAdapter adapter;

	// Array of chapters
	private ArrayList<EpubChapter> chapters;

	/**
	 * Optional; taps are ignored while it is null.
	 */
	private EpubChapterSelectionListener selectionListener;

	public static EpubChaptersFragment newInstance(ArrayList<EpubChapter> chapters)
	{
		EpubChaptersFragment fragment = new EpubChaptersFragment();

		Bundle args = new Bundle();
		// The same "epubChapters" key is read in onActivityCreated and written in
		// onSaveInstanceState.
		args.putSerializable("epubChapters", chapters);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Create a flat list for displaying the nested array of chapters.
	 * @return a list of pairs (chapter, indentation level)
     */
	private List<Pair<EpubChapter, Integer>> flattenChapters() {
		List<Pair<EpubChapter, Integer>> flatList = new ArrayList<Pair<EpubChapter, Integer>>();
		// Pre-order walk: top-level A with children B (which has child C) and D becomes A/0, B/1,
		// C/2, D/1.
		for (EpubChapter chapter : this.chapters) {
			addChapter(flatList, chapter, 0);
		}
		return flatList;
	}

	/**
	 * Adds the parent before its children, each child one level deeper, so every chapter directly
	 * follows its parent in the list.
	 */
	private void addChapter(List<Pair<EpubChapter, Integer>> listToAppend, EpubChapter chapter, int level) {
		listToAppend.add(new Pair<EpubChapter, Integer>(chapter, level));
		for (EpubChapter child : chapter.getChildren()) {
			addChapter(listToAppend, child, level + 1);
		}
	}

	public void setSelectionListener(EpubChapterSelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Callback to be implemented for upcalling the chapter selection.
     */
	public interface EpubChapterSelectionListener {
		void onChapterSelected(EpubChapter chapter);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state takes precedence over the arguments, so the list stored in
		// onSaveInstanceState is used after recreation.
		Bundle bundle = (savedInstanceState != null ? savedInstanceState : getArguments());
		chapters = (ArrayList<EpubChapter>) bundle.getSerializable("epubChapters");

		adapter = new EpubChaptersAdapter(getActivity(), flattenChapters());
		// listView was assigned in onViewCreated, which runs before this callback.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The click position indexes the flattened list directly, so it maps to the same
				// pair the row displays.
				Pair<EpubChapter, Integer> chapterPair = adapter.getChapterPair(i);
				EpubChapter chapter = chapterPair.first;

				if (selectionListener != null) { // inform listener
					selectionListener.onChapterSelected(chapter);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.epubreader_menu_chapters, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under the arguments' key so the restore in onActivityCreated can read either
		// bundle the same way.
		outState.putSerializable("epubChapters", chapters);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(R.id.listview_epubreader_chapters);
		// The empty view appears when the adapter has no rows.
		listView.setEmptyView(view.findViewById(R.id.listview_epubreader_chapters_empty));
	}
}
