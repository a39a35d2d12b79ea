// Stands in for the device's WebView APK, which is not present under Robolectric: on API 33+ the support
// library reports algorithmic darkening as supported by the platform but hands the call to the WebView APK.
// This Robolectric shadow takes that call, as a WebView APK with the feature would.
package com.valvodex.stubs;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebSettingsCompat.class, isInAndroidSdk = false)
public class ShadowWebSettingsCompat {

	@Implementation
	protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
	}
}
