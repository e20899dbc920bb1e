/*
 * Contract for a per-channel news source: configure it once with a channel id, filter and
 * configuration, which returns the source, then call sync.
 */
package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;

public interface NewsChannelDataSource
{
	NewsChannelDataSource configure(String channelId, String filter, ApplicationConfiguration config);
	void sync();
}
