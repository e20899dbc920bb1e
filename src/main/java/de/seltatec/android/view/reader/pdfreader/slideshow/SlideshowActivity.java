/*
 * Shows the images of the selected slideshow hotspot as swipeable, zoomable pages under an
 * overlaid action bar that holds a back button and an "image x of y" counter. onCreate reads the
 * book directory and the hotspot from the application object, and the inner pager adapter uses
 * them to inflate one page per image, load it with Glide and set its caption. Tapping a photo
 * hides or shows the action bar together with that page's caption. The adapter's update callbacks
 * keep the current caption's visibility and the counter in step with the pager.
 */
package de.seltatec.android.view.reader.pdfreader.slideshow;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.c.a.e;

import de.seltatec.android.GlideApp;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.model.resources.Image;
import de.seltatec.android.view.R;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class SlideshowActivity extends Activity {

	private ActionBar actionBar;
	private TextView titleView;
	private HotspotSlideshow slideshow;
	private ViewPager viewPager;
	private String bookPath;
	
	private void updatePageCounter() {
		// The pager position is zero-based, so one is added; e.g. item 2 of a 5-image slideshow
		// reads "Bild 3 von 5".
		titleView.setText("Bild " + Integer.toString(viewPager.getCurrentItem()+1) + " von " + slideshow.getImages().size());
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; in overlay mode the action bar floats over the
		// pager, so hiding it does not resize the photos.
		getWindow().requestFeature(getWindow().FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.slideshow);
		
		// get slideshow data
		SeltatecAndroidApplication application = (SeltatecAndroidApplication) getApplication();
		// Images that are not online are resolved relative to this directory in instantiateItem.
		bookPath = application.booksPath + File.separator + application.selectedBookId;
		// The cast assumes the selected hotspot is a slideshow; any other hotspot type throws
		// ClassCastException here.
		slideshow = (HotspotSlideshow) application.selectedHotspot;
		
		// setup pager
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		SlideshowPagerAdapter adapter = new SlideshowPagerAdapter();
		viewPager.setAdapter(adapter);
		
		// setup actionbar
		LayoutInflater inflager = LayoutInflater.from(this);
		View actionBarView = inflager.inflate(R.layout.actionbar_header_back, null);
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView);
		titleView = (TextView) findViewById(R.id.textview_main_title);
		// Needs both viewPager and titleView assigned, so it has to come after both lookups.
		updatePageCounter();
		ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.image_button_reader_back);
		try {
			// If the asset cannot be read, the exception is swallowed and the button keeps the
			// drawable from its layout.
			backButton.setImageDrawable(e.a(getAssets(), "icon_arrow_back.svg", -14540255, getResources().getColor(R.color.LVBColorHeaderIcons)).a(this));
		} catch (IOException e1) {
			// ignored: the svg asset could not be read
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		// Every item is reported as handled, not only home.
		return true;
	}

	private class SlideshowPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return slideshow.getImages().size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every page whenever the data set is
			// reported as changed.
			return POSITION_NONE;
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
			// Pages are tagged "caption" plus their position in instantiateItem, so this finds the
			// current page's caption if it is attached and matches it to the action bar state.
			View captionView = container.findViewWithTag("caption" + viewPager.getCurrentItem());
			if (captionView != null) {
				captionView.setVisibility(actionBar.isShowing() ? View.VISIBLE : View.INVISIBLE);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// get views
			View photosScreen = getLayoutInflater().inflate(R.layout.slideshow_item, container, false);
			final TextView captionView = (TextView) photosScreen.findViewById(R.id.textview_slideshow_caption);
			PhotoView photoView = (PhotoView) photosScreen.findViewById(R.id.photoview_slideshow);

			// setup imageview
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					// Only this page's caption is toggled; other pages take on the state when they
					// are instantiated or through startUpdate.
					if (actionBar.isShowing()) {
						actionBar.hide();
						captionView.setVisibility(View.INVISIBLE);
					} else {
						actionBar.show();
						captionView.setVisibility(View.VISIBLE);
					}
				}

			});
			 
			// load photo
			Image currentImage = slideshow.getImages().get(position);
			String path = (currentImage.getLocation() == de.seltatec.android.model.resources.File.Location.ONLINE) ? currentImage.getLocalPath() :  "file://" + bookPath + "/" + currentImage.getUrl();
			GlideApp.with(photoView.getContext()).load(path).into(photoView);
			
			captionView.setText(currentImage.getCaption());
			captionView.setVisibility(actionBar.isShowing() ? View.VISIBLE : View.INVISIBLE);
			// startUpdate uses this tag to find the caption again.
			captionView.setTag("caption" + position);
			
			container.addView(photosScreen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The page view itself serves as the pager's key object, which isViewFromObject relies
			// on.
			return photosScreen;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Runs after each pager update, so the counter follows swipes.
			updatePageCounter();
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is kept across recreation, and restoreState ignores whatever it is
			// given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
}
