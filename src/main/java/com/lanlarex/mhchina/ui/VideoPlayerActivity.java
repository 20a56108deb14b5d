/*
 * Plays the URL from EXTRA_URL full screen in a VideoView with media controls, finishing when the
 * extra is missing or playback completes.
 */
package com.lanlarex.mhchina.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity
implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	public static final String EXTRA_URL = "com.lanlarex.mhchina.extra.URL";
	
	private String mURL = null;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		mURL = getIntent().getStringExtra(EXTRA_URL);
		if (mURL == null) {
			// With no URL the activity closes without setting any content.
			finish();
		} else {
			VideoView v = new VideoView(this);
			v.setVideoURI(Uri.parse(mURL));
			v.setMediaController(new MediaController(this));
			v.setOnErrorListener(this);
			v.setOnCompletionListener(this);
			setContentView(v);
			v.requestFocus();
			v.start();
		}
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the error to VideoView's default handling.
		return false;
	}
	
	public void onCompletion(MediaPlayer mp) {
		// Finishing at the end returns to the previous screen.
		finish();
	}
}
