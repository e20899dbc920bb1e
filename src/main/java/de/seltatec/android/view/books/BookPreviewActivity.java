/*
 * Shows the preview images of one stored Book as a swipeable pager, opened at the page passed in
 * "initialImageIndex". On devices whose device_size resource is "XLARGE", it is drawn as a window
 * at 75% of the screen with a close icon and a fade when it finishes. Other devices get the
 * standard app theme.
 */
package de.seltatec.android.view.books;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.R;

import uk.co.senab.photoview.PhotoView;

public class BookPreviewActivity extends BasicActivity {
	
	private ViewPager viewPager;
	
	private String bookId;
	private Book book;
	private boolean isTabletSize;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isTabletSize = getResources().getString(R.string.device_size).equals("XLARGE");
		if (!isTabletSize) {
			// The theme must be set before super.onCreate so the inflated layout uses it.
			setTheme(R.style.AppTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_preview);
		//Read intent data
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		book = realm.where(Book.class).equalTo("id", bookId).findFirst();

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setTitle("");
		
		if (isTabletSize) {
			DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
			// Integer division comes first. A 1080-pixel width gives (1080/100)*75 = 750, slightly
			// less than 75%.
			getWindow().setLayout((metrics.widthPixels/100)*75 ,(metrics.heightPixels/100)*75);
            toolbar.setBackgroundColor(Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);
            getSupportActionBar().setElevation(0.0f);
		}
		
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PreviewPagerAdapter());
        // Defaults to the first page when the extra is missing.
        viewPager.setCurrentItem(intent.getIntExtra("initialImageIndex", 0));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing() && isTabletSize) {
			// Applied only when the activity is really closing, which replaces the exit animation
			// with a fade.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
	
	private class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the list from Realm each time, so the page count follows the stored Book.
            return book.getPreviewImages().size();
        }
        
        @Override
        public int getItemPosition(Object object) {
        	// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
        	// keeping stale ones.
        	return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.slideshow_item, container, false);

            TextView captionView = (TextView) view.findViewById(R.id.textview_slideshow_caption);
            captionView.setVisibility(View.INVISIBLE);
            
            PhotoView photoView = (PhotoView) view.findViewById(R.id.photoview_slideshow);
            // Zoom is turned off, and the caption above is hidden but keeps its space.
            photoView.setZoomable(false);
            
            String imageUrl = book.getPreviewImages().get(position);
            GlideApp.with(photoView.getContext()).load(imageUrl).into(photoView);
            
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
                
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read back.
            return null;
        }
        
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            
        }
        
    }
}
