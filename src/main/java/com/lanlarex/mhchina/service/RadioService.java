/*
 * Wraps one MediaPlayer at a time. Each ACTION_URL intent releases the previous player, creates a
 * new one and prepares it asynchronously, and onPrepared starts playback and reports
 * STATUS_PLAYING. ACTION_STOP, a failed setDataSource and a player error all go through stop(),
 * which releases the player and reports STATUS_STOPPED. mURL and mReceiver persist between
 * intents, so each report carries the most recently requested URL to the most recently supplied
 * receiver.
 */
package com.lanlarex.mhchina.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one web radio stream. ACTION_URL stops any stream and plays the intent's data, reporting
 * 1 with the URL in EXTRA_URL once it plays; ACTION_STOP, or a player error, stops it and reports
 * 0. Reports go to the ResultReceiver in EXTRA_STATUS_RECEIVER of the latest intent.
 */
public class RadioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "RadioService";

	public static final String ACTION_URL = "com.lanlarex.mhchina.action.URL";
	public static final String ACTION_STOP = "com.lanlarex.mhchina.action.STOP";
	public static final String EXTRA_STATUS_RECEIVER = "com.lanlarex.mhchina.extra.STATUS_RECEIVER";
	public static final String EXTRA_URL = "com.lanlarex.mhchina.extra.URL";

	public static final int STATUS_STOPPED = 0;
	public static final int STATUS_PLAYING = 1;

	private MediaPlayer mPlayer;
	private String mURL;
	private ResultReceiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The receiver is replaced only when the intent carries one, so a stop intent without
			// it still reports to the receiver of an earlier play intent.
			if (intent.hasExtra(EXTRA_STATUS_RECEIVER)) {
				mReceiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
			}
			if (ACTION_URL.equals(intent.getAction()) && intent.getData() != null) {
				play(intent.getDataString());
			} else if (ACTION_STOP.equals(intent.getAction())) {
				stop();
				stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	private void play(String url) {
		// Releasing first keeps at most one player alive, so a second URL interrupts the first
		// stream without sending a stopped report.
		release();
		mURL = url;
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		try {
			mPlayer.setDataSource(url);
			// Preparing asynchronously keeps stream buffering off the calling thread; playback
			// starts only in onPrepared.
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + url, e);
			stop();
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void stop() {
		release();
		send(STATUS_STOPPED);
	}

	private void send(int resultCode) {
		if (mReceiver != null) {
			Bundle data = new Bundle(1);
			data.putString(EXTRA_URL, mURL);
			mReceiver.send(resultCode, data);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		send(STATUS_PLAYING);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "player error " + what + "/" + extra);
		stop();
		// Returning true marks the error as handled, so the player does not go on to report
		// completion.
		return true;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
