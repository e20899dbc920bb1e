package de.seltatec.android.core.xml;

import c.b.f;
import c.b.x;
import c.b_2;

/**
 * Called with the complete feed address, and the body is mapped to NewsSliderParserResponse.
 */
public interface NewsSliderParserService {

	@f
	b_2<NewsSliderParserResponse> fetchSliderXml(@x String url);

}
