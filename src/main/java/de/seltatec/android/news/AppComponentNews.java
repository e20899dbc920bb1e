/*
 * App component that holds a news data source and a news URL set from outside; getDataSource
 * returns whatever was last set, or null.
 */
package de.seltatec.android.news;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.news.datasource.NewsDataSource;

public class AppComponentNews extends AppComponent
{

	private NewsDataSource dataSource;
	private String newsUrl = null;
	
	public void setDataSource(NewsDataSource dataSource)
	{
		this.dataSource = dataSource;
	}
	
	public void setNewsUrl(String url)
	{
		this.newsUrl = url;
	}
	
	public NewsDataSource getDataSource()
	{
		return this.dataSource;
	}
}
