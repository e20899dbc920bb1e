/*
 * Lets the reader search the text of a book whose pages are stored as one PDF file per page, and
 * pick a hit. Submitting a query starts a SearchTask that reads the page files in order on a
 * background thread and publishes each hit as a SearchResult. On the UI thread each hit goes into
 * the SearchAdapter, and updateEmptyViewVisibility switches between the list and the empty
 * message. Book id, page size and page count travel in the arguments bundle and are saved and
 * restored under the same keys. Clicks and blank queries are reported to the
 * SearchResultSelectionListener when one is set.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.shockwave.pdfium.PdfiumCore;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.view.R;

import java.io.File;

public class SearchFragment extends Fragment {

    private String bookId;
    private String bookDirectory;
    private int bookWidth;
    private int bookHeight;
    private int pageCount;
    /**
     * Public so other code can read the hits; it is created in onViewCreated and is null before
     * that.
     */
    public SearchAdapter adapter;
    private SearchView searchView;
    private ListView resultList;
    private TextView emptyView;
    private SearchResultSelectionListener selectionListener;
    /**
     * The most recent search, kept so that a new query or a cleared field can cancel it.
     */
    private SearchTask searchTask;

    /**
     * Puts the book data into the arguments bundle; the same keys are read in onViewCreated and
     * written in onSaveInstanceState.
     */
    public static SearchFragment newInstance(String bookId, int bookWidth, int bookHeight, int pageCount) {
        SearchFragment searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putInt("BOOK_WIDTH", bookWidth);
        args.putInt("BOOK_HEIGHT", bookHeight);
        args.putInt("numberOfPages", pageCount);
        searchFragment.setArguments(args);
        return searchFragment;
    }

    private void updateEmptyViewVisibility() {

        // The list and the empty view are never both visible. The empty view shows only when there
        // are no results and the query is not blank.
        boolean show = adapter.getCount() == 0 && org.apache.commons.lang3.StringUtils.isNotBlank(searchView.getQuery());
        resultList.setVisibility(show ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSelectionListener(SearchResultSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reader_menu_search, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Saved state, when present, wins over the arguments; pageCount is then read from
        // whichever bundle was chosen.
        Bundle extras = savedInstanceState;
        if (extras != null) {
            bookId = extras.getString("BOOK_ID");
            bookWidth = extras.getInt("BOOK_WIDTH");
            bookHeight = extras.getInt("BOOK_HEIGHT");
        } else {
            bookId = getArguments().getString("BOOK_ID");
            bookWidth = getArguments().getInt("BOOK_WIDTH");
            bookHeight = getArguments().getInt("BOOK_HEIGHT");
            extras = getArguments();
        }
        pageCount = extras.getInt("numberOfPages");

        // Page files are looked for below this directory, built from the application's booksPath
        // and the book id.
        bookDirectory = ((SeltatecAndroidApplication) getActivity().getApplication()).booksPath + File.separator + bookId;
        adapter = new SearchAdapter(getActivity());
        resultList = (ListView) rootView.findViewById(R.id.listview_reader_search);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectionListener != null) {
                    SearchResult result = (SearchResult) adapter.getItem(i);
                    selectionListener.onResultSelected(result);
                }
            }
        });

        searchView = (SearchView) rootView.findViewById(R.id.searchview_reader);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Set before the task starts, so rows added during the search are highlighted with
                // this query. Returning false lets SearchView run its default submit action. A
                // search still running for an earlier query is cancelled and adds no more rows.
                adapter.setQuery(query);
                if (searchTask != null) searchTask.cancel(false);
                searchTask = new SearchTask(getActivity());
                searchTask.execute(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Results are cleared only when a listener is set and the new text is blank;
                // a search still running stops adding rows.
                if (selectionListener != null && org.apache.commons.lang3.StringUtils.isBlank(newText)) {
                    if (searchTask != null) searchTask.cancel(false);
                    adapter.clearResults();
                    updateEmptyViewVisibility();
                    selectionListener.onSearchTextChanged();
                }
                return false;
            }
        });

        // updateEmptyViewVisibility reads this field, so it must be set before any hit or text
        // change reaches that method.
        emptyView = (TextView) rootView.findViewById(R.id.textview_reader_search_empty);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated, under the keys of newInstance.
        outState.putString("BOOK_ID", bookId);
        outState.putInt("BOOK_WIDTH", bookWidth);
        outState.putInt("BOOK_HEIGHT", bookHeight);
        outState.putInt("numberOfPages", pageCount);
    }

    /**
     * Runs one search: it clears the list, reads the page files on a background thread, and hands
     * each hit to the UI thread, where it is added to the adapter.
     */
    private class SearchTask extends AsyncTask<String, SearchResult, Void> {

        Activity activity;

        public SearchTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread before doInBackground, so the old hits are gone before any new one
         * arrives.
         */
        @Override
        protected void onPreExecute() {
            adapter.clearResults();
        }

        @Override
        protected Void doInBackground(String... params) {
            PdfiumCore pdfiumCore;
            ParcelFileDescriptor fd;
            com.shockwave.pdfium.PdfDocument pdfDocument;

            try {
                pdfiumCore = new PdfiumCore(activity);
                // Pages are numbered from 1, and cancellation is checked before each page, so a
                // cancelled search finishes at most the page it is on. With pageCount 3, the files
                // seite_1.pdf to seite_3.pdf under bookDirectory/downloads are read in turn.
                for (int i = 1; i <= pageCount && !isCancelled(); i++) {
                    String fileName = bookDirectory + File.separator + "downloads" + File.separator + "seite_" + i + ".pdf";
                    fd = ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfDocument = pdfiumCore.newDocument(fd);
                    // Each file holds a single page, so page index 0 is opened; the loop index i,
                    // not this index, becomes the hit's page number.
                    pdfiumCore.openPage(pdfDocument, 0);
                    // The query and the book width and height are passed in; each returned string
                    // is one hit, in the form parsed below.
                    String[] searchResults = pdfiumCore.a(pdfDocument, 0, params[0], bookWidth, bookHeight);
                    for (String searchResult : searchResults) {
                        // each hit starts with four comma-separated bounds, followed by the excerpt
                        String splittedResult[] = org.apache.commons.lang3.StringUtils.split(searchResult, ",");
                        // StringUtils.split drops empty tokens. For "10,20,30,40,some, text" the
                        // bounds become "10,20,30,40" and the excerpt "some, text", so commas
                        // inside the excerpt survive.
                        String bounds = splittedResult[0] + "," + splittedResult[1] + "," + splittedResult[2] + "," + splittedResult[3];
                        String text = org.apache.commons.lang3.StringUtils.substringAfter(searchResult, bounds + ",");
                        // Line breaks of any style become single spaces, so the excerpt fits one
                        // row.
                        text = org.apache.commons.lang3.StringUtils.trimToEmpty(text.trim().replaceAll("\\r\\n|\\r|\\n", " "));
                        publishProgress(new SearchResult(i, bounds, text));
                    }
                    pdfiumCore.closeDocument(pdfDocument);
                }
            } catch (Exception e) {
                // Any exception, such as a missing page file, ends the whole search at that page.
                // Hits already published stay in the list, and onPostExecute still runs.
                Log.e("SELTATEC", "search failed: " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread with the values given to publishProgress.
         */
        protected void onProgressUpdate(SearchResult... result) {
            handleResultPublished(result);
        }

        /**
         * Called on the UI thread once doInBackground returns, unless the task was cancelled, so
         * the empty message can appear when no hit was found.
         */
        @Override
        protected void onPostExecute(Void result) {
            handleSearchComplete(result);
        }

        protected void handleResultPublished(SearchResult... result) {
            // publishProgress is always called with a single hit, so only index 0 is read. Hits
            // of a cancelled search that were already on their way are dropped.
            if (isCancelled()) return;
            adapter.addResult(result[0]);
            updateEmptyViewVisibility();
        }

        protected void handleSearchComplete(Void result) {
            updateEmptyViewVisibility();
        }
    }

    /**
     * Implemented by the host; onSearchTextChanged is called after the list has been cleared for a
     * blank query.
     */
    public interface SearchResultSelectionListener {

        public void onResultSelected(SearchResult result);

        public void onSearchTextChanged();
    }

    /**
     * One hit: its 1-based page number, the four bounds values joined into one comma-separated
     * string, and the excerpt with line breaks flattened.
     */
    public class SearchResult {
        private int page;
        private String bounds;
        private String text;

        public SearchResult(int page, String bounds, String text) {
            this.page = page;
            this.bounds = bounds;
            this.text =  text;
        }

        public int getPage() {
            return page;
        }

        public String getBounds() {
            return bounds;
        }

        public String getText() {
            return text;
        }
    }
}
