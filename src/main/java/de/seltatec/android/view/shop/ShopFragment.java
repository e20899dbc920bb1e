/*
 * Shows books from the local Realm database as a grid, either as a shop browsed by category or as
 * a library list, with a live search overlay on top. onCreateView picks the mode from the
 * component config, runs reloadData to build the Realm queries, and passes the results to the
 * chip, item and search adapters. reloadData fills the books, categories, category and
 * selectedCategory fields that those adapter constructors read, so it must run first. After that,
 * chip clicks, onResume and provider notices all go back through reloadData, and in shop mode they
 * also ask libraryProvider for fresh data.
 */
package de.seltatec.android.view.shop;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.Sort;

import java.util.Observable;

public class ShopFragment extends AppComponentFragment implements SearchView.OnQueryTextListener, ShopCategoryRecyclerViewAdapter.ClickListener, ShopChipsRecyclerViewAdapter.ClickListener, ShopItemsRecyclerViewAdapter.ClickListener, ShopSearchRecyclerViewAdapter.ClickListener {

    /**
     * Display modes used to pick the Realm query in reloadData. getValue gives the int written to
     * saved state. onCreateView only ever assigns SHOP_CATEGORY or LIBRARY_ALL.
     */
    public enum ShopFragmentViewType {
        SHOP_CATEGORY (0),
        SHOP_NEWEST(1),
        LIBRARY_ALL (2),
        LIBRARY_FAVORITES (3),
        LIBRARY_LAST_READ(4);

        private int value;
        private ShopFragmentViewType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    // Properties
    private ShopFragmentViewType viewType;
    /**
     * Id of the category whose books are shown in shop mode. "0" is the top-level category:
     * newInstance starts there and reloadData falls back to it. onCreate restores this id from
     * saved state or from the arguments.
     */
    private String selectedCategoryId;

    /**
     * selectedCategory is the resolved selection. category is the category whose children fill the
     * chip row, which is either the selection itself or its parent.
     */
    private BookCategory selectedCategory;
    private BookCategory category;

    private MenuItem searchMenuItem;
    private LinearLayout searchResultLayout;
    private ShopSearchRecyclerViewAdapter searchAdapter;

    private TextView emptyView;

    /**
     * Set to false when the chip row is hidden in library modes, so the empty-state observer never
     * shows the row again.
     */
    private boolean categoryChipsVisible = true;
    private RecyclerView categoryChipsView;
    private ShopChipsRecyclerViewAdapter chipsAdapter;

    private RecyclerView recyclerView;
    private ShopItemsRecyclerViewAdapter itemsAdapter;

    private OnShopItemSelectedListener itemSelectedListener;

    private SwipeRefreshLayout refreshLayout;

    private LibraryProvider libraryProvider;

    private OrderedRealmCollection<Book> books = null;
    private OrderedRealmCollection<BookCategory> categories = null;

    /**
     * -1 means no cap. ShopItemsRecyclerViewAdapter caps its row count at any other value, but
     * nothing in this class changes it.
     */
    private int itemLimit = -1;

    public interface OnShopItemSelectedListener {
        void onShopItemSelected(String bookId);
    }

    public ShopFragment() {
    }

    /**
     * Refreshes Realm first so the queries see changes committed since the last read, then builds
     * the query for viewType. Every library mode and SHOP_NEWEST exclude books at or above the
     * DELETED installation state; the category query filters by category only.
     */
    private void reloadData() {

        realm.refresh();

        if(viewType == ShopFragmentViewType.SHOP_NEWEST) {
            books = realm
                    .where(Book.class)
                    .equalTo("featured", true)
                    .and()
                    .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                    .sort("validFrom", Sort.DESCENDING)
                    .findAll();
        }
        else if(viewType == ShopFragmentViewType.LIBRARY_ALL) {
            // A numeric range on installationState from DOWNLOADPENDING up to but not including
            // DELETED, so it depends on the int values of those states.
            books = realm
                    .where(Book.class)
                    .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADPENDING.getValue())
                    .and()
                    .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                    .sort("validFrom", Sort.DESCENDING)
                    .findAll();
        }
        else if(viewType == ShopFragmentViewType.LIBRARY_FAVORITES) {
            books = realm
                    .where(Book.class)
                    .equalTo("favorit", true)
                    .and()
                    .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                    .sort("validFrom", Sort.DESCENDING)
                    .findAll();
        }
        else if(viewType == ShopFragmentViewType.LIBRARY_LAST_READ) {
            // Sorted by lastOpened rather than validFrom, most recent first.
            books = realm
                    .where(Book.class)
                    .equalTo("installationState", Book.InstallationState.OPENED.getValue())
                    .and()
                    .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                    .sort("lastOpened", Sort.DESCENDING)
                    .findAll();
        }

        else if(viewType == ShopFragmentViewType.SHOP_CATEGORY) {

            selectedCategory = realm.where(BookCategory.class).equalTo("id", selectedCategoryId).findFirst();
            // If the stored id matches no category, the id is reset to "0" and that category is
            // loaded instead. onSaveInstanceState then saves the reset id.
            if(selectedCategory == null) {
                // switch back to top level category
                selectedCategoryId = "0";
                selectedCategory = realm.where(BookCategory.class).equalTo("id", selectedCategoryId).findFirst();
            }

            // A category that has subcategories, or a root category, lists its own children as
            // chips, while a leaf lists its siblings. Example: picking leaf C under parent P gives
            // category P, so the chips show P's children with C marked.
            category = (selectedCategory.getSubcategories().size() > 0 || selectedCategory.getParentCategory() == null) ? selectedCategory : selectedCategory.getParentCategory();
            // Chips are sorted by order ascending, and the books of the selected category are
            // sorted by validFrom, newest first.
            categories = realm.where(BookCategory.class).equalTo("parentCategory.id", category.getId()).sort("order", Sort.ASCENDING).findAll();

            books = realm.where(Book.class).equalTo("categories.id", selectedCategory.getId()).sort("validFrom", Sort.DESCENDING).findAll();

            // On the first call from onCreateView the adapters don't exist yet and get the results
            // through their constructors instead. Later calls push the new results in. In shop
            // mode chipsAdapter is created just before itemsAdapter, so it is non-null here too.
            if (itemsAdapter != null) {
                itemsAdapter.updateData(books);
                chipsAdapter.updateCategories(categories,category,selectedCategory);
            }
        }
    }

    /**
     * Stops the spinner at once. Then, only in shop mode, it rereads Realm and asks the provider
     * for data: requestRefresh normally, or loadChannelIndex(false) when isForceUpdate is set.
     */
    private void refreshContent() {
        refreshLayout.setRefreshing(false);
        if(viewType != ShopFragmentViewType.SHOP_CATEGORY) {
            return;
        }
        reloadData();

        if(!libraryProvider.isForceUpdate()) {
            libraryProvider.requestRefresh();
        }
        else {
            libraryProvider.loadChannelIndex(false);
        }
    }

    /**
     * The arguments carry the component id and start the shop at category "0". onCreate reads the
     * category back from them when there is no saved state.
     */
    public static ShopFragment newInstance(int appComponentId) {
        ShopFragment fragment = new ShopFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("appComponentId", appComponentId);
        bundle.putString("selectedCategoryId", "0");
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * position comes from the item holder's adapter position. The cast means the fragment must be
     * hosted by MainActivity, or a ClassCastException is thrown.
     */
    @Override
    public void onItemClick(View view, int position) {

        Book book = (Book) itemsAdapter.getItem(position);
        ((MainActivity)getActivity()).openBookDetail(book.getId(), getActivity(), true);

    }

    /**
     * Forwards to the host listener only when onAttach found one; otherwise the tap is dropped.
     */
    @Override
    public void onBookClicked(String bookId) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onShopItemSelected(bookId);
        }
    }

    /**
     * Only the id is kept. reloadData resolves it to a category and pushes the new chips and books
     * into both adapters.
     */
    @Override
    public void onChipClicked(String categoryId, String categoryName) {
        selectedCategoryId = categoryId;
        reloadData();
    }

    @Override
    public void onCategoryClicked(View view, int position) {

    }

    /**
     * Called by ShopSearchRecyclerViewAdapter's holders with the bound book's id, and forwarded in
     * the same way as onBookClicked.
     */
    @Override
    public void onBookClick(String bookId) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onShopItemSelected(bookId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the item listener only if it implements OnShopItemSelectedListener.
        // onDetach clears it again.
        if (context instanceof OnShopItemSelectedListener) {
            itemSelectedListener = (OnShopItemSelectedListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Saved state takes priority over the arguments. If neither exists, the method returns and
        // selectedCategoryId stays null.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            if (getArguments() == null) return;
            bundle = getArguments();
        }

        selectedCategoryId = bundle.getString("selectedCategoryId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the component behind this fragment to implement LibraryProvider.
        libraryProvider = (LibraryProvider)appComponent;

        // Only the exact value "library" selects library mode. A missing key defaults to "shop",
        // which gives category mode.
        viewType = appComponent.getConfig().optString("PresentationType","shop").equals("library") ? ShopFragmentViewType.LIBRARY_ALL : ShopFragmentViewType.SHOP_CATEGORY;
        double coverAspectRatio = appComponent.getConfig().optDouble("DefaultCoverAspectRatio");

        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        Context context = view.getContext();

        emptyView = (TextView) view.findViewById(R.id.textview_shop_empty);

        searchResultLayout = (LinearLayout) view.findViewById(R.id.layout_shop_search_result);
        // Tapping the search result layout collapses the search action view, which hides the
        // overlay.
        searchResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        });

        RecyclerView searcRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_shop_search_result);
        searcRecyclerView.setLayoutManager(new DefaultLinearLayoutManager(context));

        // a query that matches no book, so the search list starts empty
        searchAdapter = new ShopSearchRecyclerViewAdapter(this,realm.where(Book.class).equalTo("isbn","XXXXXX").findAll());
        searcRecyclerView.setAdapter(searchAdapter);
        searchAdapter.setClickListener(this);

        categoryChipsView = (RecyclerView) view.findViewById(R.id.recyclerview_shop_category_chips);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_shop_list);

        // itemsAdapter is still null at this point, so reloadData only assigns the fields and
        // pushes nothing.
        reloadData();

        if(viewType == ShopFragmentViewType.SHOP_CATEGORY) {
            categoryChipsView.setVisibility(View.VISIBLE);

            DefaultLinearLayoutManager linearLayoutManager = new DefaultLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            categoryChipsView.setLayoutManager(linearLayoutManager);

            chipsAdapter = new ShopChipsRecyclerViewAdapter(this, categories);
            // Gives the chip adapter both the chip parent and the current selection from
            // reloadData.
            chipsAdapter.setCategories(category,selectedCategory);

            categoryChipsView.setAdapter(chipsAdapter);
            chipsAdapter.setClickListener(this);
        }
        else {
            categoryChipsView.setVisibility(View.GONE);
            categoryChipsVisible = false;
        }

        // set up the RecyclerView
        final int minWidth = (int)getResources().getDimension(R.dimen.library_item_min_width);
        int margin = (int)getResources().getDimension(R.dimen.default_margin_content);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)recyclerView.getLayoutParams();
        // Left, top and right get the content margin, and the bottom stays 0.
        params.setMargins(margin, margin, margin, 0);
        recyclerView.setLayoutParams(params);

        VarColumnGridLayoutManager gridLayoutManager = new VarColumnGridLayoutManager(context, minWidth, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Cards are always on. Install-status icons are shown only in the three library modes.
        itemsAdapter = new ShopItemsRecyclerViewAdapter(this, books, itemLimit, true, (float)coverAspectRatio, viewType == ShopFragmentViewType.LIBRARY_ALL || viewType == ShopFragmentViewType.LIBRARY_FAVORITES || viewType == ShopFragmentViewType.LIBRARY_LAST_READ);
        recyclerView.setAdapter(itemsAdapter);

        itemsAdapter.setClickListener(this);

        // Replaces the grid with the empty text whenever the item count is 0, and hides the chip
        // row with it in shop mode. It runs on every adapter change notice.
        RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

                if(itemsAdapter == null || emptyView == null)  {
                    return;
                }

                if (itemsAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    if(categoryChipsVisible) {
                        categoryChipsView.setVisibility(View.GONE);
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    if(categoryChipsVisible) {
                        categoryChipsView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        itemsAdapter.registerAdapterDataObserver(emptyObserver);
        // Called once by hand because registering an observer doesn't fire onChanged, and the
        // first layout must already match the initial result.
        emptyObserver.onChanged();

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.layout_shop);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh calls loadChannelIndex(true) in every mode. The spinner is
                // stopped when the provider's notice arrives in update.
                libraryProvider.loadChannelIndex(true);
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shop, menu);
        // The SearchView inside this item sends every text change to onQueryTextChange.
        searchMenuItem = menu.findItem(R.id.menu_item_shop_search);
        ((SearchView) MenuItemCompat.getActionView(searchMenuItem)).setOnQueryTextListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops notices from loginProvider while paused, if a login provider exists.
        if(application.loginProvider != null) {
            application.loginProvider.deleteObserver(this);
        }
    }

    /**
     * A blank query hides the overlay and resets the list to a query that matches nothing.
     * Otherwise a book matches when any of six fields contains the query, ignoring case: "kant"
     * matches title "Kant lesen" or author "I. Kant". setQuery runs before updateData so the
     * rebound rows highlight the new text.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        searchResultLayout.setVisibility(org.apache.commons.lang3.StringUtils.isBlank(query) ? View.GONE : View.VISIBLE);
        if (org.apache.commons.lang3.StringUtils.isBlank(query)) {
            searchAdapter.setQuery("");
            searchAdapter.updateData(realm.where(Book.class).equalTo("isbn", "XXXXXX").findAll());
        } else {
            searchAdapter.setQuery(query);

            searchAdapter.updateData(realm.where(Book.class).beginGroup()
                    .contains("allAuthors", query, Case.INSENSITIVE).or()
                    .contains("title", query, Case.INSENSITIVE).or()
                    .contains("subtitle", query, Case.INSENSITIVE).or()
                    .contains("isbn", query, Case.INSENSITIVE).or()
                    .contains("publisher", query, Case.INSENSITIVE).or()
                    .contains("articlenumber", query, Case.INSENSITIVE)
                    .endGroup()
                    .sort("validFrom", Sort.DESCENDING)
                    .findAll());
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit needs no action because results already follow each keystroke.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        application.statisticsProvider.trackScreen(getActivity(), "Regal", getClass().getName());

        // Each resume stops any running spinner and, in shop mode, reloads and asks the provider
        // for new data.
        refreshContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads selectedCategoryId back from this bundle, while onCreateView sets
        // viewType from config every time.
        outState.putInt("viewType", viewType.getValue());
        outState.putString("selectedCategoryId", selectedCategoryId);
    }

    /**
     * Library modes only stop the spinner. A notice from libraryProvider reloads the data, and one
     * from loginProvider requests loadChannelIndex(true).
     */
    @Override
    public void update(Observable observable, Object object) {

        if(viewType != ShopFragmentViewType.SHOP_CATEGORY) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // Compares by identity, so only the exact provider instances count. Notices from any other
        // observable are ignored.
        if(observable == libraryProvider) {
            this.refreshContent();
        }
        else if(observable == application.loginProvider) {
            libraryProvider.loadChannelIndex(true);
        }
    }
}
