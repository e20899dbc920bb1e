/*
 * Plays a video URL full screen using the platform VideoView with a MediaController. start()
 * passes the URL as the "url" intent extra, and onCreate reads it and starts playback. The
 * activity finishes itself when playback completes.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.seltatec.android.view.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // close the player when the video finishes
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        String url = null;

        VideoView videoView = (VideoView) findViewById(R.id.videoView);

        //1. Get extra string from the Intent object
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            if (url != null) {
                // The controller and completion listener are attached only when a URL is present,
                // so the activity finishes at the end of the video only in that case.
                MediaController vidControl = new MediaController(this);

                videoView.setMediaController(vidControl);
                videoView.setOnCompletionListener(this);

                videoView.setVideoURI(Uri.parse(url));
                // Called right after the URI is set; VideoView records the request and begins
                // playback once preparation has finished.
                videoView.start();
            }
        }

        // A missing extra, or a null value under "url", makes onCreate throw.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }
}
