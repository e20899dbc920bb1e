/*
 * Plays a video stream with the ExoMedia VideoView. start() passes the URL as the "url" intent
 * extra, onCreate reads it and sets it as the video URI, and playback begins in onPrepared once
 * the player has prepared the source.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import de.seltatec.android.view.R;

public class HSLVideoPlayerActivity extends Activity implements OnPreparedListener {

    private VideoView videoView;

    /**
     * Launches this activity; the caller's context must be able to start activities.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, HSLVideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onPrepared() {
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_hsl_view);

        videoView = (VideoView)findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);

        String url = null;

        //1. Get extra string from the Intent object
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
            if (url != null) {
                videoView.setVideoURI(Uri.parse(url));
            }

        }
        // Throwing here, after the layout is set, ends the activity with an exception whenever the
        // extra is missing or null.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }
}
