/*
 * Drives four hotspot kinds against web addresses: video, audio, info popup and slideshow. A
 * sample content server is started first. A single FragmentActivity then hosts each dialog in
 * turn. Before each fragment or activity is created, the test parses the hotspot from an XML
 * snippet with node() and stores it in application.selectedHotspot. Each dialog is dismissed
 * before the next one is shown under the same tag. The image cases pass only if the file really
 * arrives from the server. The finally block stops the server whatever happens.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import static de.seltatec.android.AppTestSupport.serveSampleContent;
import static de.seltatec.android.view.reader.ReaderHost.idle;
import static de.seltatec.android.view.reader.ReaderHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.VideoView;

import contentserver.ContentServer;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

/** Media sources in the page XML: one on the web opens by its address (http or https), not as a file of the book. */
@RunWith(RobolectricTestRunner.class)
public class HotspotMediaSourcesTest {

    /**
     * A loopback address on the same host and port as the podcast below. The image and slideshow
     * checks wait for a drawable, so they need the server started in the test to answer here.
     */
    private static final String IMAGE = "http://127.0.0.1:18080/previews/magazin-2024-01-1.png";

    /**
     * newInstance() takes no arguments and SlideshowActivity is built without extras, so the
     * hotspot under test reaches them only through the fields set on this object.
     */
    private final SeltatecAndroidApplication application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    @Test
    public void webSourcesOfVideosSlideshowsAndInfoPopupsOpenByTheirAddress() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave the
        // port occupied for later tests.
        ContentServer server = serveSampleContent();
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // A book is selected so the dialogs have one to resolve local sources against; the web
            // sources below must not be resolved through it.
            application.selectedBookId = "magazin-2024-01";

            application.selectedHotspot = new HotspotVideoPlayer(node("<hotspot coords='0,0,9,9' url_mp4='https://www.example.com/film.mp4'/>"), 1, 0);
            HotspotVideoPlayerDialogFragment video = HotspotVideoPlayerDialogFragment.newInstance();
            video.show(host.getSupportFragmentManager(), "popUpDialog");
            idle();
            // The shadow reports the URI string exactly as it was set, so equality proves the
            // https address was passed on unchanged.
            assertEquals("https://www.example.com/film.mp4", shadowOf((VideoView) video.getView().findViewById(R.id.video_view)).getVideoURIString());
            video.dismiss();

            // audio on the web that takes 3 s to buffer: the dialog shows at once, playback starts when buffered
            String podcast = "http://127.0.0.1:18080/media/podcast.mp3";
            // Registers the podcast with the shadow player: 60000 ms of duration and a 3000 ms
            // preparation delay. This makes the dialog wait for buffering in looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(podcast), new ShadowMediaPlayer.MediaInfo(60000, 3000));
            application.selectedHotspot = new HotspotAudioPlayer(node("<hotspot coords='0,0,9,9' url='" + podcast + "'/>"), 1, 0);
            // Audio hotspots are shown with the same dialog class as video.
            HotspotVideoPlayerDialogFragment audio = HotspotVideoPlayerDialogFragment.newInstance();
            // Uptime is read before and after show and idle. A difference under 3000 ms shows the
            // dialog did not block for the 3 s preparation.
            long start = SystemClock.uptimeMillis();
            audio.show(host.getSupportFragmentManager(), "popUpDialog");
            idle();
            assertTrue(SystemClock.uptimeMillis() - start < 3000);
            // Reads the fragment's private field by the name "mediaPlayer", so renaming that field
            // breaks this test.
            MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
            assertFalse(player.isPlaying());
            // Advancing the paused main looper by exactly the 3 s delay lets preparation complete;
            // playback has started afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(player.isPlaying());
            audio.dismiss();

            application.selectedHotspot = new HotspotInfoPopup(node("<hotspot coords='0,0,9,9'><headline>Grafik</headline><image src='" + IMAGE + "'/></hotspot>"), 1, 0);
            HotspotInfoPopupDialogFragment info = HotspotInfoPopupDialogFragment.newInstance();
            info.show(host.getSupportFragmentManager(), "popUpDialog");
            idle();
            // The image arrives in the background, so this polls until the ImageView has a
            // drawable.
            waitFor(() -> ((ImageView) info.getView().findViewById(R.id.image_infopopup)).getDrawable() != null);

            application.selectedHotspot = new HotspotSlideshow(node("<hotspot coords='0,0,9,9'><slideshow startslide='1' autoflip='false' delay='1' restartdelay='1'>"
                    + "<slide src='" + IMAGE + "'/></slideshow></hotspot>"), 1, 0);
            ViewPager slides = (ViewPager) Robolectric.buildActivity(SlideshowActivity.class).setup().get().findViewById(R.id.view_pager);
            waitFor(() -> ((ImageView) slides.findViewById(R.id.photoview_slideshow)).getDrawable() != null);
        } finally {
            server.stop();
        }
    }

    private static Node node(String xml) throws Exception {
        // Parses the snippet as UTF-8 and returns the root element, which is the hotspot element
        // itself that the hotspot constructors receive.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }
}
