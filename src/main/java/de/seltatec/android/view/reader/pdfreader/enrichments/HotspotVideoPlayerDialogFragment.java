/*
 * Dialog that plays the media of a video or audio hotspot. onCreateView resolves the source URI
 * from the hotspot. For video it shows a VideoView that starts on its own, plus a fullscreen
 * button; for audio it hides the video views and drives a MediaPlayer with a play/pause button.
 * The MediaPlayer is the state shared by onCreateView, the button listener and onDetach, which
 * releases it.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.c.a.e;

import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.media.VideoPlayerActivity;

import java.io.IOException;

public class HotspotVideoPlayerDialogFragment extends DefaultDialogFragment {
	private VideoView videoView;
	
	private BitmapDrawable playIcon,pauseIcon;
	private ImageButton playPauseButton;
	
	/**
	 * Only set in audio mode; it stays null for video hotspots, which play through the VideoView.
	 */
	private MediaPlayer mediaPlayer;
	
	public static HotspotVideoPlayerDialogFragment newInstance(){
		HotspotVideoPlayerDialogFragment f=new HotspotVideoPlayerDialogFragment();
		Bundle b=new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		File file;
		String title;
		
		// Any hotspot that is not a HotspotVideoPlayer is cast to HotspotAudioPlayer, so other
		// types fail here.
		if (dialogData.hotspot instanceof HotspotVideoPlayer){
			file=((HotspotVideoPlayer) dialogData.hotspot).getFileMP4();
			title="Video";
		} else {
			file=((HotspotAudioPlayer) dialogData.hotspot).getFile();
			title="Audio";
		}
		
		Uri uri;
		// ONLINE files use their local path as the URI. All other files are resolved as
		// basePath/bookFolder/url on the device, so a url of a/b.mp4 gives the file
		// basePath/bookFolder/a/b.mp4.
		if (file.getLocation()==File.Location.ONLINE){
			uri=Uri.parse(file.getLocalPath());
		} else {
			uri=Uri.fromFile(new java.io.File(dialogData.basePath+"/"+dialogData.bookFolder+"/"+file.getUrl()));
		}
		
		View view=super.inflateDialogView(inflater, container, savedInstanceState, R.layout.reader_video_dialog, title);				
		videoView=(VideoView) view.findViewById(R.id.video_view);		
		// Puts the video surface above the dialog window so the picture is not hidden behind it.
		videoView.setZOrderOnTop(true);
		final ProgressBar progressBar=(ProgressBar) view.findViewById(R.id.progressbar_video);		
					
		Button fullscreenButton=(Button) view.findViewById(R.id.button_video_fullscreen);
		playPauseButton=(ImageButton) view.findViewById(R.id.imagebutton_audio_playpause);
		if (dialogData.hotspot instanceof HotspotVideoPlayer){
			playPauseButton.setVisibility(View.GONE);
			fullscreenButton.setVisibility(View.VISIBLE);
			
			final Uri videoUri=uri;
			fullscreenButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Fullscreen hands only the URI string to VideoPlayerActivity.
					VideoPlayerActivity.start(getActivity(), videoUri.toString());
				}
			});

			videoView.setVideoURI(uri);
			videoView.requestFocus();
			// Video playback starts as soon as the VideoView is prepared.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {					
					videoView.start();
				}
			});
										
		} else {
			try {
				playIcon=e.a(getActivity().getAssets(), "icon_player_play.svg").a(getActivity());
				pauseIcon=e.a(getActivity().getAssets(), "icon_player_pause.svg").a(getActivity());
			} catch (IOException e) {
				
			}						
			playPauseButton.setImageDrawable(playIcon);
			
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The icon shows the next action: play while paused, pause while playing.
					if (mediaPlayer.isPlaying()){
						// pause so that a later start() resumes playback
						mediaPlayer.pause();
						playPauseButton.setImageDrawable(playIcon);
					} else {
						playPauseButton.setImageDrawable(pauseIcon);												
						mediaPlayer.start();
					}					
				}
			});
			playPauseButton.setVisibility(View.VISIBLE);
			fullscreenButton.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			
			try {
				mediaPlayer=new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(getActivity(), uri);
		        
				// When the track ends, the button returns to the play icon, and a later start()
				// plays the track again from the beginning.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						playPauseButton.setImageDrawable(playIcon);																		
					}
				});
				
		        // prepareAsync() buffers off the UI thread; playback starts once the player is
		        // prepared, and only then the button is enabled. A failure here is only logged; after
		        // any failure playback does not start and the button stays disabled.
		        playPauseButton.setEnabled(false);
		        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

		            @Override
		            public void onPrepared(MediaPlayer mp) {
		                playPauseButton.setEnabled(true);
		                playPauseButton.setImageDrawable(pauseIcon);
		                mp.start();
		            }
		        });
		        mediaPlayer.prepareAsync();
		    } catch (Exception e) {
		        Log.e("SELTATEC", "could not play audio file: "+e.getMessage());
		    }
		}
		
		return view;
	}	
	
	@Override
	public void onDetach() {
		// Releases the native player when the fragment leaves its activity and nulls the field so
		// it is not released twice.
		if (mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
		super.onDetach();
	}
}
