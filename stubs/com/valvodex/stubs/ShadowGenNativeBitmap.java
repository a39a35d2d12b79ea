// Stands in for the native engine's receiving end of GenNativeBitmap.nativeInitBitmapDC: the engine (C++)
// is not built here, so this Robolectric shadow receives each bitmap and keeps the last one handed over.
package com.valvodex.stubs;

import com.valvodex.generic.GenNativeBitmap;
import com.valvodex.generic.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GenNativeBitmap.class)
public class ShadowGenNativeBitmap {

	public static int lastWidth;
	public static int lastHeight;
	public static byte[] lastPixels;

	@Implementation
	protected static void nativeInitBitmapDC(int width, int height, byte[] data) {
		Log.i("Engine received bitmap %dx%d", width, height);
		lastWidth = width;
		lastHeight = height;
		lastPixels = data;
	}
}
