/*
 * Builds news channels from a JSON configuration and keeps one RSS channel source for each
 * channel. The constructor walks NewsCategories and their Channels, saves each channel to the
 * default Realm and configures a NewsChannelDataSourceRss with its id. synchronize then has every
 * channel source fetch its feed, at most once per refresh interval unless forced. Because sync
 * reloads channels by id, the Realm copies must exist before it runs.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.news.datasource.NewsChannelDataSource;
import de.seltatec.android.news.datasource.NewsDataSource;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataSourceRss extends NewsDataSource
{
	/**
	 * Holds the channel objects built from JSON, not the Realm-managed copies.
	 */
	private ArrayList<NewsChannel> channels = new ArrayList<>();
	private ArrayList<NewsChannelDataSource> channelDataSources = new ArrayList<>();
	
	/**
	 * Every key read below must be present for each channel. getString, getInt and getBoolean
	 * throw JSONException when a key is missing, and valueOf throws IllegalArgumentException for a
	 * Type or Sorting name that is not an enum constant; either one aborts construction.
	 */
	public NewsDataSourceRss(JSONObject json, LibraryProvider libraryProvider, ApplicationConfiguration config) throws JSONException
	{
		super(json, config);
		JSONArray categories = json.getJSONArray("NewsCategories");
		for (int c = 0; c < categories.length(); c++)
		{
			JSONArray feeds = ((JSONObject)categories.get(c)).getJSONArray("Channels");
			for (int i = 0; i < feeds.length(); i++)
			{
				JSONObject channelJson = (JSONObject)feeds.get(i);
				NewsChannel channel = new NewsChannel();
				
				channel.setId(channelJson.getString("Id"));
				channel.setTitle(channelJson.getString("Title"));
				// Type and Sorting are enum names in the JSON but are stored as their numeric
				// values.
				channel.setChannelType(NewsChannel.ChannelType.valueOf(channelJson.getString("Type")).getValue());
				channel.setPosition(channelJson.getInt("Position"));
				channel.setSorting(NewsChannel.Sorting.valueOf(channelJson.getString("Sorting")).getValue());
				channel.setNumberOfDashboardItems(channelJson.getInt("NumberOfDashboardItems"));
				channel.setRequiresGlobalSubscription(channelJson.getBoolean ("RequiresGlobalSubscription"));
				channel.setUrl(channelJson.getString("Url"));
				this.channels.add(channel);

                // Each channel gets its own Realm instance and transaction; copyToRealmOrUpdate
                // replaces a stored channel that has the same primary key instead of adding a
                // second one.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                channel = realm.copyToRealmOrUpdate(channel);
                realm.commitTransaction();
                realm.close();

				// The channel source receives only the id; the parser reloads the channel from
				// Realm by that id.
				NewsChannelDataSource ncds = new NewsChannelDataSourceRss();
				ncds.configure(channel.getId(), channelJson.getString("Filter"), config);
				this.channelDataSources.add(ncds);
			}
		}
	}
	
	@Override
	public ArrayList<NewsChannel> getChannels()
	{
		return this.channels;
	}
	
	@Override
	public void synchronize(boolean ignoreInterval)
	{
		// lastRefresh is set only after a full pass succeeds, so the interval counts from the last
		// successful synchronisation.
		if (!shouldRefresh(ignoreInterval))
		{
			Log.i("SELTATEC", "skipped news synchronisation because of refresh interval");
			return;
		}
		
		try
		{
			// An exception from one channel ends the loop, so the remaining channels are skipped
			// for this pass.
			for (NewsChannelDataSource ncds : this.channelDataSources)
			{
				ncds.sync();
			}
			// Reached only when every channel synced without throwing; after a failure the
			// timestamp stays as it was, so the next call tries again.
			this.lastRefresh = new Date();
		}
		catch (Exception e)
		{
			Log.d("SELTATEC", "error refreshing newschannels: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
