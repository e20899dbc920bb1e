/*
 * Downloads one channel's RSS feed and replaces that channel's stored articles with the feed's
 * items. parseChannel loads the channel from the default Realm by id and fetches the feed
 * synchronously through Retrofit. On success it deletes the old articles and creates the new ones
 * in a single transaction. Each item's texts, dates, media links and, for event channels, its
 * location are mapped onto an article, and only articles that are still valid are attached to the
 * channel's article list.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NewsParserRss
{
	/**
	 * The Z pattern expects a numeric offset such as +0100. Each parser has its own formats, and
	 * because SimpleDateFormat is not thread-safe, one parser should not be shared between
	 * threads.
	 */
	private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Locale.ENGLISH lets English day and month names parse whatever the device locale is.
	 */
	private final SimpleDateFormat rfcDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	/**
	 * Performs the network request synchronously on the calling thread, so it must not run on the
	 * Android main thread.
	 */
	public void parseChannel(String id)
	{
        Realm realm = Realm.getDefaultInstance();

        // The id must belong to a channel already stored in Realm, because findFirst returns null
        // when nothing matches.
        NewsChannel channel = realm.where(NewsChannel.class).equalTo("id", id).findFirst();
		Retrofit retrofit = RetrofitBuilder.buildRetrofit(channel.getUrl(), null, null);
		// The feed URL serves both as the Retrofit base URL and, through @Url, as the full request
		// URL.
		Call<RssResponse> call = retrofit.create(RssService.class).fetchFeed(channel.getUrl());
		
		try
		{
			Response<RssResponse> response = call.execute();
			// On an unsuccessful HTTP status nothing is deleted, so the channel keeps its previous
			// articles.
			if (false == response.isSuccessful())
			{
				Log.d("SELTATEC", "error during feed parsing");
			}
			else
			{
				// Deleting and re-creating inside one transaction means readers see either the old
				// article set or the new one, never a half-filled one.
				realm.beginTransaction();

				// remove all articles for this channel first
				RealmResults<NewsArticle> articles = realm.where(NewsArticle.class).equalTo("newsChannel.id", id).findAll();
				articles.deleteAllFromRealm();
				
				List<RssResponse.FeedItem> items = response.body().getChannel().getItems();
				for (RssResponse.FeedItem item : items)
				{
					// The primary key joins channel id and item id, so channel "news" with item
					// "42" gives "news_42"; item ids must therefore be unique within one feed.
					NewsArticle article = realm.createObject(NewsArticle.class, id + "_" + item.getId());
					article.setTitle(StringUtils.trimToEmpty(item.getTitle()));
					
					// short text: description, falling back to the encoded content
					String shortText = StringUtils.isNotEmpty(item.getDescription()) ? item.getDescription() : "";
					// Example: an empty description with encoded content present gives the encoded
					// content, and when both are empty the short text is "".
					if(StringUtils.isEmpty(shortText) && StringUtils.isNotEmpty(item.getEncoded()))
					{
						shortText = item.getEncoded();
					}
					
					article.setShorttext(shortText);
					
					// long text: encoded content, falling back to the description
					String longText = StringUtils.isNotEmpty(item.getEncoded()) ? item.getEncoded() : "";
					
					if(StringUtils.isEmpty(longText) && StringUtils.isNotEmpty(item.getDescription()))
					{
						longText = item.getDescription();
					}
					
					article.setLongtext(longText);
					
					// try to parse date using iso format first and continue using rfc format
					Date publicationDate = null;
					// If neither format matches, the article keeps its default date (now) and is
					// still stored.
					try
					{
						publicationDate = isoDateFormat.parse(item.getPubDate());
					}
					catch (ParseException e)
					{
						try
						{
							publicationDate = rfcDateFormat.parse(item.getPubDate());	
						}
						catch (ParseException e2)
						{
							Log.e("SELTATEC", "could not parse date: " + item.getPubDate());
							e2.printStackTrace();
						}
					}
					if (publicationDate != null)
						article.setPublicationDate(publicationDate);
					
					// startDate and endDate are optional. One that is missing or does not parse
					// keeps its default.
					try
					{
						// Only the ISO format is tried here, unlike for pubDate.
						article.setValidFrom(isoDateFormat.parse(item.getStartDate()));
					}
					catch(Exception e) { }
					try
					{
						article.setValidTo(isoDateFormat.parse(item.getEndDate()));
					}
					catch(Exception e) { }
					
					// The link is optional, so the external URL may be null.
					article.setExternalUrl(item.getLink());
					
					// set channel in order to be able to query with that property
					article.setNewsChannel(channel);
					
					// Enclosures are optional, and the list is null when an item has none.
					if (item.getEnclosures() != null)
					{
						boolean imageFound = false;
						boolean videoFound = false;
						
						for (RssResponse.FeedItem.Enclosure enclosure : item.getEnclosures())
						{
							if (enclosure.getType() != null && enclosure.getUrl() != null)
							{
		            			// Types must match exactly, so "image/png" or "IMAGE/JPEG" are
		            			// ignored; the first matching JPEG fills both image sizes.
		            			if (enclosure.getType().equals("image/jpeg") && !imageFound)
		            			{
									article.setImageUrlSmall(enclosure.getUrl());
									article.setImageUrlBig(enclosure.getUrl());
									imageFound = true;
		            			}
		            			
		            			if (enclosure.getType().equals("video/mp4") && !videoFound)
		            			{
		            				article.setVideoUrl(enclosure.getUrl());
		            				videoFound = true;
		            			}
							}
							
							// Ends the loop once one image and one video are found; later
							// enclosures cannot replace them.
							if (imageFound && videoFound)
								break;
						}
					}
					
					// For YouTube channels the item link replaces any MP4 enclosure as the video
					// URL.
					if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue())
						article.setVideoUrl(article.getExternalUrl());
					
					// Location fields are copied only for event channels, and they stay raw
					// strings.
					if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue())
					{
						article.setLocationName(item.getLocationName());
						article.setLocationStreet(item.getLocationStreet());
						article.setLocationZip(item.getLocationZip());
						article.setLocationCity(item.getLocationCity());
						article.setLocationLatitude(item.getLocationLatitude());
						article.setLocationLongitude(item.getLocationLongitude());
					}
					
					// only add this article if it is still valid
					if (article.getValidTo().compareTo(new Date()) >= 0)
						channel.getNewsArticles().add(article);
				}
				
				// Commits only after every item is mapped; expired articles stay stored and keep
				// their channel reference, but they are not in the channel's article list.
				realm.commitTransaction();
			}
		}
		catch (Exception e)
		{
			Log.d("SELTATEC", "general error during feed parsing");
			e.printStackTrace();
		}
		finally
		{
			// Runs after success and after any caught exception, closing the Realm opened at the
			// start.
			realm.close();
		}
	}
}
