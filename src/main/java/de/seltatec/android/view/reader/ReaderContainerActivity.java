/*
 * Opens one book, looked up in Realm by its id, and shows it in a PDF or EPUB reader fragment
 * inside a shared container. On first open it prepares the book's files: it moves an EPUB download
 * into the book directory, or extracts a ZIP archive on a background task with a progress view.
 * After that it checks marker files to find which modes exist and picks the stored last mode or
 * the first one found. The current reader fragment also feeds the side menu's icon buttons and
 * detail fragments. In PDF mode it also drives the bookmark buttons and the seek bar, which
 * previews page thumbnails while dragging.
 */
package de.seltatec.android.view.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.GlideException;
import com.github.rubensousa.previewseekbar.PreviewSeekBar;
import com.github.rubensousa.previewseekbar.PreviewLoader;

import de.seltatec.android.GlideApp;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.StateDrawableBuilder;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.view.reader.epubreader.EpubReaderFragment;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReaderContainerActivity extends FragmentActivity implements PreviewLoader, com.github.rubensousa.previewseekbar.PreviewView.OnPreviewChangeListener {

    /**
     * Tint for unselected submenu icons; selected and pressed icons are drawn in white instead.
     */
    private final static int accentColor = Color.parseColor("#556A77");
    /**
     * Only a starting value: loadReaderModes overwrites it before setupViewer first runs on each
     * path through onCreate.
     */
    private ReaderMode readerMode = ReaderMode.PDF;
    /**
     * Filled by loadReaderModes, PDF first and then EPUB, from marker files on disk; more than one
     * entry is what enables the mode switch button.
     */
    public List<ReaderMode> availableReaderModes = new ArrayList<>();

    /**
     * Builds the path of the downloaded file as booksPath/<id>.<ext>, where ext is the text after
     * the last dot of the URL's last path segment, lowercased. Example: a URL ending in
     * "/files/Heft.EPUB" for id "42" gives booksPath + "/42.epub". If the segment has no dot,
     * StringUtils returns an empty extension and the name ends in a bare dot.
     */
    private String getBookFilePath(Book book) {
        String downloadExtension = org.apache.commons.lang3.StringUtils.substringAfterLast(Uri.parse(book.getDownloadUrl()).getLastPathSegment().toLowerCase(), ".");
        return ((SeltatecAndroidApplication) getApplication()).booksPath + File.separator + book.getId() + "." + downloadExtension;
    }

    public enum ReaderMode { PDF, EPUB }

    private ImageButton bookmarkLeftButton;
    private ImageButton bookmarkRightButton;

    private ImageButton menuButton;
    private ImageButton menuCloseButton;
    private ImageButton switchModeButton;
    private FrameLayout submenuContainer;
    private ViewGroup rootLayout;

    private TextView pageNumbersText;
    private TextView previewPageText;
    private ImageView previewImage;
    private PreviewSeekBar seekBar;

    private FrameLayout contentLayout;
    private FrameLayout progressPreviewLayout;

    /**
     * booksPath/<bookId>, set in onCreate; extracted or moved book files live here, and its
     * existence decides whether onCreate prepares files again.
     */
    private String bookDirectory;
    private String bookId;

    private View headerView;
    private View footerView;
    private View menuOverlayView;
    private View menuView;
    private TextView menuTitleText;
    private LinearLayout menuIconsLayout;

    private View progressView;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Created only in loadReaderModes when both modes exist, so they are read only behind the same
     * size check.
     */
    private IconDrawable epubIcon;
    private IconDrawable pdfIcon;

    private Realm realm;
    private Book book;

    /**
     * The reader fragment last passed to showFragment. Other methods cast it to MenuDatasource,
     * PdfReaderFragment or EpubReaderFragment, so it must be one of the two reader fragments.
     */
    private Fragment currentFragment;

    /**
     * Clears the side menu first, because its buttons and detail fragment came from the previous
     * fragment's datasource; openMenu rebuilds it from the new one. The switch button then shows
     * the icon of the mode you would switch to.
     */
    private <T extends Fragment & MenuDatasource> void showFragment(T fragment, String tag) {
        clearSubmenu();
        currentFragment = fragment;

        // add the fragment the first time, replace it with a slide animation when one with this tag already exists
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both readers use the same tag, so this finds whichever reader was added last, whatever
        // its type.
        boolean currentFragmentVisible = fragmentManager.findFragmentByTag(tag) != null;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (!currentFragmentVisible) {
            fragmentTransaction.add(contentLayout.getId(), currentFragment, tag);
        } else {
            fragmentTransaction.setCustomAnimations(de.seltatec.android.view.R.anim.slide_in_left, de.seltatec.android.view.R.anim.slide_out_right);
            fragmentTransaction.replace(contentLayout.getId(), currentFragment, tag);
        }
        fragmentTransaction.commit();

        // switchModeButton is only assigned when both modes exist, so this check keeps it from
        // being used while still null.
        if (availableReaderModes.size() > 1) {
            switchModeButton.setImageDrawable((this.readerMode == ReaderMode.PDF) ? epubIcon : pdfIcon);
        }
    }

    /**
     * The initial target and chapter only reach a newly created fragment; a reused fragment keeps
     * its own position.
     */
    private void setupViewer(String initialTarget, String initialChapter) {
        Log.i("SELTATEC", "------> setting up viewer with readerMode: " + readerMode + " and initialTarget: " + initialTarget + " and initialChapter: " + initialChapter + " availableReaderModes: " + org.apache.commons.lang3.StringUtils.join(availableReaderModes, ", "));

        if (readerMode == ReaderMode.PDF) {
            showPdfReader(initialTarget, initialChapter);
        } else {
            showEpubReader(initialTarget, initialChapter);
        }
    }

    /**
     * Used for EPUB downloads. It creates the one-level book directory, removes any earlier file
     * at the new path, and renames the download into place. Example: booksPath/42.epub becomes
     * booksPath/42/epub.epub, the marker loadReaderModes looks for.
     */
    private void moveBookFiles(String zipFilePath, String targetDirectoryPath, String newPath) {
        File targetDirectory = new File(targetDirectoryPath);

        if (!targetDirectory.exists()) {
            targetDirectory.mkdir();
        }
        if (new File(newPath).exists()) {
            new File(newPath).delete();
        }

        File zipFile = new File(zipFilePath);
        zipFile.renameTo(new File(newPath));

        // Same finishing order as a successful unzip. Marking the book opened stops the next
        // onCreate from preparing files again while the directory exists. loadReaderModes must run
        // before setupViewer because it sets readerMode.
        markBookOpened();
        loadReaderModes();
        setupViewer(null, null);
    }

    /**
     * beginDelayedTransition must come before the visibility changes so the framework animates
     * them as slides. GONE removes both bars from layout so the content can use the space.
     */
    private void setHeaderFooterVisible(boolean visible) {
        Transition headerAnimation = (new Slide(Gravity.TOP)).setDuration(200);
        headerAnimation.addTarget(de.seltatec.android.view.R.id.layout_reader_container_header);
        Transition footerAnimation = (new Slide(Gravity.BOTTOM)).setDuration(200);
        footerAnimation.addTarget(de.seltatec.android.view.R.id.layout_reader_container_footer);

        TransitionSet set = new TransitionSet()
            .addTransition(headerAnimation)
            .addTransition(footerAnimation);
        TransitionManager.beginDelayedTransition(rootLayout, set);

        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void hideHeaderFooter() {
        setHeaderFooterVisible(false);
    }

    private void showHeaderFooter() {
        setHeaderFooterVisible(true);
    }

    /**
     * The menu is built lazily and only when empty. showFragment clears it, so after a mode switch
     * the next open rebuilds it from the new fragment and selects the first item.
     */
    private void openMenu() {
        if (submenuItems.size() == 0) {
            buildSubmenu();
            selectSubmenu(1);
        }
        setMenuVisible(true);
    }

    /**
     * The overlay becomes INVISIBLE while the menu becomes GONE. toggleMenu reads the overlay's
     * visibility as the open/closed state.
     */
    private void setMenuVisible(boolean visible) {
        Transition menuTransition = (new Slide(Gravity.RIGHT)).setDuration(300);
        menuTransition.addTarget(de.seltatec.android.view.R.id.layout_reader_container_menu);
        Transition menuOverlayTransition = (new Fade(visible ? Fade.IN : Fade.OUT)).setDuration(300);
        menuOverlayTransition.addTarget(de.seltatec.android.view.R.id.layout_reader_container_menu_overlay);

        TransitionSet set = new TransitionSet().addTransition(menuTransition).addTransition(menuOverlayTransition);
        TransitionManager.beginDelayedTransition(rootLayout, set);

        menuOverlayView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toggleMenu() {
        if (menuOverlayView.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            openMenu();
        }
    }

    /**
     * Zero-based index of the shown submenu, -1 when none. Button tags and detail fragment tags
     * are one-based, so index 0 belongs to "submenuButton1" and "submenu1".
     */
    private int selectedSubmenu = -1;

    /**
     * Removes views by their one-based tags using the current list size, so it must run before
     * submenuItems is cleared. The detail fragment is found as "submenu" + (selectedSubmenu + 1)
     * and removed only if it still exists. The index is then reset to -1 so the next selectSubmenu
     * call is not skipped.
     */
    private void clearSubmenu() {
        for (int i = 1; i <= submenuItems.size(); i++) {
            ImageButton submenuButton = (ImageButton) menuIconsLayout.findViewWithTag("submenuButton"+i);
            menuIconsLayout.removeView(submenuButton);
        }
        View bottomMarginView = menuIconsLayout.findViewWithTag("submenuMarginBottom");
        menuIconsLayout.removeView(bottomMarginView);

        if (selectedSubmenu != -1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment menuDetailFragment = fragmentManager.findFragmentByTag("submenu" + (selectedSubmenu + 1));
            if (menuDetailFragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(menuDetailFragment);
                fragmentTransaction.commit();
            }
        }

        submenuItems.clear();
        selectedSubmenu = -1;
    }

    /**
     * Takes a one-based number. Reselecting the current item returns early, so its detail fragment
     * is not recreated. Example: num 2 gives index 1, marks "submenuButton2" selected, shows item
     * 1's title in upper case, and places getFragment(1) under tag "submenu2".
     */
    private void selectSubmenu(int num) {
        int index = num - 1;
        if (index == selectedSubmenu) {
            return;
        }
        for (int i = 1; i <= submenuItems.size(); i++) {
            ImageButton submenuButton = (ImageButton) menuIconsLayout.findViewWithTag("submenuButton"+i);
            submenuButton.setSelected(num == i);
        }

        this.selectedSubmenu = index;
        SubmenuItem selectedMenuItem = submenuItems.get(index);
        menuTitleText.setText(selectedMenuItem.getTitle().toUpperCase());

        MenuDatasource datasource = (MenuDatasource) currentFragment;
		Fragment menuDetailFragment = datasource.getFragment(index);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(submenuContainer.getId(), menuDetailFragment, "submenu"+num);
		fragmentTransaction.commit();
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it hides the menu and sets up the new
     * viewer; showFragment then drops the old menu contents.
     */
    public void setReaderMode(ReaderMode readerMode, String epubLocation, String epubChapter) {
        if (readerMode == this.readerMode) {
            return;
        }
        this.readerMode = readerMode;
        hideMenu();
        setupViewer(epubLocation, epubChapter);
    }

    /**
     * Carries the reading position across modes. From EPUB it passes the chapter href and title to
     * PDF. From PDF it prefers the EPUB location of the first hotspot article, then the current
     * chapter title, and otherwise passes nothing.
     */
    private void toggleReaderMode() {
    	if (currentFragment == null) {
    		return;
		}
        if (currentFragment instanceof EpubReaderFragment) {
            EpubReaderFragment epubReaderFragment = (EpubReaderFragment) currentFragment;
            String currentEpubLocation = epubReaderFragment.getChapterHref();
            String currentEpubChapter = epubReaderFragment.getChapterTitle();
            setReaderMode(ReaderMode.PDF, currentEpubLocation, currentEpubChapter);
        } else {
            PdfReaderFragment pdfReaderFragment = (PdfReaderFragment) currentFragment;
            HotspotArticle currentArticle = pdfReaderFragment.getFirstArticle();
            if (currentArticle != null) {
                setReaderMode(ReaderMode.EPUB, currentArticle.getEpubLocation(), null);
            } else {
                String currentChapterTitle = pdfReaderFragment.getCurrentChapterTitle();
                if (currentChapterTitle != null) {
					setReaderMode(ReaderMode.EPUB, null, currentChapterTitle);
                } else {
					setReaderMode(ReaderMode.EPUB, null, null);
                }
            }
        }
    }

    /**
     * The PDF fragment flips the bookmark itself and returns the new state, which the button then
     * mirrors. The bookmark buttons only become visible, and so clickable, after setBookmarkStates
     * receives non-null values.
     */
    private void updateLeftBookmark() {
        boolean isBookmarked = ((PdfReaderFragment) currentFragment).toggleLeftPageBookmark();
        bookmarkLeftButton.setSelected(isBookmarked);
    }

    private void updateRightBookmark() {
        boolean isBookmarked = ((PdfReaderFragment) currentFragment).toggleRightPageBookmark();
        bookmarkRightButton.setSelected(isBookmarked);
    }

    /**
     * Null hides a button with INVISIBLE, which keeps its layout space. A non-null value shows it
     * with that selected state. EPUB mode passes two nulls.
     */
    public void setBookmarkStates(Boolean leftIsBookmarked, Boolean rightIsBookmarked) {
        if (leftIsBookmarked != null) {
            bookmarkLeftButton.setVisibility(View.VISIBLE);
            bookmarkLeftButton.setSelected(leftIsBookmarked);
        } else {
            bookmarkLeftButton.setVisibility(View.INVISIBLE);
        }

        if (rightIsBookmarked != null) {
            bookmarkRightButton.setVisibility(View.VISIBLE);
            bookmarkRightButton.setSelected(rightIsBookmarked);
        } else {
            bookmarkRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaced by the datasource's list in buildSubmenu. Its size is also how clearSubmenu and
     * selectSubmenu find the tagged buttons.
     */
    private List<SubmenuItem> submenuItems = new ArrayList<>();

    /**
     * Adds one 44dp square button per item to the icon column, tagged "submenuButton1",
     * "submenuButton2" and so on. Each gets a 10dp bottom margin except the last, which gets 15dp,
     * followed by a 20dp spacer tagged for clearSubmenu. Example: three items get margins of 10,
     * 10 and 15dp.
     */
    private void buildSubmenu() {
        clearSubmenu();
        MenuDatasource datasource = (MenuDatasource) currentFragment;
		submenuItems = datasource.getSubmenuItems();

        int i = 1;
        for (final SubmenuItem submenuItem : submenuItems) {
            ImageButton button = new ImageButton(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(de.seltatec.android.core.utils.graphics.ImageUtils.dpToPx(this, 44), de.seltatec.android.core.utils.graphics.ImageUtils.dpToPx(this, 44));
            button.setLayoutParams(params);

            IconDrawable buttonIcon = new IconDrawable(this, submenuItem.getIconResId(), accentColor, null, null, 10);
            IconDrawable selectedButtonIcon = new IconDrawable(this, submenuItem.getIconResId(), Color.WHITE, null, null, 10);
            StateListDrawable buttonDrawable = new StateDrawableBuilder()
                    .setNormalDrawable(buttonIcon)
                    .setSelectedDrawable(selectedButtonIcon)
                    .setPressedDrawable(selectedButtonIcon)
                    .setDisabledDrawable(buttonIcon).build();

            button.setTag("submenuButton"+i);
            button.setImageDrawable(buttonDrawable);
            button.setSelected(false);
            button.setBackground(getResources().getDrawable(de.seltatec.android.view.R.drawable.button_menu_background));

            LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            buttonsParams.setMargins(0, 0, 0, de.seltatec.android.core.utils.graphics.ImageUtils.dpToPx(this, i == submenuItems.size() ? 15 : 10));
            button.setLayoutParams(buttonsParams);

            menuIconsLayout.addView(button);

            // Copies the one-based position into a final local so each listener keeps its own
            // number while i moves on.
            final int position = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectSubmenu(position);
                }
            });
            i++;
        }

        View marginViewInstance = new View(this);
        marginViewInstance.setTag("submenuMarginBottom");
        marginViewInstance.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, de.seltatec.android.core.utils.graphics.ImageUtils.dpToPx(this, 20)));
        menuIconsLayout.addView(marginViewInstance);
    }

    public void hideMenu() {
        setMenuVisible(false);
    }

    /**
     * Called by the reader fragments with seek bar units. It makes the page text and seek bar
     * visible, since onCreate starts the seek bar INVISIBLE.
     */
    public void showProgress(String progressText, int progress, int max) {
        pageNumbersText.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);

        pageNumbersText.setText(progressText);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }

    /**
     * Removing the listener stops drags from reaching onStopPreview while in EPUB mode. An
     * EpubReaderFragment already under the tag is reused; otherwise a new one is created with the
     * initial position.
     */
    private void showEpubReader(String initialTarget, String initialChapter) {
        seekBar.removeOnPreviewChangeListener(this);
        // EPUB mode has no footer, no page preview and no bookmark buttons.
        progressPreviewLayout.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        setBookmarkStates(null, null);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("readerfragment");
        if (fragment != null && (fragment instanceof EpubReaderFragment)) {
            showFragment(((EpubReaderFragment) fragment), "readerfragment");
        } else {
            showFragment(EpubReaderFragment.newInstance(bookId, initialTarget, initialChapter), "readerfragment");
        }
    }

    /**
     * Re-registers this activity as preview loader and change listener each time PDF mode is
     * shown, undoing what showEpubReader removed. Fragment reuse works the same way as for EPUB.
     */
    private void showPdfReader(String initialTarget, String initialChapter) {
        footerView.setVisibility(View.VISIBLE);
        seekBar.setPreviewEnabled(true);
        seekBar.attachPreviewFrameLayout(progressPreviewLayout);
        seekBar.setPreviewLoader(this);
        seekBar.addOnPreviewChangeListener(this);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("readerfragment");
        if (fragment != null && (fragment instanceof PdfReaderFragment)) {
            showFragment(((PdfReaderFragment) fragment), "readerfragment");
        } else {
            showFragment(PdfReaderFragment.newInstance(bookId, initialTarget, initialChapter), "readerfragment");
        }
    }

    private void refreshUi() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshUi();
        realm = Realm.getDefaultInstance();

        // A recreated activity takes the id from the saved state written in onSaveInstanceState; a
        // fresh start reads the BOOK_ID intent extra.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("BOOK_ID");
        } else {
            bookId = getIntent().getExtras().getString("BOOK_ID", null);
        }

        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        setContentView(de.seltatec.android.view.R.layout.reader_container);

        pageNumbersText = (TextView) findViewById(de.seltatec.android.view.R.id.textview_reader_container_pagenumbers);
        pageNumbersText.setText("");

        seekBar = (PreviewSeekBar) findViewById(de.seltatec.android.view.R.id.seekbar_reader_container_progress);
        seekBar.setVisibility(View.INVISIBLE);

        progressPreviewLayout = (FrameLayout) findViewById(de.seltatec.android.view.R.id.layout_reader_container_progress_preview);
        previewImage = (ImageView) findViewById(de.seltatec.android.view.R.id.imageview_reader_container_progress_preview);
        previewPageText = (TextView) findViewById(de.seltatec.android.view.R.id.textview_reader_container_progress_preview);

        rootLayout = (ViewGroup) findViewById(de.seltatec.android.view.R.id.layout_reader_container);

		menuView = findViewById(de.seltatec.android.view.R.id.layout_reader_container_menu);
		// On devices whose device_size resource reads SMALL, the menu fills the whole screen.
		boolean isSmallDevice = getResources().getString(de.seltatec.android.view.R.string.device_size).equals("SMALL");
		if (isSmallDevice) {
			menuView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		submenuContainer = (FrameLayout) findViewById(de.seltatec.android.view.R.id.layout_reader_container_menu_embed);
		menuTitleText = (TextView) findViewById(de.seltatec.android.view.R.id.textview_reader_container_menu_title);
		menuIconsLayout = (LinearLayout) findViewById(de.seltatec.android.view.R.id.layout_reader_container_menu_icons);

        menuOverlayView = findViewById(de.seltatec.android.view.R.id.layout_reader_container_menu_overlay);
        menuOverlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        bookmarkLeftButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_bookmark_left);
        bookmarkRightButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_bookmark_right);
        IconDrawable bookmarkInactive = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_bookmark_inactive, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 1);
        IconDrawable bookmarkActive = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_bookmark_active, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 1);
        StateListDrawable bookmarkLeftButtonDrawable = new StateDrawableBuilder()
                .setNormalDrawable(bookmarkInactive)
                .setSelectedDrawable(bookmarkActive)
                .setPressedDrawable(bookmarkActive)
                .setDisabledDrawable(bookmarkInactive).build();
        StateListDrawable bookmarkRightButtonDrawable = new StateDrawableBuilder()
                .setNormalDrawable(bookmarkInactive)
                .setSelectedDrawable(bookmarkActive)
                .setPressedDrawable(bookmarkActive)
                .setDisabledDrawable(bookmarkInactive).build();

        bookmarkLeftButton.setImageDrawable(bookmarkLeftButtonDrawable);
        bookmarkRightButton.setImageDrawable(bookmarkRightButtonDrawable);
        bookmarkLeftButton.setSelected(false);
        bookmarkRightButton.setSelected(false);
        bookmarkLeftButton.setVisibility(View.INVISIBLE);
        bookmarkRightButton.setVisibility(View.INVISIBLE);

        bookmarkLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLeftBookmark();
            }
        });
        bookmarkRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateRightBookmark();
            }
        });

        SeltatecAndroidApplication app = (SeltatecAndroidApplication) getApplication();
        bookDirectory = app.booksPath + File.separator + bookId;

        headerView = findViewById(de.seltatec.android.view.R.id.layout_reader_container_header);

        TextView mainTitleText = (TextView) findViewById(de.seltatec.android.view.R.id.textview_main_title);
        // Small devices leave the header title empty.
        if (getResources().getString(de.seltatec.android.view.R.string.device_size).equals("SMALL")) {
            mainTitleText.setText("");
        } else {
            mainTitleText.setText(book.getTitle());
        }

        ImageButton backButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_back);
        // If loading the icon throws IOException, the button keeps the image from the layout; the
        // click listener below is set either way.
        try {
            Drawable backDrawable = com.c.a.e.a(getAssets(), "icon_arrow_back.svg", -14540255, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary)).a(this);
            backButton.setImageDrawable(backDrawable);
        } catch (IOException e) {
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        footerView = findViewById(de.seltatec.android.view.R.id.layout_reader_container_footer);

        menuButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_menu);
        IconDrawable menuIcon = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_menu, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 3);
        menuButton.setImageDrawable(menuIcon);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        IconDrawable menuCloseIcon = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_menu_close, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 1);
        menuCloseButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_menu_close);
        menuCloseButton.setImageDrawable(menuCloseIcon);
        menuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        contentLayout = (FrameLayout) findViewById(de.seltatec.android.view.R.id.layout_reader_container_content);

        progressView = findViewById(de.seltatec.android.view.R.id.layout_reader_progress);
        progressText = (TextView) findViewById(de.seltatec.android.view.R.id.textview_reader_progress);
        progressBar = (ProgressBar) findViewById(de.seltatec.android.view.R.id.progressbar_reader_progress);

        // Files are prepared while the stored state is still DOWNLOADED, or whenever the book
        // directory is missing. The type comes from the download URL's extension compared
        // case-insensitively: EPUB files are moved, anything else is taken as a ZIP at
        // booksPath/<id>.zip.
        if (book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || !new File(bookDirectory).exists()) {
            if (org.apache.commons.lang3.StringUtils.substringAfterLast(book.getDownloadUrl(), ".").toUpperCase().equals("EPUB")) {
                String bookPath = getBookFilePath(book);
                String newPath = app.booksPath + File.separator + bookId;
                String epubFileName = "epub.epub";
                String epubFilePath = newPath + File.separator + epubFileName;

                moveBookFiles(bookPath, newPath, epubFilePath);

            } else {
                String zipFilePath = app.booksPath + File.separator + bookId + ".zip";
                String unzippedPath = bookDirectory + File.separator;
                UnzipTask unzipTask = new UnzipTask(zipFilePath, unzippedPath);
                unzipTask.execute();
            }
        } else {
            // Already prepared: modes are read and the viewer shown straight away, with no file
            // work.
            loadReaderModes();
            setupViewer(null, null);
        }
    }

    /**
     * Realm only allows changes to a managed object inside a write transaction, and book was
     * loaded from this realm.
     */
    private void markBookOpened() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                book.setInstallationState(Book.InstallationState.OPENED.getValue());
            }
        });
    }

    /**
     * A mode counts as available when its marker file exists: downloads/seite_1.pdf for PDF,
     * epub.epub for EPUB. The book's stored last mode wins only if it is available. Example: only
     * epub.epub exists and the stored mode is "PDF", so the list is [EPUB] and the mode becomes
     * EPUB.
     */
    private void loadReaderModes() {
        String markerPath = bookDirectory + File.separator + "downloads" + File.separator + "seite_1.pdf";
        if (new File(markerPath).exists()) {
            this.availableReaderModes.add(ReaderMode.PDF);
        }

        markerPath = bookDirectory + File.separator + "epub.epub";
        if (new File(markerPath).exists()) {
            this.availableReaderModes.add(ReaderMode.EPUB);
        }

        String bookReaderMode = book.getLastReaderMode();
        if (bookReaderMode != null && availableReaderModes.contains(ReaderMode.valueOf(bookReaderMode))) {
            this.readerMode = ReaderMode.valueOf(bookReaderMode);
        } else {
            this.readerMode = availableReaderModes.get(0);
        }

        //NOTE: only show the switch button when both pdf and epub are available
        if (availableReaderModes.size() > 1) {
            IconDrawable separatorIcon = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_separator, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 1);
            ImageButton separatorButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_separator);
            separatorButton.setImageDrawable(separatorIcon);
            separatorButton.setVisibility(View.VISIBLE);

            epubIcon = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_epub, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 4);
            pdfIcon = new IconDrawable(this, de.seltatec.android.view.R.drawable.icon_pdf, getResources().getColor(de.seltatec.android.view.R.color.colorPrimary), null, null, 8);
            switchModeButton = (ImageButton) findViewById(de.seltatec.android.view.R.id.image_button_reader_container_switch_mode);
            switchModeButton.setImageDrawable((readerMode == ReaderMode.PDF) ? epubIcon : pdfIcon);
            switchModeButton.setVisibility(View.VISIBLE);
            switchModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleReaderMode();
                }
            });
        }
    }

    /**
     * Extracts the book archive into the book directory off the UI thread and reports file counts
     * to the progress view. filesDone counts only non-directory entries. failed tells
     * onPostExecute whether to open the reader or close the activity.
     */
    private class UnzipTask extends AsyncTask<Void, Integer, Void> {
        private String zipPath;
        private String targetPath;
        private int totalFiles = 1;
        private int filesDone = 0;
        private boolean failed = false;

        public UnzipTask(String zipPath, String targetPath) {
            this.zipPath = zipPath;
            this.targetPath = targetPath;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                File targetDirectory = new File(targetPath);

                if (!targetDirectory.exists()) {
                    targetDirectory.mkdir();
                }

                ZipFile zip = new ZipFile(zipPath);
                Enumeration entries = zip.entries();

                int bufferSize = 16384;
                byte[] buffer = new byte[bufferSize];

                // The maximum counts every entry, including directories and skipped ones, while
                // progress counts only extracted files. Example: 10 entries with 2 directories end
                // at 8 of 10.
                totalFiles = zip.size();
                // Views may only be touched on the UI thread, so the maximum is set through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(totalFiles);
                    }
                });

                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                    String entryName = zipEntry.getName();
                    File entryFile = new File(targetDirectory, entryName);
                    // destFile is the entry's parent directory. "pages/p1.pdf" gives
                    // target/pages/, "a.txt" gives the target itself, and the directory entry
                    // "thumb/" gives target/thumb/.
                    File destFile = resolveEntryParent(entryName, targetDirectory);

                    // Entries whose canonical path, or whose parent's path, falls outside the
                    // target directory are logged and not written.
                    if (!isInsideDirectory(entryFile, targetDirectory) || !isInsideDirectory(destFile, targetDirectory)) {
                        Log.w("SELTATEC", "skipping archive entry outside of target directory: " + entryName);
                        continue;
                    }

                    // mkdirs creates any missing parent directories; for a directory entry this
                    // creates the directory itself.
                    if (!destFile.exists()) {
                        destFile.mkdirs();
                    }

                    if (!zipEntry.isDirectory()) {
                        filesDone++;
                        publishProgress(filesDone);

                        // Copies the entry in 16 KB chunks through the shared buffer. Progress is
                        // published before the copy, so the count includes the file being written.
                        BufferedOutputStream dest = new BufferedOutputStream(
                                new FileOutputStream(entryFile));
                        BufferedInputStream is = new BufferedInputStream(zip.getInputStream(zipEntry)); int bytesRead;

                    while ((bytesRead = is.read(buffer)) > 0) {
                        dest.write(buffer, 0, bytesRead);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                    }
                }
                zip.close();

                // rename the thumb directory to thumbs
                String thumbsDirectoryPath = targetPath + File.separator + "thumb";
                File thumbsDirectory = new File(thumbsDirectoryPath);
                if (thumbsDirectory.exists()) {
                    thumbsDirectory.renameTo(new File(targetPath + File.separator + "thumbs"));
                }
            } catch (Exception e) {
                // Any failure stops the remaining entries. onPostExecute then keeps the archive
                // and the DOWNLOADED state and closes the reader, so the next open extracts again.
                Log.e("SELTATEC", "error while unzipping archive", e);
                failed = true;
            }
            return null;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator
         * stops a sibling such as /books/42x from counting as inside /books/42. An IOException
         * here reaches the outer catch and marks the task failed.
         */
        private boolean isInsideDirectory(File file, File directory) throws IOException {
            String basePath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        }

        /**
         * Keeps everything up to and including the last '/', or nothing when there is none, and
         * resolves it under the target directory.
         */
        private File resolveEntryParent(String entryName, File dest) {
            String entryParentPath = entryName.substring(0, entryName.lastIndexOf('/') + 1);
            return new File(dest, entryParentPath);
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress view is visible before any
         * entry is read.
         */
        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            progressText.setText("Entpacke Dateien...");
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(filesDone);
            String progressMessage = getResources().getString(de.seltatec.android.view.R.string.lvb_reader_progress_unzipping, filesDone, totalFiles);
            progressText.setText(progressMessage);
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (failed) {
                ((SeltatecAndroidApplication) getApplication()).showToast("Die Publikation konnte nicht entpackt werden.", Toast.LENGTH_LONG);
                finish();
                return;
            }
            // delete the zipfile
            new File(zipPath).delete();

            progressView.setVisibility(View.GONE);

            markBookOpened();
            loadReaderModes();
            setupViewer(null, null);
        }
    }

    /**
     * Closes the Realm instance opened in onCreate; book is managed by it and cannot be read after
     * this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }

    /**
     * Stores the id so a recreated activity reloads the same book in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("BOOK_ID", bookId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            refreshUi();
        }
    }

    /**
     * The seek bar is zero-based and pages are one-based, so progress 4 opens page 5. It reads the
     * seek bar's current progress rather than the progress argument.
     */
    @Override
    public void onStopPreview(com.github.rubensousa.previewseekbar.PreviewView sp, int progress) {
        if (readerMode == ReaderMode.PDF) {
            ((PdfReaderFragment) currentFragment).showPage(seekBar.getProgress() + 1);
        }
    }

    @Override
    public void onStartPreview(com.github.rubensousa.previewseekbar.PreviewView sp, int progress) {
    }

    @Override
    public void onPreview(com.github.rubensousa.previewseekbar.PreviewView sp, int progress, boolean fromUser) {
    }

    @Override
    public void loadPreview(long currentPosition, long max) {
        if (!(currentFragment instanceof PdfReaderFragment)) {
            return;
        }
        // The position is 0-based like the seek bar, so position 4 previews page 5. Outside PDF
        // mode nothing is previewed.
        long pageNumber = currentPosition + 1;
        PdfReaderFragment fragment = (PdfReaderFragment) currentFragment;
        String thumbPath = fragment.getThumbnailPath(pageNumber);

        // A signature built from the current time gives each request a new cache key, so Glide
        // loads the thumbnail again instead of reusing a cached one.
        GlideApp.with(this)
                .asBitmap()
                .load(thumbPath)
                .dontTransform()
                .signature(new com.bumptech.glide.signature.ObjectKey(new Date().getTime()))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Fits the preview to the image view's width and keeps the bitmap's aspect
                        // ratio with integer math. Example: a 600x800 bitmap in a 150px-wide view
                        // gives a height of 800*150/600 = 200px, and the preview frame becomes
                        // 25dp plus 200px tall.
                        int desiredWidth = previewImage.getWidth();
                        int desiredHeight = resource.getHeight() * previewImage.getWidth() / resource.getWidth();

                        ViewGroup.LayoutParams params = previewImage.getLayoutParams();
                        params.width = desiredWidth;
                        params.height = desiredHeight;

                        previewImage.requestLayout();

                        progressPreviewLayout.getLayoutParams().height = de.seltatec.android.core.utils.graphics.ImageUtils.dpToPx(getApplicationContext(), 25) + desiredHeight;
                        progressPreviewLayout.requestLayout();

                        // Returning false lets Glide still put the bitmap into previewImage after
                        // the resize.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(previewImage);

        // Formats the one-based page number into the page label string resource.
        String previewMessage = String.format(getResources().getString(de.seltatec.android.view.R.string.lvb_reader_toc_page), Long.toString(pageNumber));
        previewPageText.setText(previewMessage);
    }

    /**
     * Uses the footer's visibility as the shared state. In EPUB mode the footer is GONE, so a
     * toggle shows both header and footer.
     */
    public void toggleHeaderFooter() {
        if (footerView.getVisibility() == View.VISIBLE) {
            hideHeaderFooter();
        } else {
            showHeaderFooter();
        }
    }

    /**
     * Implemented by the reader fragments. getFragment takes the zero-based position of an item in
     * the list returned by getSubmenuItems.
     */
    public interface MenuDatasource {

        List<SubmenuItem> getSubmenuItems();

        Fragment getFragment(int position);

    }

    /**
     * One menu entry: its icon is tinted in buildSubmenu and its title is shown in upper case as
     * the menu header when selected.
     */
    public static class SubmenuItem {

        private int iconResId;
        private String title;
        private boolean highlighted;

        public SubmenuItem(String title, int iconResId, boolean highlighted) {
            this.title = title;
            this.iconResId = iconResId;
            this.highlighted = highlighted;
        }

        public String getTitle() {
            return title;
        }

        public int getIconResId() {
            return iconResId;
        }

    }

}
