package com.valvodex.generic;

import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Device identity and digests for the integrity checks of stored volumes.
 */
public class GenAppSecurity {

	private static final String DEVICE_ID = "DeviceId";

	/**
	 * An id made on the first call and kept in the user defaults, so that volumes stored on this
	 * device verify on later starts.
	 */
	public static synchronized String getDeviceId() {
		SharedPreferences defaults = GenericApplication.getUserDefaults();
		String deviceId = defaults.getString(DEVICE_ID, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			defaults.edit().putString(DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}

	public static String MD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format(Locale.ROOT, "%032x", new BigInteger(1, digest));
	}
}
