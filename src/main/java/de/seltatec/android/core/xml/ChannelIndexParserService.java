/*
 * Retrofit interface that fetches the channel index with a GET to an absolute URL.
 */
package de.seltatec.android.core.xml;

import retrofit2.http.GET;
import retrofit2.http.Url;
import retrofit2.Call;

public interface ChannelIndexParserService {
    @GET
    Call<ChannelIndexParserResponse> fetchChannelIndex( @Url String url );
}
