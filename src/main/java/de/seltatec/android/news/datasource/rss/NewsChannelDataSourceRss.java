package de.seltatec.android.news.datasource.rss;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.news.datasource.NewsChannelDataSource;

public class NewsChannelDataSourceRss implements NewsChannelDataSource
{
	private String channelId;
	
	@Override
	public NewsChannelDataSource configure(String channelId, String filter, ApplicationConfiguration config)
	{
		// parseChannel looks the channel up by this id. Filter and config are ignored.
		this.channelId = channelId;
		return this;
	}
	
	@Override
	public void sync()
	{
		NewsParserRss parser = new NewsParserRss();
		parser.parseChannel(this.channelId);
	}
}
