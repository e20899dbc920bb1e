package de.seltatec.android.view.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.R;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;

/**
 * Activity to show an event/news detail
 */
public class EventDetailActivity extends BasicActivity implements OnMapReadyCallback {

	/**
	 * Month names come from the default locale.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private String eventId;
	private NewsArticle newsArticle;

	private boolean isXLargeScreen;
	private TextView locationView;
	private TextView locationTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//apply correct theme for small/medium and large screens
		isXLargeScreen = getResources().getString(R.string.device_size).equals("XLARGE");
		
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// keep the default theme.
		if (!isXLargeScreen) {
			setTheme(R.style.AppTheme);
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.event_detail);

		// toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// set empty title of activity
		setTitle("");

		if (isXLargeScreen) {
			DisplayMetrics metrics = UIUtils.getDisplayMetrics(getBaseContext());
			
			//set size of popup
			getWindow().setLayout(metrics.widthPixels/100*75, metrics.heightPixels/100*75);

			//set background color for toolbar
			toolbar.setBackgroundColor(Color.WHITE);

			//use close icon for toolbar
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);

			//remove elevation for toolbar
			getSupportActionBar().setElevation(0.0f);
		}

		//get event/news id from intent extras
		eventId = getIntent().getStringExtra("eventId");

		//get newsArticle from database
		newsArticle = realm.where(NewsArticle.class).equalTo("id", eventId).findFirst();

		ImageView imageCover = (ImageView) findViewById(R.id.image_cover);
		TextView titleView = (TextView) findViewById(R.id.textview_event_title);
		TextView dateView = (TextView) findViewById(R.id.textview_event_date);
		TextView dateTimeView = (TextView) findViewById(R.id.textview_event_date_time);
		locationTitleView = (TextView) findViewById(R.id.textview_event_location_title);
		locationView = (TextView) findViewById(R.id.textview_event_location);
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragment_map_event);
		View viewSeperator = findViewById(R.id.view_event_separator);
		TextView descView = (TextView) findViewById(R.id.textview_event_longtext);
		TextView titleInfoView = (TextView) findViewById(R.id.textview_event_info);
		Button buttonLink = (Button) findViewById(R.id.button_event_link);

		//If no image cover is present, hide image view
		String imageCoverUrl = newsArticle.getImageUrlBig();
		if (StringUtils.isBlank(imageCoverUrl)){
			imageCover.setVisibility(View.GONE);
		}

		//else load and show image cover using default placeholder while image is loading
		else
		{
			imageCover.setVisibility(View.VISIBLE);

			com.androidquery.AQuery imageWorker = new com.androidquery.AQuery(imageCover);
			Bitmap loadingBitmap = imageWorker.getCachedImage(imageCoverUrl);
			// If no bitmap is returned, the blank drawable is decoded and used as the placeholder
			// instead.
			if (loadingBitmap == null) {
				loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
			}

			imageWorker.id(imageCover).image(imageCoverUrl, true, true, 0, R.drawable.blank, loadingBitmap, 0, Float.MAX_VALUE);
		}

		//event title
		titleView.setText(newsArticle.getTitle());

		//event date
		dateView.setText(dateFormat.format(newsArticle.getPublicationDate()));

		//time
		dateTimeView.setText(timeFormat.format(newsArticle.getPublicationDate()) + " Uhr");

		//location name
		locationTitleView.setText(StringUtils.isNotBlank(newsArticle.getLocationName()) ? newsArticle.getLocationName() : "");

		//location street
		locationView.setText(StringUtils.isNotBlank(newsArticle.getLocationStreet()) ? newsArticle.getLocationStreet() : "");

		//location zip and city
		if (StringUtils.isNoneEmpty(newsArticle.getLocationZip(), newsArticle.getLocationCity())) {
			// Zip and city are appended after the street already set above, each separated by a
			// space.
			locationView.setText(locationView.getText() + " " + newsArticle.getLocationZip() + " " + newsArticle.getLocationCity());
		}

		//lat/lng is required for map
		if (StringUtils.isNoneEmpty(newsArticle.getLocationLatitude(), newsArticle.getLocationLongitude())) {
			//load map async
			mapFragment.getMapAsync(this);
		}
		
		//else hide map
		else
		{
			mapFragment.getView().setVisibility(View.GONE);
		}

		//event long text
		if (StringUtils.isNotBlank(newsArticle.getLongtext())){
			// Html.fromHtml collapses plain newlines, so they are turned into <br> to keep the
			// line breaks.
			descView.setText(Html.fromHtml(newsArticle.getLongtext().replaceAll("\n", "<br>")));
		}

		//if event has no long text: hide all views that would show up in empty state
		else
		{
			viewSeperator.setVisibility(View.GONE);
			titleInfoView.setVisibility(View.GONE);
			descView.setVisibility(View.GONE);
		}

		//event link
		//If no external link url is present, hide button
		if (StringUtils.isBlank(newsArticle.getExternalUrl())) {
			buttonLink.setVisibility(View.GONE);
		}

		else 
		{
			//add action to button when clicked
			buttonLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					application.openExternalWebView(EventDetailActivity.this, newsArticle.getExternalUrl());
				}
			});
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// This callback runs asynchronously, so the article and its coordinates are checked again
		// here.
		if (newsArticle != null
				&& StringUtils.isNoneEmpty(newsArticle.getLocationLatitude(), newsArticle.getLocationLongitude())) {

			//get location of the newsArticle and show in map
			LatLng coordinates = new LatLng(Double.parseDouble(newsArticle.getLocationLatitude()), Double.parseDouble(newsArticle.getLocationLongitude()));
			// The camera zooms first and then centres. Each call is applied at once because
			// moveCamera does not animate.
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(14.0f));
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinates));

			//add marker on coordinates
			Marker mapMarker = googleMap.addMarker(new MarkerOptions().position(coordinates).title(locationTitleView.getText() + " " + locationView.getText()));

			// Opens the info window immediately, without the user having to tap the marker.
			mapMarker.showInfoWindow();
		}
	}

	/**
	 * Finish activity when toolbar back button is pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//If activity is finished on xlarge screens, fade in/out
		if (isFinishing() && isXLargeScreen){  
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);   
		}  
	}
	@Override
	public void onResume() {
		super.onResume();
		//Track action
		application.statisticsProvider.trackScreen(this, "Newsdetailseite", getClass().getName());
		//Track Event
		application.statisticsProvider.trackSelection("News", newsArticle.getTitle(), newsArticle.getTitle());
	}
}
