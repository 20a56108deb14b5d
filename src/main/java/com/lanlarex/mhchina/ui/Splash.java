/*
 * Shows a splash layout under its own theme, then opens MainActivity after a two-second timer and
 * finishes so back does not return here.
 */
package com.lanlarex.mhchina.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.lanlarex.mhchina.R;

public class Splash extends Activity {
	private CountDownTimer mTimer;

	@Override
	protected final void onCreate(Bundle savedState) {
		// The theme must be set before super.onCreate to apply.
		setTheme(R.style.SplashScreen);
		super.onCreate(savedState);
		setContentView(R.layout.splash);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// One two-second countdown, started on every resume and cancelled on pause, then opens the
		// main activity.
		mTimer = new CountDownTimer(2000, 2000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				launchMainActivity();
			}
		}.start();
	}

	@Override
	protected final void onPause() {
		// onResume always runs before onPause, so mTimer is set here.
		mTimer.cancel();
		super.onPause();
	}

	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing removes the splash from the task.
		finish();
	}
}
