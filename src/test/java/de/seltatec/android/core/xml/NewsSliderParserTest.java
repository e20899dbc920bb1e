/*
 * Writes a slider feed into a temporary folder that a local ContentServer serves, runs
 * NewsSliderParser on its URL and reads the stored NewsSliderItem rows back. parse wraps each
 * test's items in an rss/channel envelope, and stored flattens the rows, sorted by position, into
 * "id type title" strings, so a whole result is one list comparison. The server starts and stops
 * around every test, and whether slider.xml exists decides what the parser can fetch.
 */
package de.seltatec.android.core.xml;

import static org.junit.Assert.assertEquals;

import contentserver.ContentServer;
import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules by which the slider feed becomes the stored slider items. */
@RunWith(RobolectricTestRunner.class)
public class NewsSliderParserTest {

    /**
     * This URL has to reach the server that setUp starts on ContentServer.PORT; the two are set
     * separately and must agree.
     */
    private static final String URL = "http://127.0.0.1:18080/slider.xml";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(temp.getRoot(), ContentServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void typesTitlesAndDatesDecideTheStoredItems() throws Exception {
        // Type names match regardless of case: Newsletter is stored as 3, edition as 1, video as
        // 0. Item d ends in the past and is dropped, and the escaped br tag in a title becomes a
        // line break.
        parse("<item id='a' type='edition' position='2'><title>Neue&lt;br&gt;Ausgabe</title><color>#FF000000</color><objectId>b1</objectId></item>"
                + "<item id='b' type='Newsletter' position='1'><title>B</title><color>#FF000000</color></item>"
                + "<item id='c' type='video' position='3'><title>C</title><color>#FF000000</color><endDate>2099-01-01T00:00:00+0100</endDate></item>"
                + "<item id='d' type='TEXT' position='4'><title>D</title><color>#FF000000</color><endDate>2000-01-01T00:00:00+0100</endDate></item>");
        assertEquals(List.of("b 3 B", "a 1 Neue\nAusgabe", "c 0 C"), stored());

        // Items no longer in the feed go.
        parse("<item id='a' type='EDITION' position='1'><title>A</title><color>#FF000000</color></item>");
        assertEquals(List.of("a 1 A"), stored());
    }

    @Test
    public void aMissingOrBrokenFeedKeepsTheItems() throws Exception {
        parse("<item id='a' type='TEXT' position='1'><title>A</title><color>#FF000000</color></item>");
        // An item without a color makes the whole feed count as broken, so b is not stored and a
        // is not removed.
        parse("<item id='b' type='TEXT' position='1'><title>ohne Farbe</title></item>");
        new File(temp.getRoot(), "slider.xml").delete();
        // Once the file is deleted the fetch fails, and the stored item still stays.
        new NewsSliderParser().parseNewsSlider(URL);
        assertEquals(List.of("a 0 A"), stored());
    }

    private void parse(String items) throws Exception {
        FileUtils.writeStringToFile(new File(temp.getRoot(), "slider.xml"), "<rss><channel>" + items + "</channel></rss>", StandardCharsets.UTF_8);
        new NewsSliderParser().parseNewsSlider(URL);
    }

    /** "id type title" of each stored item, by position. */
    private static List<String> stored() {
        List<String> items = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        for (NewsSliderItem item : realm.where(NewsSliderItem.class).sort("position", Sort.ASCENDING).findAll()) {
            items.add(item.getId() + " " + item.getSliderItemType() + " " + item.getTitle());
        }
        // Each call opens its own instance and closes it here, so repeated calls leave no instance
        // open.
        realm.close();
        return items;
    }
}
