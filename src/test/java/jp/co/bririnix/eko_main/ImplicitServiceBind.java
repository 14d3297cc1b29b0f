/*
 * Changes Robolectric's context shadow in validateServiceIntent only.
 */
package jp.co.bririnix.eko_main;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's own rule for implicit service intents: refused only from targetSdk 21 on (the app targets 16 and
 * binds Play's billing services by action). Robolectric refuses them at any target; tests that bind use
 * {@code @Config(shadows = ImplicitServiceBind.class)}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceBind extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// The target SDK is read from the running application, and the shadow's check applies only
		// from 21 (LOLLIPOP) on; below that every service intent passes.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
