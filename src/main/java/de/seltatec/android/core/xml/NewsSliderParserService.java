package de.seltatec.android.core.xml;

import retrofit2.http.GET;
import retrofit2.http.Url;
import retrofit2.Call;

/**
 * Called with the complete feed address, and the body is mapped to NewsSliderParserResponse.
 */
public interface NewsSliderParserService {

	@GET
	Call<NewsSliderParserResponse> fetchSliderXml(@Url String url);

}
