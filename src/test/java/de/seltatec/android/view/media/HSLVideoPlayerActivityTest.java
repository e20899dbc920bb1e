/*
 * Starts the player with a stream URL in the "url" extra and checks that the VideoView inside the
 * video_view container got that URI. It then fires the prepared callback by hand and expects
 * playback to start.
 */
package de.seltatec.android.view.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import de.seltatec.android.view.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HSLVideoPlayerActivityTest {

    @Test
    public void playsTheStreamItsIntentNamesOnceItIsPrepared() {
        String stream = "https://www.example.com/live/index.m3u8";
        HSLVideoPlayerActivity player = Robolectric.buildActivity(HSLVideoPlayerActivity.class, new Intent().putExtra("url", stream)).setup().get();
        // The VideoView is the first child of the view with id video_view, not that view itself.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(R.id.video_view)).getChildAt(0));
        assertEquals(stream, video.getVideoURIString());
        // Calling the prepared listener by hand must move the video to the START state.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
