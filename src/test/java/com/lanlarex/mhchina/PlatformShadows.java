package com.lanlarex.mhchina;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Two platform rules that the app relies on and Robolectric's own shadows leave out; registered
 * for every run in robolectric.properties.
 */
public final class PlatformShadows {
	private PlatformShadows() {}

	/**
	 * Robolectric refuses every implicit service intent; the platform refuses them only for apps
	 * that target Lollipop or later, and lets this app's (target 17) through.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class TargetSdkContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// The targetSdkVersion comes from the app's manifest. At 17 the check is skipped, so
			// implicit actions such as the radio's URL action reach their service.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	/**
	 * Robolectric runs onReceiveResult on the sender's thread; the platform posts it to the
	 * receiver's Handler, so a service's reports reach the views on the main thread.
	 */
	@Implements(ResultReceiver.class)
	public static class HandlerResultReceiver extends ShadowResultReceiver {
		@RealObject
		private ResultReceiver receiver;

		@Implementation
		@Override
		protected void send(final int resultCode, final Bundle resultData) {
			// mHandler is the Handler passed to the ResultReceiver's constructor, or null when
			// none was passed.
			Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
			// onReceiveResult is protected, so it is called through reflection.
			Runnable receive = () -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
			// With no Handler the platform also calls onReceiveResult at once on the sending
			// thread.
			if (handler != null) {
				handler.post(receive);
			} else {
				receive.run();
			}
		}
	}
}
