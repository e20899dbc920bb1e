/*
 * Builds a NewsDataSourceRss from inline JSON that holds one channel, whose Url points at a feed
 * file in a temporary folder served by a local ContentServer. It then synchronises the source and
 * reads the channel's articles from Realm. sync writes the given items inside an rss/channel
 * envelope and calls synchronize(true), so each test controls the feed text exactly. articles
 * copies the channel's article list into a plain list before closing the instance it came from,
 * and ids reduces that list to the ids the assertions compare.
 */
package de.seltatec.android.news.datasource.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import contentserver.ContentServer;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which a feed's items become a channel's articles. */
@RunWith(RobolectricTestRunner.class)
public class NewsParserRssTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ContentServer server;
    private File feed;
    private NewsDataSourceRss dataSource;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(temp.getRoot(), ContentServer.PORT);
        feed = new File(temp.getRoot(), "rules.xml");
        // The channel id "rules" becomes the prefix of article ids, so item 1 is stored as
        // rules_1. The Url has to name the same file that setUp assigned to feed.
        dataSource = new NewsDataSourceRss(new JSONObject("{NewsCategories:[{Channels:[{Id:rules,Title:Regeln,Type:NEWS,Position:0,Sorting:DESCENDING,"
                + "NumberOfDashboardItems:6,RequiresGlobalSubscription:false,Url:'http://127.0.0.1:18080/rules.xml',Filter:''}]}]}"), null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void datesDecideAnArticlesDateAndWhetherItIsStillShown() throws Exception {
        // Item 1 has an RFC 822 date, item 2 an ISO 8601 date with a future end, and item 3 an
        // unreadable date. Items 4 and 5 both end in the past, and item 5 also has a start before
        // that end.
        sync("<item id='1'><title> RFC </title><pubDate>Tue, 01 Jan 2019 10:00:00 +0100</pubDate></item>"
                + "<item id='2'><title>ISO</title><pubDate>2019-01-02T10:00:00+0100</pubDate><endDate>2099-01-01T00:00:00+0100</endDate></item>"
                + "<item id='3'><title>unlesbar</title><pubDate>gestern</pubDate></item>"
                + "<item id='4'><title>nur Ende, vorbei</title><pubDate>2019-01-02T10:00:00+0100</pubDate><endDate>2000-01-01T00:00:00+0100</endDate></item>"
                + "<item id='5'><title>vorbei</title><pubDate>2019-01-02T10:00:00+0100</pubDate><startDate>1999-01-01T00:00:00+0100</startDate><endDate>2000-01-01T00:00:00+0100</endDate></item>");

        List<NewsArticle> articles = articles();
        // Items 4 and 5 are dropped because their end lies in the past, whether or not a start
        // date is given.
        assertEquals(List.of("rules_1", "rules_2", "rules_3"), ids(articles));
        // Titles are trimmed, so " RFC " becomes RFC.
        assertEquals("RFC", articles.get(0).getTitle());
        // 10:00 at +0100 is 09:00 UTC, so the offset is applied, not ignored.
        assertEquals(Instant.parse("2019-01-01T09:00:00Z").toEpochMilli(), articles.get(0).getPublicationDate().getTime());
        assertEquals(Instant.parse("2019-01-02T09:00:00Z").toEpochMilli(), articles.get(1).getPublicationDate().getTime());
        // An unreadable date keeps the article, dated when it was read.
        assertTrue(Math.abs(articles.get(2).getPublicationDate().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void aFailedOrBrokenFeedKeepsTheStoredArticles() throws Exception {
        sync("<item id='1'><title>bleibt</title><pubDate>2019-01-02T10:00:00+0100</pubDate></item>");
        // An item without an id makes the feed count as broken: nothing is added, and rules_1 is
        // not removed.
        sync("<item><title>ohne id</title><pubDate>2019-01-02T10:00:00+0100</pubDate></item>");
        assertEquals(List.of("rules_1"), ids(articles()));
        feed.delete();
        // With the file gone the request fails, and the stored article is kept.
        dataSource.synchronize(true);
        assertEquals(List.of("rules_1"), ids(articles()));
    }

    private void sync(String items) throws Exception {
        FileUtils.writeStringToFile(feed, "<rss><channel>" + items + "</channel></rss>", StandardCharsets.UTF_8);
        dataSource.synchronize(true);
    }

    private static List<NewsArticle> articles() {
        Realm realm = Realm.getDefaultInstance();
        // The list is copied before close so the caller gets a list it can hold after this
        // instance is closed.
        List<NewsArticle> articles = new ArrayList<>(realm.where(NewsChannel.class).equalTo("id", "rules").findFirst().getNewsArticles());
        realm.close();
        return articles;
    }

    private static List<String> ids(List<NewsArticle> articles) {
        List<String> ids = new ArrayList<>();
        for (NewsArticle article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }
}
