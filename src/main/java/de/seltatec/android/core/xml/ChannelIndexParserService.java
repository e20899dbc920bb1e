package de.seltatec.android.core.xml;

import c.b.f;
import c.b.x;
import c.b_2;

/**
 * Called with the same URL that the Retrofit instance was built with.
 */
public interface ChannelIndexParserService {
    @f
    b_2<ChannelIndexParserResponse> fetchChannelIndex( @x String url );
}
