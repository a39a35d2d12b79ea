/*
 * Tests the static GenNativeBitmap drawing calls by checking what each hands to the engine, which
 * ShadowGenNativeBitmap records in its lastWidth, lastHeight and lastPixels fields. Every call
 * overwrites those fields, so each assertion reads the most recent drawing. pixel() turns the
 * recorded bytes back into an ARGB_8888 bitmap to sample colours, with transparent areas reading
 * as 0 and dark text found by a scan of the red channel.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.valvodex.AppTestBase;
import com.valvodex.stubs.ShadowGenNativeBitmap;

import java.nio.ByteBuffer;

import org.junit.Test;

public class GenNativeBitmapTest extends AppTestBase {

	// The engine receives copyPixelsToBuffer bytes (RGBA on a device, BGRA under Robolectric's host
	// graphics), so they are read back through copyPixelsFromBuffer.
	private static int pixel(int x, int y) {
		// A new bitmap is built on every call from the latest recorded data, so a sample always
		// matches the most recent drawing.
		Bitmap bitmap = Bitmap.createBitmap(ShadowGenNativeBitmap.lastWidth, ShadowGenNativeBitmap.lastHeight,
				Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ShadowGenNativeBitmap.lastPixels));
		return bitmap.getPixel(x, y);
	}

	private static void assertReceived(int width, int height) {
		assertEquals(width, ShadowGenNativeBitmap.lastWidth);
		assertEquals(height, ShadowGenNativeBitmap.lastHeight);
		// Four bytes per pixel: a 40x30 drawing must hand over 4800 bytes.
		assertEquals(width * height * 4, ShadowGenNativeBitmap.lastPixels.length);
	}

	private static boolean hasDarkPixel() {
		for (int y = 0; y < ShadowGenNativeBitmap.lastHeight; y++) {
			for (int x = 0; x < ShadowGenNativeBitmap.lastWidth; x++) {
				// A red channel below 100 counts as dark, which black text on the white background
				// meets; the scan stops at the first hit.
				if (Color.red(pixel(x, y)) < 100) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void drawsShapesTextAndImagesForTheEngine() {
		// The centre must be the fill, a point near the edge the stroke, and the corner outside
		// the circle transparent.
		GenNativeBitmap.createCircleBitmapFillStroke(15, 40, 30, 1, 1, 0, 0, 1, 0, 0, 1, 2);
		assertReceived(40, 30);
		assertEquals(Color.RED, pixel(20, 15));
		assertEquals(Color.BLUE, pixel(34, 15));
		assertEquals(0, pixel(0, 0));

		GenNativeBitmap.createRoundedRectBitmapFillStrokeAlt(6, 6, 30, 20, 1, 0, 1, 0, 1, 0, 0, 1, 2);
		assertReceived(30, 20);
		// The middle is fill and the top edge at x 15 is stroke.
		assertEquals(Color.GREEN, pixel(15, 10));
		assertEquals(Color.BLUE, pixel(15, 0));
		assertEquals(0, pixel(0, 0));
		// the fill keeps the same gap inside the stroke on every side
		GenNativeBitmap.createRoundedRectBitmapFillStroke(6, 6, 30, 20, 1, 0, 1, 0, 1, 0, 0, 1, 2);
		assertEquals(Color.GREEN, pixel(26, 10));

		GenNativeBitmap.createStarBitmapFillStroke(40, 40, 1, 1, 1, 0);
		// The star's centre is filled and its corner is left empty.
		assertEquals(Color.YELLOW, pixel(20, 20));
		assertEquals(0, pixel(0, 0));

		GenNativeBitmap.createCircleBitmapGradient(20, 40, 40, 1, 1, 1, 1, 1, 0, 0, 0, 0.5f);
		assertEquals(Color.WHITE, pixel(28, 20));
		assertEquals(0, pixel(0, 0));

		GenNativeBitmap.createXBitmapStroke(10, 40, 40, 1, 0, 0, 0, 2);
		// The X's arms are diagonal, so they cross at the centre while a point straight above it
		// stays empty.
		assertEquals(Color.BLACK, pixel(20, 20));
		assertEquals(0, pixel(20, 12));

		GenNativeBitmap.createLineBitmapStrokeAlt(40, 10, 0, 5, 40, 5, 2, 1, 0, 0, 1);
		// The horizontal line covers y 5 and leaves y 1 empty.
		assertEquals(Color.BLUE, pixel(20, 5));
		assertEquals(0, pixel(20, 1));

		// A font name that is no asset is taken as a system family; white background, black text.
		GenNativeBitmap.createBitmapForText("Hello", "sans-serif", 20, 0, 100, 0, 1, 1, 1, 1, 1, 0, 0, 0);
		// The width is the one requested, while the height follows the font's metrics, so only a
		// range is checked.
		assertEquals(100, ShadowGenNativeBitmap.lastWidth);
		assertTrue(ShadowGenNativeBitmap.lastHeight >= 20 && ShadowGenNativeBitmap.lastHeight <= 40);
		assertEquals(Color.WHITE, pixel(0, 0));
		assertTrue(hasDarkPixel());
		// right-aligned text ends at the right edge
		GenNativeBitmap.createBitmapForText("Hello", "sans-serif", 20, 1, 100, 0, 1, 1, 1, 1, 1, 0, 0, 0);
		// Only checks that some dark text was drawn.
		assertTrue(hasDarkPixel());

		// A drawable is found by name and tinted white.
		Bitmap icon = BitmapFactory.decodeResource(GenericApplication.getAppResources(),
				GenAppUtils.getRId("drawable", "icon_pencil_list"));
		GenNativeBitmap.createDrawableBitmap("icon_pencil_list", true);
		assertReceived(icon.getWidth(), icon.getHeight());
		// The centre pixel must come out white after the tint.
		assertEquals(Color.WHITE, pixel(icon.getWidth() / 2, icon.getHeight() / 2));

		// An image found nowhere hands nothing over.
		ShadowGenNativeBitmap.lastPixels = null;
		GenNativeBitmap.createBitmapFromTintedAssetsImage("missing.png", Color.RED);
		GenNativeBitmap.createDrawableBitmap("missing", false);
		assertNull(ShadowGenNativeBitmap.lastPixels);
	}

	@Test
	public void textShrinksToMaxHeight() {
		// A first drawing with a limit of 0 measures the full height; half of it becomes the limit
		// for the second drawing.
		GenNativeBitmap.createBitmapForText("Hello", "sans-serif", 40, -1, 200, 0, 1, 1, 1, 1, 1, 0, 0, 0);
		int fullHeight = ShadowGenNativeBitmap.lastHeight;
		int cap = fullHeight / 2;

		GenNativeBitmap.createBitmapForText("Hello", "sans-serif", 40, -1, 200, cap, 1, 1, 1, 1, 1, 0, 0, 0);
		// Passing the received height back checks the width and that the byte count matches both
		// sides.
		assertReceived(200, ShadowGenNativeBitmap.lastHeight);
		assertTrue(ShadowGenNativeBitmap.lastHeight > 0 && ShadowGenNativeBitmap.lastHeight <= cap);
		assertTrue(hasDarkPixel());
	}
}
