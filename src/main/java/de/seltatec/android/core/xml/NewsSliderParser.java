/*
 * Fetches a slider feed from the given URL and mirrors its items into the default Realm store. In
 * one Realm transaction it first deletes stored items whose validTo has passed. It then maps each
 * feed item to a NewsSliderItem and stores only those still valid. Last, it removes stored items
 * whose id the feed no longer lists. The HTTP call is synchronous, so the method blocks until the
 * feed is fetched and written.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.domain.news.NewsSliderItem.SliderItemType;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class NewsSliderParser {

	/**
	 * Dates in the feed must match this pattern with a numeric zone offset, for example
	 * 2020-05-01T08:00:00+0200; any other form fails to parse.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public void parseNewsSlider(String url) {

		// The same url serves as the builder's base URL and, through @Url, as the full request
		// address, so the feed is fetched exactly from it.
		NewsSliderParserService service = RetrofitBuilder.buildRetrofit(url, null, null).create(NewsSliderParserService.class);
		Call<NewsSliderParserResponse> call = service.fetchSliderXml(url);

		try {

			Response<NewsSliderParserResponse> response = call.execute();

			if (!response.isSuccessful()) {
				Log.d("SELTATEC", "error during news slider parsing");
			} else {
				NewsSliderParserResponse feed = response.body();

				Realm realm = Realm.getDefaultInstance();
				try {

				Set<String> validIds = new HashSet<String>();

				// Deleting expired items, inserting, and pruning all happen inside this one
				// transaction, so other readers see either the old set or the new set.
				realm.beginTransaction();
				RealmQuery<NewsSliderItem> query = realm.where(NewsSliderItem.class);
				query.lessThan("validTo", new Date());
				RealmResults<NewsSliderItem> invalidItems = query.findAll();
				invalidItems.deleteAllFromRealm();

				for (NewsSliderParserResponse.FeedItem feedItem : feed.getChannel().getItems()) {

					NewsSliderItem sliderItem = new NewsSliderItem();
					sliderItem.setId(feedItem.getId());
					sliderItem.setPosition(feedItem.getPosition());

					// The type match ignores case, and any unknown value falls back to TEXT:
					// "edition" gives EDITION, "banner" gives TEXT.
					SliderItemType type = SliderItemType.TEXT;
					if(feedItem.getType().toUpperCase().equals("EDITION")) {
						type = SliderItemType.EDITION;
					}
					else if(feedItem.getType().toUpperCase().equals("CURRENTEDITION")) {
						type = SliderItemType.CURRENTEDITION;
					}
					else if(feedItem.getType().toUpperCase().equals("NEWSLETTER")) {
						type = SliderItemType.NEWSLETTER;
					}

					sliderItem.setSliderItemType(type.getValue());
					// Line breaks in the feed title arrive as <br> tags and become real newlines,
					// so "A<br>B" is shown on two lines.
					sliderItem.setTitle(feedItem.getTitle().replaceAll("<br>", "\n"));
					sliderItem.setCategory(feedItem.getCategory());
					sliderItem.setColor(feedItem.getColor());
					sliderItem.setImageUrl(feedItem.getImageUrl());
					sliderItem.setImageBackgroundUrl(feedItem.getImageBackgroundUrl());
					sliderItem.setButtonTitle(feedItem.getButtonTitle());
					sliderItem.setObjectId(feedItem.getObjectId());

					// A missing or unparsable start date is swallowed, and validFrom keeps
					// whatever the new item already holds.
					try {
						sliderItem.setValidFrom(dateFormat.parse(feedItem.getStartDate()));
					} catch (Exception e) {

					}
					try {
						sliderItem.setValidTo(dateFormat.parse(feedItem.getEndDate()));
					} catch (Exception e) {

					}

					// An item is kept when its end date is now or later. Only kept items add their
					// id to validIds.
					if(sliderItem.getValidTo().compareTo(new Date()) >= 0) {
						realm.insertOrUpdate(sliderItem);
						validIds.add(sliderItem.getId());
					}
				}

				// If no item is valid, pruning is skipped, so an empty feed leaves earlier
				// unexpired items in place instead of wiping the store.
				if(validIds.size() > 0) {
					RealmQuery<NewsSliderItem> allSliderItemsQuery = realm.where(NewsSliderItem.class);
					allSliderItemsQuery.not().in("id", validIds.toArray(new String[validIds.size()])).findAll().deleteAllFromRealm();
				}

				realm.commitTransaction();
				} finally {
					// Also on a runtime failure: closing ends a transaction still open.
					realm.close();
				}
			}

		}catch (Exception e) {
			// A failed call or a feed that does not parse lands here and leaves the items as they
			// are.
			Log.d("SELTATEC", "general error during channelindex parsing");
			e.printStackTrace();
		}
	}
}
