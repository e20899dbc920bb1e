/*
 * Shows a book's table of contents in a list and reports the target page of the tapped chapter to
 * a registered listener. newInstance packs the book id and the printed page labels into the
 * arguments. onCreate opens a Realm instance, which onDestroy closes. onViewCreated finds the
 * list, and onActivityCreated, which runs after it, loads the book, builds the ChaptersAdapter and
 * wires clicks. Clicks are ignored while no listener is set.
 */
package de.seltatec.android.view.reader.pdfreader.chapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.view.R;

import io.realm.Realm;

public class ChaptersFragment extends Fragment {

    private Realm realm;
    
    public interface ChapterSelectionListener {
        public void selectPage(int page);
    }
    
    private ChapterSelectionListener listener;
    
    private String bookId;
    
    private Book book;
    
    private ChaptersAdapter adapter;
    
    // views
    private ListView listView;
    
    /**
     * The keys "BOOK_ID" and "pageNumbersPrint" must match the ones read back in
     * onActivityCreated.
     */
    public static ChaptersFragment newInstance(String bookId, String[] pageNumbersPrint) {
        ChaptersFragment fragment = new ChaptersFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putStringArray("pageNumbersPrint", pageNumbersPrint);
        fragment.setArguments(args);
        return fragment;
    }
    
    public void setSelectionListener(ChapterSelectionListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        this.bookId = getArguments().getString("BOOK_ID");
        // The query uses the Realm opened in onCreate, so that instance must still be open here.
        this.book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        
        String[] pageNumbersPrint = getArguments().getStringArray("pageNumbersPrint");

        // Only the first section of the first volume is listed; the book needs at least one volume
        // holding at least one section, or get(0) throws.
        this.adapter = new ChaptersAdapter(getActivity(), book.getVolumes().get(0).getSections().get(0).chapterList(true), pageNumbersPrint);
        
        // listView was assigned in onViewCreated, which the fragment lifecycle runs before
        // onActivityCreated.
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookChapter selectedChapter = (BookChapter) adapter.getChapter(position).first;
                    if (listener != null) {
                        // Passes the parsed target unchanged as a one-based page, whereas the
                        // adapter subtracts one only to look up the label.
                        listener.selectPage(Integer.parseInt(selectedChapter.getTarget()));
                    }
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.realm = Realm.getDefaultInstance();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_menu_chapters, null);
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view is shown in place of the list whenever the adapter has no chapters.
        listView = (ListView)view.findViewById(R.id.listview_reader_chapters);
        listView.setEmptyView(view.findViewById(R.id.listview_reader_chapters_empty));
    }
}
