/*
 * Shows the news component as a list of channel sections in a single RecyclerView. onCreate makes
 * sure the component has a data source and starts a background sync of the feeds and the slider.
 * The sync ends by rebuilding the list, and onCreateView builds it at once from what Realm already
 * holds. showChannels reads the stored channels and copies them into display objects for
 * NewsAdapter. Tapping a header switches selectedChannelId between the overview and a single
 * channel, and tapping an article or slider item opens the matching screen.
 */
package de.seltatec.android.view.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.news.datasource.NewsDataSource;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.R;
import de.seltatec.android.view.events.EventDetailActivity;
import de.seltatec.android.view.newsletter.NewsletterDialogFragment;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * The news component's screen: the channels of its NewsCategories, each with its first articles
 * (all of them once its header is tapped), and the news slider above the first one.
 */
public class NewsFragment extends AppComponentFragment implements NewsAdapter.NewsGridSelectionListener
{
	/**
	 * newsList is created in onCreateView; the sync callback checks it for null because the sync
	 * can finish before the view exists.
	 */
	private RecyclerView newsList;
	/**
	 * When null, every channel shows its dashboard items; otherwise only this channel is shown,
	 * with all its articles.
	 */
	private String selectedChannelId;

	public static NewsFragment newInstance(int appComponentId)
	{
		NewsFragment fragment = new NewsFragment();

		Bundle args = new Bundle();
		args.putInt("appComponentId", appComponentId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The component must be an AppComponentNews, or this cast throws.
		AppComponentNews component = (AppComponentNews) appComponent;
		// The data source is stored on the component, so it is built only for the first fragment
		// and later fragments reuse it.
		if (component.getDataSource() == null)
		{
			try
			{
				component.setDataSource(new NewsDataSourceRss(component.getConfig(), application.libraryProvider, application.configuration));
			}
			catch (Exception e)
			{
				// On failure the data source stays null: synchronize then only parses the slider,
				// and showChannels finds no channel ids, so it lists nothing.
				Log.e("SELTATEC", "could not configure the news channels: " + e.getMessage());
			}
		}
		// A screen the user opens fetches the feeds; a recreated one only after the refresh interval.
		synchronize(savedInstanceState == null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The stored channels are shown at once; the sync in onCreate replaces the adapter when it
		// finishes.
		newsList = new RecyclerView(inflater.getContext());
		newsList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		showChannels();
		return newsList;
	}

	private void synchronize(final boolean ignoreInterval)
	{
		// Both values are read on the main thread before the task starts; the background code only
		// uses these copies.
		final NewsDataSource dataSource = ((AppComponentNews) appComponent).getDataSource();
		// optString yields "" when SliderUrl is missing, and the isEmpty check below then skips
		// the slider.
		final String sliderUrl = appComponent.getConfig().optString("SliderUrl");

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				if (dataSource != null)
					dataSource.synchronize(ignoreInterval);
				if (!sliderUrl.isEmpty())
					new NewsSliderParser().parseNewsSlider(sliderUrl);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The task can outlive the view or the attachment, so the list is only rebuilt
				// while the fragment is still added.
				if (newsList != null && isAdded())
					showChannels();
			}
		}.execute();
	}

	/**
	 * The stored channels hold the articles the parser linked; a section gets a copy of its channel
	 * with the articles it shows and their total number.
	 */
	private void showChannels()
	{
		// Stored channels whose ids the current data source does not list are skipped below.
		NewsDataSource dataSource = ((AppComponentNews) appComponent).getDataSource();
		List<String> channelIds = new ArrayList<>();
		if (dataSource != null)
		{
			for (NewsChannel channel : dataSource.getChannels())
				channelIds.add(channel.getId());
		}

		List<NewsChannel> channels = new ArrayList<>();
		// Sections appear in ascending "position" order, whatever order the data source lists them
		// in.
		for (NewsChannel stored : realm.where(NewsChannel.class).sort("position", Sort.ASCENDING).findAll())
		{
			if (!channelIds.contains(stored.getId()) || (selectedChannelId != null && !selectedChannelId.equals(stored.getId())))
				continue;

			// Each channel picks its own direction for publicationDate; any value other than
			// ASCENDING sorts newest first.
			Sort sort = stored.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING;
			RealmResults<NewsArticle> articles = stored.getNewsArticles().where().sort("publicationDate", sort).findAll();
			// With 12 articles and 4 dashboard items, the overview shows 4 and the total stays 12;
			// once the channel is selected, it shows all 12.
			int shown = selectedChannelId != null ? articles.size() : Math.min(articles.size(), stored.getNumberOfDashboardItems());

			// This is a new, unmanaged object, so setting the display fields does not write to the
			// stored channel, which Realm would refuse outside a transaction.
			NewsChannel channel = new NewsChannel();
			channel.setId(stored.getId());
			channel.setTitle(stored.getTitle());
			channel.setChannelType(stored.getChannelType());
			channel.getNewsArticles().addAll(articles.subList(0, shown));
			// The total is the full count of articles, not the number copied into the list above.
			channel.setNumberOfArticles(articles.size());
			channels.add(channel);
		}

		// The last flag is true only in the overview.
		NewsAdapter adapter = new NewsAdapter(getContext(), realm, channels, R.layout.news_grid_header, R.layout.news_grid_item, selectedChannelId == null);
		adapter.setSelectionListener(this);
		newsList.setAdapter(adapter);
	}

	@Override
	public void onChannelSelected(NewsChannel channel)
	{
		// Tapping the open channel again returns to the overview; tapping another one switches to
		// it.
		selectedChannelId = channel.getId().equals(selectedChannelId) ? null : channel.getId();
		showChannels();
	}

	@Override
	public void onArticleSelected(NewsArticle newsArticle)
	{
		// Articles in an events channel open the event screen by the article's id; all others open
		// their external URL.
		if (newsArticle.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue())
		{
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra("eventId", newsArticle.getId());
			startActivity(intent);
		}
		else
		{
			application.openExternalWebView(getActivity(), newsArticle.getExternalUrl());
		}
	}

	@Override
	public void onSliderItemSelected(NewsSliderItem newsSliderItem)
	{
		int type = newsSliderItem.getSliderItemType();
		if (type == NewsSliderItem.SliderItemType.EDITION.getValue() || type == NewsSliderItem.SliderItemType.CURRENTEDITION.getValue())
		{
			((MainActivity) getActivity()).openBookDetail(newsSliderItem.getObjectId().toLowerCase(), getActivity(), true);
		}
		else if (type == NewsSliderItem.SliderItemType.NEWSLETTER.getValue())
		{
			// The newsletter dialog reads its settings from the newsletter component, if there is one.
			int newsletterComponentId = appComponent.getId();
			// This starts from this component's own id and scans all components; the last one
			// whose controller is the newsletter dialog wins.
			for (AppComponent component : application.appComponents)
			{
				if (NewsletterDialogFragment.class.getName().equals(component.getControllerClass()))
					newsletterComponentId = component.getId();
			}
			NewsletterDialogFragment.newInstance(newsletterComponentId).show(getFragmentManager(), "newsletter");
		}
	}
}
