package de.seltatec.android.news.datasource.rss;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.news.datasource.NewsChannelDataSource;

public class NewsChannelDataSourceRss implements NewsChannelDataSource
{
	private String url;
	
	@Override
	public NewsChannelDataSource configure(String url, String filter, ApplicationConfiguration config)
	{
		// Callers pass the channel id here, not a feed URL; parseChannel looks the channel up by
		// this id. Filter and config are ignored.
		this.url = url;
		return this;
	}
	
	@Override
	public void sync()
	{
		NewsParserRss parser = new NewsParserRss();
		parser.parseChannel(this.url);
	}
}
