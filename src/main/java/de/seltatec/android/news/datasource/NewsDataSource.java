package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Base for news sources built from JSON and configuration: subclasses list their channels and
 * synchronize them, and use shouldRefresh to limit how often synchronisation runs.
 */
public abstract class NewsDataSource
{
	protected ApplicationConfiguration configuration;
	protected JSONObject json;
	/**
	 * Subclasses set this after a successful refresh; null means no refresh has happened yet.
	 */
	protected Date lastRefresh;
	protected int refreshIntervalMinutes = 30;
	
	public NewsDataSource(JSONObject json, ApplicationConfiguration configuration)
	{
		this.configuration = configuration;
		this.json = json;
	}
	
	public abstract ArrayList<NewsChannel> getChannels();
	public abstract void synchronize(boolean ignoreInterval);
	
	/**
	 * True when forced or never refreshed; otherwise true only after refreshIntervalMinutes have
	 * passed, which is 30 * 60 * 1000 = 1,800,000 ms since lastRefresh.
	 */
	protected boolean shouldRefresh(boolean ignoreInterval)
	{
		if (ignoreInterval || this.lastRefresh == null)
			return true;
		
		return (this.lastRefresh == null || (new Date().getTime() - this.lastRefresh.getTime()) >= refreshIntervalMinutes * 60 * 1000);
	}
}
