/*
 * Downloads a channel index over HTTP with Retrofit and mirrors it into the default Realm in one
 * transaction. The category tree is rebuilt under a root category with id "0". Each active edition
 * becomes a Book, either new or reset, and is linked to its categories and all their ancestors.
 * After all books are written, expired or unlisted books at or below the DOWNLOADINPROGRESS state
 * value are deleted and categories without books are removed. Installation and paid state are then
 * merged in from DatabaseManager, whose matching records are removed afterwards. The helper
 * methods expect the transaction opened in parseChannelIndex to be active.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.database.DatabaseManager;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.model.book.Seltatec;

import io.realm.RealmResults;
import io.realm.Realm;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.PasswordAuthentication;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelIndexParser {
    /**
     * Passed to DatabaseManager when local installation states are merged.
     */
    private SeltatecAndroidApplication application;
    /**
     * Optional; when null the index is fetched without credentials.
     */
    private HttpAuthenticator authenticator;

    /**
     * Reads the eight-digit valid_from and valid_to texts as year, month and day with no
     * separators, at midnight in the default time zone.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public ChannelIndexParser( SeltatecAndroidApplication application, HttpAuthenticator authenticator ) {
        this.application = application;
        this.authenticator = authenticator;
    }

    /**
     * Builds unmanaged child categories depth-first in pre-order, giving each the current counter
     * as its order, and returns the next free counter. For example, starting at 1 with [A(A1, A2),
     * B] gives A=1, A1=2, A2=3, B=4 and returns 5. The parent's list is replaced rather than
     * appended to. A null list leaves it empty and returns the counter unchanged.
     */
    private int addCategories( BookCategory parentCategory, List<ChannelIndexParserResponse.CategoryList.Category> subCategories, int orderCounter ) {
        parentCategory.getSubcategories().clear();

        if ( subCategories != null ) {
            for ( ChannelIndexParserResponse.CategoryList.Category category: subCategories ) {
                BookCategory newCategory = new BookCategory();
                newCategory.setId(category.getId());
                newCategory.setTitle(category.getName());
                newCategory.setOrder(orderCounter);
                newCategory.setParentCategory(parentCategory);
                orderCounter++;

                // Descends only into non-empty child lists, so the children take the numbers right
                // after their parent, before the parent's next sibling.
                if ( category.getCategories() != null && category.getCategories().size() > 0 ) {
                    orderCounter = addCategories(newCategory, category.getCategories(), orderCounter);
                }

                // The child is attached after its own subtree is built, and siblings keep their
                // input order.
                parentCategory.getSubcategories().add(newCategory);
            }
        }

        return orderCounter;
    }

    // handle categories and subcategories
    private void addCategoryToBook( Book book, BookCategory category ) {
        // The check stops duplicates when two categories of one book share an ancestor, such as
        // the root.
        if (!book.getCategories().contains(category)) {
            book.getCategories().add(category);
        }

        // Walks the parent links up to the root, whose parent is never set. A book put in A1
        // therefore also gets A and "0", so it is listed under each level of the tree.
        if ( category.getParentCategory() != null ) {
            addCategoryToBook( book, category.getParentCategory() );
        }
    }

    // delete invalid books (because of date or download states)
    private void deleteInvalidBooks( Realm realm, Set<String> editionIds ) {
        // delete books outside of validity time
        realm.where(Book.class).greaterThan("validFrom", new Date() ).findAll().deleteAllFromRealm();
        // Expired books are removed only while their installation state value is at most
        // DOWNLOADINPROGRESS; books in higher states stay stored.
        realm.where(Book.class).lessThan("validTo", new Date() ).and().lessThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue() ).findAll().deleteAllFromRealm();
        // delete books the index no longer lists, like expired ones
        for ( Book book : realm.where(Book.class).lessThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue() ).findAll() ) {
            // editionIds holds lowercased ids, the same form used when books are looked up and
            // created.
            if ( !editionIds.contains(book.getId()) ) book.deleteFromRealm();
        }
    }

    // delete categories that no book refers to
    private void deleteOrphanedCategories( Realm realm ) {
        for ( BookCategory category : realm.where(BookCategory.class).findAll() ) {
            if ( !category.getId().equals("0") ) { // don't delete the category "all"
                // "categories.id" matches books that have this category anywhere in their list.
                // Because ancestors are added too, a parent survives as long as any book sits in
                // one of its descendants.
                long booksWithThisCategory = realm.where(Book.class)
                        .equalTo("categories.id", category.getId())
                        .findAll().size();

                if ( booksWithThisCategory == 0 ) {
                    BookCategory parentCat = category.getParentCategory();
                    // The category is unlinked from its parent before deletion, so the parent's
                    // list keeps no stale entry.
                    if (parentCat != null) {
                        parentCat.getSubcategories().remove(category);
                    }

                    category.deleteFromRealm();
                }
            }
        }
    }

    /**
     * Only IOException is caught here. Runtime failures further down, such as a non-numeric
     * download size, leave this method after the Realm is closed.
     */
    public void parseChannelIndex( String channelIndexUrl ) {
        // Built on every call so that the current credentials are used.
        Retrofit retrofit;

        if ( authenticator != null ) {
            PasswordAuthentication passwordAuthentication = authenticator.getPasswordAuthentication();
            // The password arrives as a char array and is passed on as a String.
            retrofit = RetrofitBuilder.buildRetrofit( channelIndexUrl, passwordAuthentication.getUserName(), String.valueOf(passwordAuthentication.getPassword()) );
        } else {
            retrofit = RetrofitBuilder.buildRetrofit( channelIndexUrl, null, null );
        }

        ChannelIndexParserService parserService = retrofit.create(ChannelIndexParserService.class);
        // The full URL is passed through @Url, so the request goes exactly there whatever base the
        // builder was given.
        Call<ChannelIndexParserResponse> call = parserService.fetchChannelIndex(channelIndexUrl);

        try {
            // Runs synchronously on the calling thread and blocks until the response or an
            // IOException.
            Response<ChannelIndexParserResponse> response = call.execute();

            // A non-2xx response is only logged, and the database is not touched.
            if ( !response.isSuccessful() ) {
                Log.d("SELTATEC", "error during channelindex parsing" );
            } else {
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setDecimalSeparator('.');
                // With parseBigDecimal on, "#.##" does not limit the digits read. "1.005" parses
                // to 1.005, and the cent step below turns it into 100.
                DecimalFormat df = new DecimalFormat("#.##", dfs); // we assume prices have two fractions; separator is . (dot)
                df.setParseBigDecimal(true);

                // Opened only after a successful response. The finally block below closes it on
                // every path.
                Realm realm = Realm.getDefaultInstance();
                try {

                // A single transaction covers the category tree, all books, the deletions and the
                // state merge, so readers see either the old data or the new data.
                realm.beginTransaction();
                // The root "All" is recreated each run with order 0, and its children are numbered
                // from 1.
                BookCategory cat = new BookCategory();
                cat.setId("0");
                cat.setTitle("All");
                cat.setOrder(0);
                addCategories( cat, response.body().getCategories().getCategories(), 1 );
                // copyToRealmOrUpdate requires a primary key. It stores the root and, through its
                // links, the whole tree, overwriting rows with the same key.
                realm.copyToRealmOrUpdate( cat);

                // Maps a global subscription id to its identifier. A repeated id keeps the last
                // entry.
                Map<String, String> tmpSubscriptionList = new HashMap<>();
                ChannelIndexParserResponse.SubscriptionList subList = response.body().getSubscriptions();
                if (subList != null && subList.getSubscriptions() != null) {
                    for (ChannelIndexParserResponse.SubscriptionList.Subscription subscription : subList.getSubscriptions()) {
                        tmpSubscriptionList.put(subscription.getId(), subscription.getIdentifier());
                    }
                }
                // Maps a global permission id to its title, used to turn the per-edition
                // permission ids into strings.
                Map<String, String> tmpPermissionList = new HashMap<>();
                ChannelIndexParserResponse.PermissionList permList = response.body().getPermissions();
                if (permList != null && permList.getPermissions() != null) {
                    for (ChannelIndexParserResponse.PermissionList.Permission permission : permList.getPermissions()) {
                        tmpPermissionList.put(permission.getId(), permission.getTitle());
                    }
                }

                ChannelIndexParserResponse.EditionList editionList = response.body().getEditions();

                // if the edition list has a path set as common base path for the editions, we'll add this to all urls
                String editionListPath = editionList.getPath();
                // Collects the id of every book stored in this run. deleteInvalidBooks keeps books
                // whose id is in this set.
                Set<String> editionIds = new HashSet<>();

                // loop over books
                for ( ChannelIndexParserResponse.EditionList.Edition edition : editionList.getEditions())
                {
                    // check if the book is active
                    if (edition.getState() != null && !edition.getState().toLowerCase().equals("active")) continue;

                    // Stays empty unless both paths are set, in which case cover, download and
                    // preview values are used as given.
                    String path = "";

                    // assemble all edition urls (if a common path is set)
                    if ( org.apache.commons.lang3.StringUtils.isNoneEmpty( editionListPath ) && org.apache.commons.lang3.StringUtils.isNotBlank(edition.getPath()) ) {
                        // The list path must be non-empty and the edition path non-blank. With
                        // "base" and "ed1", a cover "c.jpg" becomes "base/ed1/c.jpg".
                        path = editionListPath + "/" + edition.getPath() + "/";
                    }

                    // Ids are lowercased, so editions whose ids differ only in case share one
                    // Book.
                    Book book = realm.where(Book.class).equalTo("id", edition.getId().toLowerCase()).findFirst();

                    if ( book == null) {
                        book = new Book();
                        book.setId( edition.getId().toLowerCase() );
                    } else {
                        // Lists on an existing book are emptied so that they are rebuilt from this
                        // index instead of growing on every run.
                        book.getCategories().clear();
                        book.getAuthors().clear();
                        book.getPreviewImages().clear();
                        book.getPermissions().clear();
                        book.getSubscriptions().clear();

                        String version = book.getVersion();
                        // Keeps only the part before the first dot, so "3.1" becomes "3". This
                        // makes it comparable with latestVersion below.
                        if ( version.contains(".") ) book.setVersion( org.apache.commons.lang3.StringUtils.substringBefore( version, "." ) );
                    }

                    String latestVersion = edition.getVersion();
                    // Uses the same truncation as the stored version: "4.0" becomes "4".
                    if ( latestVersion.contains(".") ) latestVersion = org.apache.commons.lang3.StringUtils.substringBefore( latestVersion, "." );
                    book.setLatestVersion( latestVersion );

                    book.setTitle( edition.getTitle() );
                    book.setSubtitle( edition.getSubtitle() );

                    // A book that fails here is not added to editionIds. If its state value is at
                    // most DOWNLOADINPROGRESS, deleteInvalidBooks then removes it.
                    try {

                        book.setValidFrom(ChannelIndexParser.dateFormat.parse(edition.getValidFrom()));
                        book.setValidTo(ChannelIndexParser.dateFormat.parse(edition.getValidTo()));
                        // Replacing the comma lets both "9,99" and "9.99" parse to 9.99.
                        BigDecimal price = (BigDecimal) df.parse(edition.getPrice().replace(",", "."));
                        // 9.99 × 100 = 999.00, and longValue drops any fraction left over, so the
                        // price is stored in whole cents.
                        BigDecimal priceInCent = price.multiply(BigDecimal.valueOf(100));
                        book.setPrice(priceInCent.longValue());

                    } catch (Exception e) {
                        Log.e("SELTATEC", "skipped book with id "+edition.getId()+" because of invalid dates or price: "+e.getMessage());
                        continue;
                    }

                    // The text is compared case-insensitively with "true", and any other text
                    // means not public.
                    book.setPublic(edition.getPublicFlag().toLowerCase().equals("true"));
                    book.setCover(path + edition.getCover());
                    // The small cover gets the same path as the full cover.
                    book.setCoverSmall(path + edition.getCover());
                    // Lies outside the try above. The size text must be a decimal integer within
                    // int range.
                    book.setDownloadSize(Integer.parseInt(edition.getDownload().getSize()));
                    book.setDownloadUrl(path + edition.getDownload().getFile());
                    // A missing page_count is stored as 0.
                    book.setPageLength(edition.getPageCount() == null ? 0 : edition.getPageCount());
                    book.setIsbn(edition.getIsbn());
                    book.setArticlenumber(edition.getOrderingNumber());

                    // Set the Edition from the XML as Edition
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(edition.getEditionNumber())) {
                        // The literal "null / null" is treated like a missing edition number.
                        book.setEdition(edition.getEditionNumber().equals("null / null") ? null : edition.getEditionNumber());
                    } else {
                        book.setEdition(null);
                    }

                    if (edition.getPreviews() != null && edition.getPreviews().getImages() != null) {
                        for (String previewImage : edition.getPreviews().getImages()) {
                            book.getPreviewImages().add(path + previewImage);
                        }
                    }

                    // Convert Permission IDs into String values
                    if (edition.getPermissions().getPermissions() != null && edition.getPermissions().getPermissions() != null) {
                        for (ChannelIndexParserResponse.EditionList.Edition.Permissions.Permission permission : edition.getPermissions().getPermissions()) {
                            // Permission ids missing from the global list are dropped without a
                            // log entry.
                            String permStr = tmpPermissionList.get(permission.getId());
                            if (permStr != null) {
                                Log.d("SELTATEC", "-----> adding permission " + permStr + " to book " + book.getTitle());
                                book.getPermissions().add(permStr);
                            }
                        }
                    }

                    // Convert Subscription IDs into String identifier
                    if (edition.getSubscriptions().getSubscriptions() != null && edition.getSubscriptions().getSubscriptions() != null) {
                        for (ChannelIndexParserResponse.EditionList.Edition.Subscriptions.Subscription subscription : edition.getSubscriptions().getSubscriptions()) {
                            // An untyped subscription is resolved to its global identifier and
                            // dropped if that id is unknown. A typed one is stored by its raw id.
                            if (org.apache.commons.lang3.StringUtils.isBlank(subscription.getType())) {
                                String subStr = tmpSubscriptionList.get(subscription.getId());
                                if (subStr == null) {
                                    continue;
                                }
                                book.getSubscriptions().add(subStr);
                            } else {
                                book.getSubscriptions().add(subscription.getId());
                            }
                        }
                    }

                    book.setLongtext(edition.getDescription());
                    // Missing authors are stored as an empty string, not null.
                    book.setAllAuthors(edition.getAuthors() == null ? "" : edition.getAuthors());
                    book.setPublisher(edition.getPublisher());

                    // we have to add the book to the category "all" if no other category is set
                    if (edition.getCategories().getCategories() == null) {
                        addCategoryToBook(book, cat);
                    } else {
                        // Each id is matched against the stored categories, and addCategoryToBook
                        // adds the matching category's ancestors as well.
                        for (String catId : edition.getCategories().getCategories()) {
                            // Looks up categories in the database. The root tree from this run is
                            // passed to realm.copyToRealmOrUpdate before this loop starts.
                            BookCategory foundCat = realm.where(BookCategory.class).equalTo("id", catId).findFirst();
                            if (foundCat != null) {
                                addCategoryToBook(book, foundCat);
                            } else {
                                Log.e("SELTATEC", "could not set category " + catId + " for book " + book.getId());
                            }
                        }
                    }

                    // Writes new books and saves the changes to existing ones under their primary
                    // key.
                    realm.copyToRealmOrUpdate(book);
                    editionIds.add(book.getId());

                }

                // delete invalid Books either because of dates or download states
                deleteInvalidBooks( realm, editionIds );
                // delete categories that no book refers to anymore
                deleteOrphanedCategories( realm );

                // update Installation State of all books that have a stored local state (can be different from online state like paid, deleted, downloading, etc)
                RealmResults<Book> booksInDatabase = realm.where(Book.class).findAll();
                RealmResults<BookCategory> categoriesInDatabase = realm.where(BookCategory.class).findAll();
                DatabaseManager databaseManager = new DatabaseManager(application);

                // Runs after the deletions, so only books that remain get a local state applied.
                for ( Book book : booksInDatabase ) {
                    Seltatec localbook = databaseManager.findBook( book.getId());
                    // Books without a local record keep the installation state they already had.
                    if ( localbook != null ) {
                        if ( localbook.getGeneralState() == Seltatec.StateGeneral.StateGeneralDeleted ) {
                            book.setInstallationState(Book.InstallationState.DELETED.getValue());
                        } else if (localbook.getInstallationState() == Seltatec.StateInstallation.StateInstallationDownloading ) {
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        } else if ( localbook.getInstallationState() == Seltatec.StateInstallation.StateInstallationDownloaded ) {
                            book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                        } else if ( localbook.getInstallationState() == Seltatec.StateInstallation.StateInstallationUnzipped ) {
                            // Any other local state leaves the installation state as it is.
                            book.setInstallationState(Book.InstallationState.INSTALLED.getValue());
                        }

                        // check if this book has been flagged as paid
                        if (!book.isPaid() && localbook.isPaid()) {
                            book.setPaid(true);
                            if ( book.getInstallationState() == Book.InstallationState.NONE.getValue() ) {
                                // A newly paid book that was never installed is queued as
                                // DOWNLOADPENDING.
                                book.setInstallationState( Book.InstallationState.DOWNLOADPENDING.getValue() );
                            }
                        }

                        // The local record is removed once merged, so each record is applied to a
                        // book only once.
                        databaseManager.deleteBook( book.getId() );
                    }
                }

                // Reached only if every step above succeeded.
                realm.commitTransaction(); // commit all changes
                } finally {
                    // Also on a runtime failure: closing ends a transaction still open.
                    realm.close();
                }
            }
        } catch (IOException e1) {
            // Covers network and response conversion errors. The Realm has not been opened at this
            // point, so nothing is written.
            Log.d("SELTATEC", "general error during channelindex parsing: "+e1.getMessage());
            e1.printStackTrace();
        }
    }
}
