/*
 * Shows an EPUB book in a WebView that runs a JavaScript reader page, and turns taps, swipes and
 * menu choices into JavaScript calls on that page. The page and the book are served from a fixed
 * https origin by shouldInterceptRequest, which reads the app's assets and the book's epub.epub
 * file. The page reports back through JsInterface, whose calls are posted to the main thread.
 * There they fill the chapter list and store the reading position in Realm. Reader mode, font,
 * font size and line height are kept as indexes, saved to shared preferences on every change, and
 * sent to the page once it has loaded.
 */
package de.seltatec.android.view.reader.epubreader;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity.SubmenuItem;
import de.seltatec.android.view.reader.epubreader.chapters.EpubChapter;
import de.seltatec.android.view.reader.epubreader.chapters.EpubChaptersFragment;
import de.seltatec.android.view.reader.epubreader.chapters.EpubChaptersFragment.EpubChapterSelectionListener;
import de.seltatec.android.view.reader.epubreader.settings.EpubSettingsFragment;
import de.seltatec.android.view.reader.epubreader.settings.EpubSettingsFragment.EpubSetttingsChangeListener;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpubReaderFragment extends Fragment implements ReaderContainerActivity.MenuDatasource, EpubChapterSelectionListener, EpubSetttingsChangeListener {

	// The page's origin: shouldInterceptRequest answers it with the assets and the book's epub.epub,
	// so the page and the book's content get no access to the device's files.
	private static final String PAGE_ORIGIN = "https://appassets.androidplatform.net/";

	/**
	 * Set in onActivityCreated from the arguments or the saved state; bookDir is the folder under
	 * the application's books path that holds epub.epub.
	 */
	private String bookId;
	private String bookDir;

	/**
	 * Realm-managed record read from bookRealm by id; ready reads its last EPUB position and
	 * saveLastPosition writes it.
	 */
	private Book book;
	private Realm bookRealm;
	private SeltatecAndroidApplication app;
	private SharedPreferences preferences;
	private FrameLayout contentLayout;
	private GestureDetector gestureDetector;
	/**
	 * Created in onCreate on the main thread; JavaScript interface calls arrive on another thread
	 * and are posted here before they touch views, fields or Realm.
	 */
	private Handler handler;
	/**
	 * Start point from the arguments, used once by ready and then cleared. initialTarget wins over
	 * initialChapter, and both are dropped when the fragment is restored from saved state.
	 */
	private String initialTarget;
	private String initialChapter;

	private WebView webView;

	private EpubChaptersFragment chaptersFragment;
	private EpubSettingsFragment settingsFragment;
	private List<SubmenuItem> submenuItems;
	/**
	 * Top-level chapters with nested children, cleared and refilled in place by loadChapters each
	 * time the page sends its table of contents.
	 */
	private ArrayList<EpubChapter> chapters = new ArrayList<EpubChapter>();
	/**
	 * Latest position, title and href reported by the page through pageChanged; lastPosition stays
	 * null until the page reports or an initial target is applied.
	 */
	private String lastPosition = null;
	private String chapterTitle = null;
	private String chapterHref = null;

	/**
	 * Indexes into the mode, fonts, fontSizes and lineHeights; the values here are used only when
	 * no preference is stored. readerMode 0 is day and any other value is night.
	 */
	private int readerMode = 0;
	private int fontIndex = 0;
	private int fontSizeIndex = 1;
	private int lineHeightIndex = 1;

	/**
	 * Becomes true once the reader page has finished loading and loadEpub has been sent. Until
	 * then the setters only store their values, and loadEpub later passes them all at once.
	 */
	private boolean pageLoaded = false;

	/**
	 * Index 0 is the default choice; setFontIndex marks exactly one entry as selected and passes
	 * its CSS name to the page.
	 */
	private ArrayList<EpubFont> fonts = new ArrayList<EpubFont>() {{
		add(new EpubFont("Original", "", false));
		add(new EpubFont("Georgia", "Georgia", false));
		add(new EpubFont("Helvetica", "HelveticaNeue", false));
		add(new EpubFont("Times", "Times New Roman", false));
	}};

	/**
	 * Values handed to the page by index: with the default indexes of 1, the page gets font size 0
	 * and line height 2.
	 */
	private float[] fontSizes = new float[]{-1, 0, 1, 2, 3, 4};
	private float[] lineHeights = new float[]{1, 2, 4, 6, 8, 10};

	public static EpubReaderFragment newInstance(String bookId, String initialTarget, String initialChapter) {
		EpubReaderFragment f = new EpubReaderFragment();
		Bundle args = new Bundle();
		args.putString("BOOK_ID", bookId);
		args.putString("initialTarget", initialTarget);
		args.putString("initialChapter", initialChapter);
		f.setArguments(args);
		return f;
	}

	/**
	 * Builds one chapter from a JSON object with label and href, trimming the label. It recurses
	 * into the optional subitems array so nesting is kept; a missing label or href throws
	 * JSONException.
	 */
	private EpubChapter parseChapter(JSONObject json) throws JSONException {
		String title = StringUtils.trim(json.getString("label"));
		String href = json.getString("href");
		EpubChapter chapter = new EpubChapter(title, href);
		JSONArray subitems = json.optJSONArray("subitems");
		if (subitems != null) {
			for (int i = 0; i < subitems.length(); i++) {
				EpubChapter subChapter = parseChapter(subitems.getJSONObject(i));
				chapter.getChildren().add(subChapter);
			}
		}
		return chapter;
	}

	/**
	 * Exposed to the page as JSInterface; each method hands its work to the main thread through
	 * handler, so the fields it sets are only touched there.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void initializeChapters(final String chaptersJson) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loadChapters(chaptersJson);
				}
			});
		}

		@JavascriptInterface
		public void pageChanged(final String lastPosition, final String chapterTitle, final String chapterHref) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Stores the reported position and persists it straight away, so the book
					// reopens at the last page shown.
					EpubReaderFragment.this.lastPosition = lastPosition;
					EpubReaderFragment.this.chapterTitle = chapterTitle;
					EpubReaderFragment.this.chapterHref = chapterHref;
					saveLastPosition();
				}
			});
		}

		@JavascriptInterface
		public void ready() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Chooses the start point once the page is ready. An explicit target comes
					// first, then a chapter found by title with the stored position or null, then
					// the stored position; with none of these the page keeps its own start. Both
					// initial values are cleared, so a later ready call falls back to the stored
					// position.
					if (initialTarget != null) {
						lastPosition = initialTarget;
						initialTarget = null;
						initialChapter = null;
						webView.loadUrl("javascript:goto(" + JSONObject.quote(lastPosition) + ")");
					} else if (initialChapter != null) {
						if (StringUtils.isNotEmpty(book.getLastPositionEpub())) {
							webView.loadUrl("javascript:findCfiForChapterWithTitle(" + JSONObject.quote(initialChapter) + ", " + JSONObject.quote(book.getLastPositionEpub()) + ")");
						} else {
							webView.loadUrl("javascript:findCfiForChapterWithTitle(" + JSONObject.quote(initialChapter) + ", null)");
						}
						initialChapter = null;
						initialTarget = null;
					} else if (StringUtils.isNotEmpty(book.getLastPositionEpub())) {
						webView.loadUrl("javascript:goto(" + JSONObject.quote(book.getLastPositionEpub()) + ")");
					}
					// Asks the page for its table of contents, which comes back as JSON through
					// initializeChapters.
					webView.loadUrl("javascript:getToc()");
				}
			});
		}

	}

	/**
	 * Handle touch interaction
	 *
	 * @param xPos x touch position
	 */
	private void handleTap(float xPos) {
		// Splits the width into thirds: with a width of 900 the delta is 300. A tap at x below 300
		// turns back, above 600 turns forward, and anywhere in between toggles the header and
		// footer.
		int width = contentLayout.getWidth();
		int delta = width / 3;

		// previous page
		if (xPos < delta) {
			goToPreviousPage();
		}

		// next page
		else if (xPos > width - delta) {
			goToNextPage();
		}

		// toggle menu
		else {
			((ReaderContainerActivity) getActivity()).toggleHeaderFooter();
		}
	}

	private void navigateToChapter(BookChapter chapter, boolean hideMenu) {
		((ReaderContainerActivity) getActivity()).hideMenu();
		// The target is passed as a quoted JSON string, so quotes or backslashes in it stay inside
		// the argument.
		webView.loadUrl("javascript:goto(" + JSONObject.quote(chapter.getTarget()) + ");");
	}

	private void loadChapters(String chaptersJson) {
		// The list is cleared before parsing, so a JSONException part way through leaves only the
		// chapters parsed before it. The error is printed and not rethrown.
		try {
			JSONArray json = new JSONArray(chaptersJson);
			chapters.clear();
			for (int i = 0; i < json.length(); i++) {
				EpubChapter chapter = parseChapter(json.getJSONObject(i));
				chapters.add(chapter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void applySettings() {
		// Calls every setter so the background, the settings screen and the page all match the
		// current indexes; each setter also saves the preferences.
		setReaderMode(readerMode);
		setFontIndex(fontIndex);
		setFontSizeIndex(fontSizeIndex);
		setLineHeightIndex(lineHeightIndex);
	}

	private void goToPreviousPageAction() {
		goToPreviousPage();
	}

	private void goToNextPageAction() {
		goToNextPage();
	}

	private void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
		for (EpubFont f : fonts) {
			f.setSelected(false);
		}
		// fontIndex must be a valid index into fonts. The page is updated only after it has
		// loaded, and the settings screen only if it was already created.
		EpubFont f = fonts.get(fontIndex);
		f.setSelected(true);
		if (pageLoaded) {
			webView.loadUrl("javascript:setFont('" + f.getCssName() + "')");
		}
		if (settingsFragment != null) {
			settingsFragment.setFontIndex(this.fontIndex);
		}
		savePreferences();
	}

	private void setFontSizeIndex(int fontSizeIndex) {
		this.fontSizeIndex = fontSizeIndex;
		// An index outside fontSizes throws; the value is sent as a float, so index 1 sends 0.0.
		float fontSize = fontSizes[fontSizeIndex];
		if (pageLoaded) {
			webView.loadUrl("javascript:setFontSize(" + fontSize + ")");
		}
		if (settingsFragment != null) {
			settingsFragment.setFontSize(this.fontSizeIndex);
		}
		savePreferences();
	}

	private void setLineHeightIndex(int lineHeightIndex) {
		this.lineHeightIndex = lineHeightIndex;
		float lineHeight = lineHeights[lineHeightIndex];
		if (pageLoaded) {
			webView.loadUrl("javascript:setLineHeight(" + lineHeight + ")");
		}
		if (settingsFragment != null) {
			settingsFragment.setLineHeight(this.lineHeightIndex);
		}
		savePreferences();
	}

	private void goToPreviousPage() {
		String js = "javascript:gotoPreviousPage();";
		webView.loadUrl(js);
	}

	private void goToNextPage() {
		String js = "javascript:gotoNextPage();";
		webView.loadUrl(js);
	}

	private void setReaderMode(int mode) {
		// Mode 0 gives a white background and the day style; every other value gives black and the
		// night style. The background is set even before the page has loaded.
		if (mode == 0) {
			contentLayout.setBackgroundColor(Color.WHITE);
			if (pageLoaded) webView.loadUrl("javascript:setModeDay();");
		} else {
			contentLayout.setBackgroundColor(Color.BLACK);
			if (pageLoaded) webView.loadUrl("javascript:setModeNight();");
		}
		readerMode = mode;
		if (settingsFragment != null) {
			settingsFragment.setNightMode(this.readerMode);
		}
		savePreferences();
	}

	private void saveLastPosition() {
		// Nothing is written until a position is known; the write runs as a Realm transaction on
		// the main thread.
		if (lastPosition != null) {
			bookRealm.executeTransaction(new Realm.Transaction() {

				@Override
				public void execute(Realm realm) {
					book.setLastPositionEpub(lastPosition);
				}
			});
		}
	}

	private void loadPreferences() {
		// Stored indexes override the field defaults, then applySettings pushes them out. On a
		// fresh fragment pageLoaded is still false here, so no JavaScript is sent yet.
		readerMode = preferences.getInt("lvb_preferences_epubreader_mode", readerMode);
		fontIndex = preferences.getInt("lvb_preferences_epubreader_font", fontIndex);
		fontSizeIndex = preferences.getInt("lvb_preferences_epubreader_font_size", fontSizeIndex);
		lineHeightIndex = preferences.getInt("lvb_preferences_epubreader_line_height", lineHeightIndex);
		applySettings();
	}

	private void savePreferences() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("lvb_preferences_epubreader_mode", readerMode);
		editor.putInt("lvb_preferences_epubreader_font", fontIndex);
		editor.putInt("lvb_preferences_epubreader_font_size", fontSizeIndex);
		editor.putInt("lvb_preferences_epubreader_line_height", lineHeightIndex);
		// commit writes synchronously; because every setter calls this method, applySettings
		// writes the preferences four times.
		editor.commit();
	}

	// ---------- GestureListener for OnGestureListener

	private class GestureListener extends SimpleOnGestureListener {

		/**
		 * A fling counts as a page turn when it moves more than 120 pixels horizontally. It must
		 * also drift no more than 200 vertically and move faster than 200 per second horizontally.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			handleTap(e.getX());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffAbs = Math.abs(e1.getY() - e2.getY());
				// diff is start minus end, so a positive value means the finger moved left, which
				// turns to the next page. For example, moving from x 500 to x 300 gives a diff of
				// 200, which is above 120.
				float diff = e1.getX() - e2.getX();

				if (diffAbs > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// Left swipe
				if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					goToNextPageAction();
				}

				// Right swipe
				else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					goToPreviousPageAction();
				}

			} catch (Exception e) {
				// Any exception during the check is logged and the fling is ignored; the method
				// returns false in every case.
				Log.e("SELTATEC", "error on gestures");
			}
			return false;
		}
	}

	// ---------- Lifecycle Methods ----------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (SeltatecAndroidApplication) getActivity().getApplication();
		// Opens the Realm instance used for the book; onDestroy closes it.
		this.bookRealm = Realm.getDefaultInstance();
		this.handler = new Handler();
		this.gestureDetector = new GestureDetector(new GestureListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.epubreader, null);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation the initial target and chapter are dropped, so ready falls back to the
		// position stored on the book.
		if (savedInstanceState != null) {
			this.bookId = savedInstanceState.getString("BOOK_ID");
			this.initialTarget = null;
			this.initialChapter = null;
		} else {
			this.bookId = getArguments().getString("BOOK_ID");
			this.initialTarget = getArguments().getString("initialTarget", null);
			this.initialChapter = getArguments().getString("initialChapter", null);
		}

		this.bookDir = app.booksPath + File.separator + bookId;

		this.book = bookRealm.where(Book.class).equalTo("id", bookId).findFirst();
		// Records EPUB as the last reader mode used for this book.
		bookRealm.executeTransaction(new Realm.Transaction() {

			@Override
			public void execute(Realm realm) {
				book.setLastReaderMode(ReaderContainerActivity.ReaderMode.EPUB.name());
			}
		});

		// webView was assigned in onViewCreated, which runs before onActivityCreated, so it is
		// available here.
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		// JavaScript must be on both for the reader page and for the javascript: URLs that every
		// setter and navigation call uses.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsInterface(), "JSInterface");
		webView.clearCache(true);
		webView.clearHistory();
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		loadPreferences();

		// The guard keeps a repeated onActivityCreated on the same instance from reloading the
		// page.
		if (!pageLoaded) webView.loadUrl(PAGE_ORIGIN + "epubreader/index.html");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri url = request.getUrl();
				// Requests outside the page origin return null, so the WebView loads them itself.
				if (!url.toString().startsWith(PAGE_ORIGIN)) return null;
				try {
					// /epub.epub is read from the book folder. Every other path drops its leading
					// slash and opens that asset: /epubreader/index.html opens the asset
					// epubreader/index.html, with a MIME type guessed from the name.
					if (url.getPath().equals("/epub.epub")) return new WebResourceResponse("application/epub+zip", null, new FileInputStream(bookDir + "/epub.epub"));
					return new WebResourceResponse(URLConnection.guessContentTypeFromName(url.getPath()), "UTF-8", view.getContext().getAssets().open(url.getPath().substring(1)));
				} catch (IOException e) {
					// A missing file or asset yields an empty response with no data instead of an
					// exception.
					return new WebResourceResponse(null, null, null);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the first finished page sends loadEpub, with the book URL and all current
				// settings; after that, setting changes go through the setters' own JavaScript
				// calls.
				if (!pageLoaded) {
					String epubUrl = PAGE_ORIGIN + "epub.epub";
					EpubFont f = fonts.get(fontIndex);
					webView.loadUrl("javascript:loadEpub('" + epubUrl + "', " + readerMode + ", '" + f.getCssName() + "', " + fontSizes[fontSizeIndex] + ", " + lineHeights[lineHeightIndex] + ");");
					pageLoaded = true;
				}
			}

		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the book id is kept, so the initial target and chapter are not applied again after
		// a restore.
		outState.putString("BOOK_ID", this.bookId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Touches on the content area go to the gesture detector, which turns single taps and
		// horizontal flings into page turns or menu toggles.
		contentLayout = (FrameLayout) view.findViewById(R.id.layout_epubreader_content);
		contentLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		});
		webView = (WebView) view.findViewById(R.id.webview_epub);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the Realm opened in onCreate, from which book was read.
		bookRealm.close();
	}

	// -------------------- Implementations

	@Override
	public Fragment getFragment(int position) {
		// Items are matched by their localized title, and submenuItems must already be built by
		// getSubmenuItems. Each sub-screen is created once, the settings screen with the settings
		// of that moment; the setters pass later changes to it. Unknown titles give null.
		SubmenuItem item = submenuItems.get(position);
		if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_toc_title))) {
			if (chaptersFragment == null) {
				chaptersFragment = EpubChaptersFragment.newInstance(chapters);
				chaptersFragment.setSelectionListener(this);
			}
			return chaptersFragment;
		} else if (item.getTitle().equals(getResources().getString(R.string.lvb_epubreader_settings_title))) {
			if (settingsFragment == null) {
				settingsFragment = EpubSettingsFragment.newInstance(fonts, fontSizes, lineHeights, readerMode, fontIndex, fontSizeIndex, lineHeightIndex);
				settingsFragment.setChangeListener(this);
			}
			return settingsFragment;
		}
		return null;
	}

	@Override
	public List<SubmenuItem> getSubmenuItems() {
		// Built once: the table of contents is position 0 and the settings screen position 1, the
		// positions getFragment looks items up by.
		if (submenuItems == null) {
			submenuItems = new ArrayList<SubmenuItem>();
			SubmenuItem item;

			item = new SubmenuItem(getResources().getString(R.string.lvb_reader_toc_title), R.drawable.icon_button_chapters, false);
			submenuItems.add(item);

			item = new SubmenuItem(getResources().getString(R.string.lvb_epubreader_settings_title), R.drawable.icon_button_epub_settings, false);
			submenuItems.add(item);
		}
		return submenuItems;
	}

	@Override
	public void onChapterSelected(EpubChapter chapter) {
		((ReaderContainerActivity) getActivity()).hideMenu();
		// The chapter href becomes the goto target on the page.
		BookChapter bookChapter = new BookChapter();
		bookChapter.setTitle(chapter.getTitle());
		bookChapter.setTarget(chapter.getHref());
		navigateToChapter(bookChapter, true);
	}

	@Override
	public void onNightModeChanged(boolean nightMode) {
		// Night mode maps to 1 and day mode to 0.
		setReaderMode(nightMode ? 1 : 0);
	}

	/**
	 * Last title reported by the page; null until the first pageChanged.
	 */
	public String getChapterTitle() {
		return chapterTitle;
	}

	@Override
	public void onFontChanged(int fontIndex) {
		setFontIndex(fontIndex);
	}

	public String getChapterHref() {
		return chapterHref;
	}

	@Override
	public void onFontSizeChanged(int fontSizeIndex) {
		this.fontSizeIndex = fontSizeIndex;
		setFontSizeIndex(this.fontSizeIndex);
	}

	@Override
	public void onLineHeightChanged(int lineHeightIndex) {
		setLineHeightIndex(lineHeightIndex);
	}

}
