/*
 * Shows one stored book, identified by the "bookId" intent extra, and drives its download, update,
 * reading and deletion. onCreate fills the views once from the Realm Book and registers a change
 * listener. Every later change to that record runs refreshDownloadState, which updates the button
 * label, the options menu and the circular progress overlay. A button click branches on the
 * installation state: books that are not on the device go through the access checks
 * (handleBookAction, openBook, requestOnlineAccess), and books already downloaded open in the
 * reader. Every branch acts on the same shared book, realm and application providers.
 */
package de.seltatec.android.view.books;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.ParcelableSpan;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Book.InstallationState;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.common.ContentSizedGridView;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.xml.sax.XMLReader;

public class BookDetailActivity extends BasicActivity implements BookPreviewAdapter.ClickListener {
	
	/**
	 * Static and shared by all instances; it uses the default locale, so the month name follows
	 * the device language.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
	
	private String bookId;
	/**
	 * Live Realm object. It is read on the UI thread and written only inside
	 * realm.executeTransaction.
	 */
	private Book book;
	/**
	 * Created on the main thread in onCreate. It schedules the delayed hiding of the progress
	 * overlay.
	 */
	private Handler handler;
	
	private ImageView coverImage;
	private TextView titleView;
	private TextView subtitleView;
	private TextView publicationDateView;
	private Button downloadButton;
	private ContentSizedGridView infoGridView;
	private TextView descriptionLabelView;
	private TextView descriptionView;
	private TextView previewLabelView;
	private RecyclerView previewRecyclerView;
	
	//Update progress
	private RealmChangeListener bookChangeListener;
	private View progressContainer;
	private CircleProgressView circleProgressView;
	/**
	 * Set while this screen has seen a DOWNLOADINPROGRESS state. It lets the 100% animation play
	 * only for a download that was watched here.
	 */
	private boolean isWaitingForDownload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		//Read intent data
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		// findFirst yields null when no Book has this id, so the extra must name a stored book or
		// the first dereference below fails.
		book = realm.where(Book.class).equalTo("id", bookId).findFirst();
		handler = new Handler();
		
		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle("");
		
		//Views
		coverImage = (ImageView) findViewById(R.id.imageview_book_detail_cover);
		titleView = (TextView) findViewById(R.id.textview_book_detail_title);
		subtitleView = (TextView) findViewById(R.id.textview_book_detail_subtitle);
		publicationDateView = (TextView) findViewById(R.id.textview_book_detail_publication_date);
		downloadButton = (Button) findViewById(R.id.button_book_detail_download);
		descriptionLabelView = (TextView) findViewById(R.id.textview_book_detail_description_label);
		descriptionView = (TextView) findViewById(R.id.textview_book_detail_description);
		previewLabelView = (TextView) findViewById(R.id.textview_book_detail_preview_label);
		previewRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_book_detail_preview);
		
		titleView.setText(book.getTitle());
		
		//Subtitle
		if (org.apache.commons.lang3.StringUtils.isNotBlank(book.getSubtitle())) {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(book.getSubtitle());
		} else {
			subtitleView.setVisibility(View.GONE);
		}
		
		//Published at date
		publicationDateView.setText(dateFormat.format(book.getValidFrom()));
		
		//Cover, sized to the loaded bitmap
		GlideApp.with(this)
			.asBitmap()
			.load(book.getCover())
			.dontTransform()
			.listener(new RequestListener<Bitmap>() {

				@Override
				public boolean onResourceReady(
						Bitmap bitmap, Object model,
						Target<Bitmap> bitmapImageViewTarget, DataSource dataSource,
						boolean isFirstResource) {
					int imageViewWidth = coverImage.getWidth();
					// Height is capped at 1.5 times the view width. The integer division runs
					// before ceil. Example: view 200 wide with a 400x800 bitmap gives min(300,
					// 400) = 300, then width 300*400/800 = 150. With an 800x400 bitmap it gives
					// min(300, 100) = 100 and width 200.
					int targetHeight = (int) Math.min(Math.round(imageViewWidth*1.5), Math.ceil(imageViewWidth*bitmap.getHeight()/bitmap.getWidth()));
					int targetWidth = targetHeight*bitmap.getWidth()/bitmap.getHeight();
					ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
					layoutParams.width = targetWidth;
					layoutParams.height = targetHeight;
					coverImage.requestLayout();
					// Returning false lets Glide go on and put the bitmap into coverImage.
					return false;
				}
				

				@Override
				public boolean onLoadFailed(GlideException exception,
						Object model, Target<Bitmap> target,
						boolean isFirstResource) {
					// False keeps Glide's default failure handling; the layout size stays
					// unchanged.
					return false;
				}
				
			})
			.into(coverImage);
		
		//Update progress
		progressContainer = findViewById(R.id.view_progreess_book_detail);
		circleProgressView = (CircleProgressView) findViewById(R.id.circleview_book_detail);
		circleProgressView.setFillCircleColor(Color.WHITE);
		
		//Progress dialog
		progressDialog = new ProgressDialog(this);
		
		//Description
		if (org.apache.commons.lang3.StringUtils.isBlank(book.getLongtext())) {
			descriptionLabelView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
		} else {
			try {
				descriptionView.setText(Html.fromHtml(book.getLongtext(), null, new Html.TagHandler() {

					
					@Override
					public void handleTag(boolean opening, String tag,
							Editable output, XMLReader xmlReader) {
						// Runs only for tags the parser hands to the handler. A closing ul ends
						// the list with a line break, and each opening li starts a new line with a
						// bullet character.
						if (tag.equals("ul") && !opening) {
							output.append("\n");
						}
						if (tag.equals("li") && opening) {
							output.append("\n\u2022 ");
						}
					}
				}));
			} catch (Exception e) {
				//try again without custom tags
				descriptionView.setText(Html.fromHtml(book.getLongtext()));
			}
		}
		
		//Metadata
		infoGridView = (ContentSizedGridView) findViewById(R.id.gridview_book_detail_info);
		MetadataAdapter metadataAdapter = new MetadataAdapter(this, book.getMetadata());
		infoGridView.setAdapter(metadataAdapter);

		//Preview
		if (book.getPreviewImages().size() == 0) {
			previewLabelView.setVisibility(View.GONE);
			previewRecyclerView.setVisibility(View.GONE);
		} else {
			previewRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
			RecyclerView.ItemDecoration itemDecoration = new ItemRightOffsetDecoration(this, R.dimen.default_margin_content);
			previewRecyclerView.addItemDecoration(itemDecoration);
			// The adapter gets a snapshot array of the preview URLs. Click positions index into
			// this array and are passed on as initialImageIndex.
			BookPreviewAdapter previewAdapter = new BookPreviewAdapter(book.getPreviewImages().toArray(new String[book.getPreviewImages().size()]));
			previewAdapter.setClickListener(this);
			previewRecyclerView.setAdapter(previewAdapter);
		}
		
		//Action button
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadButtonClicked();
			}
	    });
		// Sets the first label before any change event arrives. The listener below covers later
		// state changes only.
		updateButtonLabel();
		
		bookChangeListener = new RealmChangeListener() {
	        @Override
	        public void onChange(Object element) {
	        	BookDetailActivity.this.refreshDownloadState();
	        }
	    };
	    // Fires on every commit that touches this Book, including those made by the download. It
	    // is removed again in onDestroy.
	    book.addChangeListener(bookChangeListener);
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Menu with delete item only when book was downloaded
		if (book != null && book.getInstallationState() >= InstallationState.DOWNLOADED.getValue()) {
			getMenuInflater().inflate(R.menu.menu_book_detail, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		//Remove book change listener
		if (book != null && bookChangeListener != null) {
			book.removeChangeListener(bookChangeListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			case R.id.menu_item_book_detail_delete: {
				confirmDeleteBook();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reports the screen to the statistics provider on each resume, not just on the first
		// creation.
		application.statisticsProvider.trackScreen(this, "Buchdetailseite", this.getClass().getName());
	}

	protected ProgressDialog progressDialog;
	
	@Override
	public void onItemClick(View view, int pos) {
		//Open preview activity
		Intent intent = new Intent(this, BookPreviewActivity.class);
		// BookPreviewActivity loads the same Book by this id, and pos selects the first page
		// shown.
		intent.putExtra("bookId", bookId);
		intent.putExtra("initialImageIndex", pos);
		startActivity(intent);
	}
	
	public void handleBookAction() {
		// A book opens directly when it is free (price 0), already paid, or covered by a
		// subscription of the current user. Otherwise access is requested online. The subscription
		// check is skipped when either provider is null.
		if (book.getPrice() == 0L || book.isPaid() || (application.storeProvider != null && application.loginProvider != null && application.storeProvider.hasSubscriptionAccess(application.loginProvider.getCurrentUser()))) {
			openBook();	
		} else {
			requestOnlineAccess();
		}
	}
	
	public void openBook() {
		//Public book?
		if (book.isPublic() || application.loginProvider.getCurrentUser() != null) {
			if (!WebUtils.isOnline(this)) {
				application.showNoInternetDialog(this);
				return;
			}
			// The download provider gets null as user when loginProvider is null.
			application.downloadProvider.startDownload(bookId, application.loginProvider != null ? application.loginProvider.getCurrentUser() : null, this);
		} else {
			application.loginProvider.showLoginDialog(this.getSupportFragmentManager(), new Runnable() {
				@Override
				public void run() {
					handleBookAction();
				}
			});
		}
	}
	
	private void requestOnlineAccess() {
		if (!WebUtils.isOnline(this)) {
			application.showNoInternetDialog(this);
			return;
		}
    	// The same login rule as openBook. After login, the whole check restarts through
    	// handleBookAction.
    	if (book.isPublic() || application.loginProvider.getCurrentUser() != null) {
			//Check if online access is possible for the book and if the user is authenticated
			if (application.storeProvider != null && application.loginProvider != null && application.loginProvider.getCurrentUser() != null && application.storeProvider.isPurchasable(book)) {
				//Show waiting dialog
				progressDialog.setMessage("Onlinezugriff läuft...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				// Not cancelable, so the user cannot act again until the validateSubscription
				// callback dismisses it.
				progressDialog.show();
				//Request access
				application.storeProvider.validateSubscription(application.loginProvider.getCurrentUser(), book.getId(), this, new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// isPaid is read again after validation. A subscription confirmed online
						// leads to the download, and anything else opens the shop dialog.
						if (book.isPaid()) {
							openBook();
						} else {
							showShopDownloadDialog();
						}
					}
				});
			} else {
				showShopDownloadDialog();
			}
    	} else {
    		application.loginProvider.showLoginDialog(getSupportFragmentManager(), new Runnable() {
				@Override
				public void run() {
					handleBookAction();
				}
			});
    	}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The store provider gets first claim on results, for example from a purchase flow. Only
		// results it does not handle reach super.
		if (application.storeProvider == null || !application.storeProvider.handleActivityResult(requestCode, resultCode, intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/*
	 * Update progress
	 */

	private void refreshDownloadState() {
		// Realm change callbacks may still arrive while book is null, so they are ignored then.
		if (book == null) return;
		
		updateButtonLabel();
		if (book.getInstallationState() == InstallationState.DOWNLOADINPROGRESS.getValue()) {
			isWaitingForDownload = true;
			showProgress();
			updateProgress();
		} else if (book.getInstallationState() >= InstallationState.DOWNLOADED.getValue() && isWaitingForDownload) {
			//Update state to 100%
			circleProgressView.setValueAnimated(100);
			//Hide progress bar after 1 second
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					isWaitingForDownload = false;
				}
			}, 1000);
        } else {
        	// Covers other states, and a finished download that was never watched here; the
        	// overlay simply stays hidden.
        	hideProgress();
        }
	}
	
	private void showProgress() {
		progressContainer.setVisibility(View.VISIBLE);
		circleProgressView.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		progressContainer.setVisibility(View.GONE);
		circleProgressView.setVisibility(View.GONE);
	}
	
	private void updateButtonLabel() {
		String buttonLabel = null;
		if (book.getInstallationState() == InstallationState.DOWNLOADED.getValue()
			|| book.getInstallationState() == InstallationState.INSTALLED.getValue()
			|| book.getInstallationState() == InstallationState.OPENED.getValue()) {
			buttonLabel = "Lesen";
		} else if (book.getInstallationState() == InstallationState.DOWNLOADINPROGRESS.getValue()) {
			buttonLabel = "Lädt...";
		} else {
			buttonLabel = "Download";
		}
		downloadButton.setText(buttonLabel);
		// Rebuilds the options menu so the delete entry follows the new installation state.
		invalidateOptionsMenu();
	}
	
	private void updateProgress() {
		// Uses the progress value stored on the Book, which the download writes into Realm and
		// which reaches here through the change listener.
		circleProgressView.setValueAnimated(book.getDownloadProgress());
	}

	private void onDownloadButtonClicked() {
		//Check download progress
		if (book.getInstallationState() == InstallationState.NONE.getValue()
			|| book.getInstallationState() == InstallationState.DOWNLOADPENDING.getValue()
			|| book.getInstallationState() == InstallationState.DELETED.getValue()) {
			handleBookAction();
		} else if (book.getInstallationState() == InstallationState.DOWNLOADED.getValue()
				|| book.getInstallationState() == InstallationState.INSTALLED.getValue()
				|| book.getInstallationState() == InstallationState.OPENED.getValue()) {
			// updateAvailable decides between opening the local copy and asking whether to fetch
			// the new version.
			if (!book.updateAvailable()) {
				openReader();		
			} else {
				//Show confirm dialog
				showConfirmDialog(
					getResources().getString(R.string.lvb_library_update_title),
					getResources().getString(R.string.lvb_library_update_body),
					getResources().getString(R.string.lvb_library_update_button_cancel),
					getResources().getString(R.string.lvb_library_update_button_ok),
					new DefaultDialogFragment.DialogListener() {
	
						@Override
						public void onDialogResult(int i) {
							// The positive button is the one labelled with the "update" text.
							if (i == DialogInterface.BUTTON_POSITIVE) {
								//Request new version
								realm.executeTransaction(new Realm.Transaction() {
	
										@Override
										public void execute(Realm realm) {
											// Resets the state before the old files are deleted
											// and openBook runs, so the book counts as not
											// downloaded while its files are gone.
											book.setInstallationState(InstallationState.DOWNLOADPENDING.getValue());
										}
									});
								//Drop old downloaded files
								String bookPath = application.booksPath+ File.separator+book.getId();
								// Only the book's directory under booksPath is removed here.
								FileUtils.deleteRecursively(new File(bookPath));
								//Open book
								openBook();
							} else {
								//Open old version
								openReader();
							}
						}
					});
			}
		} else if (book.getInstallationState() == InstallationState.EXPIRED.getValue()) {
			
		} else if (book.getInstallationState() == InstallationState.DOWNLOADINPROGRESS.getValue()) {
			
		}
	}
	
	private void openReader() {
		Intent intent = new Intent(this, ReaderContainerActivity.class);
		// The reader takes the id under the key "BOOK_ID", not "bookId".
		intent.putExtra("BOOK_ID", bookId);
		startActivity(intent);
	}
	
	private void confirmDeleteBook() {
		showConfirmDialog(
			getResources().getString(R.string.lvb_library_delete_title),
			String.format(getResources().getString(R.string.lvb_library_delete), book.getTitle(), FormatUtils.formatFileSize(book.getDownloadSize())),
			getResources().getString(R.string.cancel),
			getResources().getString(R.string.ok),
			new DefaultDialogFragment.DialogListener() {
				
				@Override
				public void onDialogResult(int i) {
					if (i == DialogInterface.BUTTON_POSITIVE) {
						deleteBook();
					}
				}
			});
	}

	private void deleteBook() {
		if (book != null) {
			//Update book state in local database
			realm.executeTransaction(new Realm.Transaction() {
				
				@Override
				public void execute(Realm realm) {
					book.setDownloadProgress(0);
					// Progress goes back to 0 and the state to DOWNLOADPENDING, so the button
					// shows "Download" again and the delete menu entry goes away through the
					// change listener.
					book.setInstallationState(InstallationState.DOWNLOADPENDING.getValue());
				}
			});
			//Delete files
			String bookPath = application.booksPath+ File.separator+book.getId();
			FileUtils.deleteRecursively(new File(bookPath));
			// a book not opened yet is still the downloaded archive <id>.<ext>
			FileUtils.deleteRecursively(new File(bookPath+"."+org.apache.commons.lang3.StringUtils.substringAfterLast(org.apache.commons.lang3.StringUtils.substringAfterLast(book.getDownloadUrl(),"/").toLowerCase(), ".")));
			application.showToast("Die Publikation wurde vom Gerät entfernt", Toast.LENGTH_LONG);
		}
	}
	
	private void showShopDownloadDialog() {
		ShopDownloadDialogFragment newFragment = ShopDownloadDialogFragment.newInstance(0);
    	// The fragment reads bookId from this field, so it is set before show().
    	newFragment.bookId = bookId;
    	newFragment.show(getSupportFragmentManager(), "dialogShopDownload");
	}

	/**
	 * Shows a two-button alert with no fragment tag. The listener receives DialogInterface button
	 * constants.
	 */
	private void showConfirmDialog(String title, String message, String negative, String positive, DefaultDialogFragment.DialogListener listener) {
		AlertDialogFragment newFragment = AlertDialogFragment.newInstance(0);
		newFragment.setDialogListener(listener);
		newFragment.setTitle(title);
		newFragment.setMessage(message);
		newFragment.setNegativeButtonText(negative);
		newFragment.setPositiveButtonText(positive);
    	newFragment.show(getSupportFragmentManager(), null);
	}
	
	
	/**
	 * Feeds label/value pairs from book.getMetadata() into the info grid, one row layout per pair.
	 */
	private class MetadataAdapter extends BaseAdapter {
		
		private final Context context;
		private ArrayList<Pair<String, String>> items;
		
		public MetadataAdapter(Context context, ArrayList<Pair<String, String>> items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled returning false, this makes no metadata row selectable or
			// clickable.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Get view
			View view = convertView;

	        // Inflates only when no recycled view is offered. Otherwise convertView is reused and
	        // its two text views are overwritten.
	        if (view == null) {
	            LayoutInflater inflater = LayoutInflater.from(context);
	            view = inflater.inflate(R.layout.book_metadata_list_item, null);
	        }
			
			//Get item object
			Pair<String, String> item = items.get(position);
			
			//Show item
	        TextView labelView = (TextView) view.findViewById(R.id.textview_book_metadata_label);
	        TextView valueView = (TextView) view.findViewById(R.id.textview_book_metadata_value);

	        labelView.setText(item.first);
	        valueView.setText(item.second);
			
			return view;
		}
	}
	
	@SuppressWarnings("unused")
	public class CustomBulletSpan implements ParcelableSpan, LeadingMarginSpan {
	    private final int indent;
	    private final boolean useCustomColor;
	    private final int bulletColor;
	    /** Radius of the bullet point in pixels */
	    private final static int bulletSize = 3;
	    /**
	     * Lazy-initialized circle path for rendering with hardware acceleration
	     */
	    private Path circlePath = null;

	    /**
	     * @param indent the indent for the bullet point
	     */
	    public CustomBulletSpan(int indent) {
	        this.indent = indent;
	        this.useCustomColor = false;
	        this.bulletColor = 0;
	    }

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        dest.writeInt(indent);
	        dest.writeInt(useCustomColor ? 1 : 0);
	        dest.writeInt(bulletColor);
	    }

	    @Override
	    public int getSpanTypeId() {
	        return 0;
	    }

	    // abstract in the platform classes the build compiles against (hidden in the SDK)
	    public int getSpanTypeIdInternal() {
	        return getSpanTypeId();
	    }

	    public void writeToParcelInternal(Parcel dest, int flags) {
	        writeToParcel(dest, flags);
	    }

	    @Override
	    public int getLeadingMargin(boolean first) {
	        // Reserves the indent plus the bullet diameter. With indent 25 and bulletSize 3, this
	        // gives 31 pixels.
	        return indent + 2 * bulletSize;
	    }

	    @Override
	    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
	        int baseline, int bottom, CharSequence text, int start, int end,
	        boolean first, Layout l) {

	        // Puts the bullet in the middle of the indent. dir (+1 or -1 for the paragraph
	        // direction) then moves it by one radius.
	        x += indent / 2;

	        // Only the line where this span starts gets a bullet, so wrapped lines of the same
	        // item stay unmarked.
	        if (((Spanned) text).getSpanStart(this) == start) {
	            Paint.Style style = p.getStyle();
	            int oldcolor = 0;

	            if (useCustomColor) {
	                oldcolor = p.getColor();
	                p.setColor(bulletColor);
	            }

	            // The Paint is shared with text drawing, so its style and any changed color are
	            // restored after the bullet is drawn.
	            p.setStyle(Paint.Style.FILL);

	            if (c.isHardwareAccelerated()) {
	                if (circlePath == null) {
	                    // initialize reusable circlePath
	                    circlePath = new Path();
	                    // The cached path has radius 1.2 * bulletSize, which is 3.6 pixels. The
	                    // software branch below draws a circle of radius 3 instead.
	                    circlePath.addCircle(0.0f, 0.0f, 1.2f * bulletSize,
	                        Path.Direction.CW);
	                }

	                c.save();
	                // Moves the origin to the bullet centre, vertically halfway between the line's
	                // top and bottom. save and restore undo the move.
	                c.translate(x + dir * bulletSize, (top + bottom) / 2.0f);
	                c.drawPath(circlePath, p);
	                c.restore();
	            } else {
	                c.drawCircle(x + dir * bulletSize, (top + bottom) / 2.0f,
	                    bulletSize, p);
	            }

	            if (useCustomColor) {
	                p.setColor(oldcolor);
	            }

	            p.setStyle(style);
	        }
	    }
	}

	/**
	 * Turns custom_ul, custom_ol and custom_li tags into indented list items, with
	 * CustomBulletSpan bullets for unordered lists and "n. " prefixes for ordered lists.
	 */
	public class ListTagHandler implements Html.TagHandler {
		/**
		 * Needed to create the inner CustomBulletSpan, which needs an outer BookDetailActivity
		 * instance.
		 */
		BookDetailActivity activity = BookDetailActivity.this;
		/**
	     * Keeps track of lists (ol, ul). On bottom of Stack is the outermost list
	     * and on top of Stack is the most nested list.
	     */
	    private Vector<String> tagStack = new Vector<String>();

	    /** Counts the items of the current ordered list */
	    @SuppressWarnings("unused")
		private int listItemCounter = 0;

	    @Override
	    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
	    	if (tag.equals("custom_ul") || tag.equals("custom_ol")) {
	            if (opening) {
	                // keep the type of the list in order to create correct
	                // LeadingMarginSpan object for each list item depending to this type
	                tagStack.add(tag);
	            } else {
	                // Removes the innermost open list of the same type, which keeps the stack
	                // matched for nested lists.
	                tagStack.remove(tagStack.lastIndexOf(tag));
	            }

	            // reset the index when a list starts or ends
	            listItemCounter = 0;
	        } else if (tag.equals("custom_li") && !opening) {
	        	// Items are formatted when they close, once their text is already in output.
	        	appendListItem(output);
	        }
	    }

	    /**
	     * puts bullet or number in front of list item
	     *
	     * @param text processed from html
	     */
	    private void appendListItem(Editable text) {
	        int start;
	        Object spanObj = null;

	        // get last tag in order to determine if it is UL or OL
	        String lastTag = tagStack.lastElement();

	        if (lastTag.equals("custom_ul")) {
	            text.append("\n");
	            String[] lines = text.toString().split("\n");
	            // split drops the trailing empty string, so the last element is the item just
	            // closed. Example: "Intro\nApple\n" has length 12 and last line "Apple", which
	            // gives start 12-5-1 = 6, the index of 'A'.
	            start = text.length() - lines[lines.length - 1].length() - 1;
	            int indent = 10;
	            // Indent grows by 15 for each open list level. An item one level deep gets 10 + 15
	            // = 25.
	            spanObj = activity.new CustomBulletSpan(indent + 15 * tagStack.size());
	        } else if (lastTag.equals("custom_ol")) {
	        	listItemCounter ++;
	            text.append("\n");
	            String[] lines = text.toString().split("\n");
	            start = text.length() - lines[lines.length - 1].length() - 1;
	            int indent = 0;
	            //Add number
	            text.insert(start, listItemCounter + ". ");
	            //Add indent
	            spanObj = new LeadingMarginSpan.Standard(indent + 15 * tagStack.size());
	        } else {
	            return;
	        }
	        // The span covers everything from the item start to the end of output, including the
	        // newline just appended.
	        text.setSpan(spanObj, start, text.length(), 0);
	    }
	}
}
