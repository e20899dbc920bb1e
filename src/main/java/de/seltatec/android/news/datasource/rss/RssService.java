/*
 * Retrofit interface that GETs an RSS feed from the full URL passed in and parses it as
 * RssResponse.
 */
package de.seltatec.android.news.datasource.rss;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RssService
{
	@GET
    Call<RssResponse> fetchFeed(@Url String url);
}
