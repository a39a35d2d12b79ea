/*
 * Renders text, single characters, rounded rectangles, circles, a star, a line, an X,
 * radial-gradient circles and image files into ARGB_8888 bitmaps using Android Canvas and Paint.
 * The drawing methods return nothing to Java: each hands its finished bitmap to initNativeObject,
 * which copies the pixels into a byte array through getPixels and passes width, height and bytes
 * to nativeInitBitmapDC. Colour components arrive as floats from 0 to 1 and are multiplied by 255
 * and truncated, so 0.5 becomes 127. Fonts, images and resources are looked up through
 * GenericApplication's context.
 */
package com.valvodex.generic;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenNativeBitmap {

	// calculate the highest height for the given text string
	// For some reason standard android text layout calculations give wrong results
	public static int textHeight(String text, TextPaint paint, int width) {

		// Wraps the text to width with no extra spacing and no font padding, the same settings
		// createBitmapForText uses for drawing, so the measured height matches the drawn layout.
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(0.0f, 1.0f)
				.setIncludePad(false)
				.build();
		// Only the first line's height is measured; every other line is assumed to be the same
		// height.
		int lineHeight = layout.getLineBottom(0) - layout.getLineTop(0);

		// For some reason the textHeight can be up to 1 less than really needed
		int textHeight = (layout.getLineCount()-1) * lineHeight + 1;
		// Font metrics top is negative, so its rounded-up magnitude is added as room above the
		// first baseline. Example: 3 lines, lineHeight 20, top -18.4 gives (3-1)*20+1 = 41, plus
		// 19, so the method returns 60.
		int lineGap = (int)Math.ceil(Math.abs(paint.getFontMetrics().top));
		textHeight += lineGap;
		
		return textHeight;
	}

	// Create a bitmap containing a text string with a given font etc
	public static void createBitmapForText(
			String text, String fontName, int size, int alignment, int width, int maxHeight,
			float bgAlpha, float bgRed, float bgGreen, float bgBlue, float txtAlpha, float txtRed, float txtGreen, float txtBlue
	) {

		// A TextPaint rather than a plain Paint is needed because StaticLayout takes one.
		TextPaint textPaint = new TextPaint();
		int height;

		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Alignment codes are -1 left, 0 centre and 1 right; any other value keeps the paint's
		// default alignment.
		if ( alignment == 0 )
		{
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
		else if( alignment == -1 )
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
		else if( alignment == 1)
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
		}

		AssetManager assetManager = GenericApplication.getAppContext().getAssets();
		Typeface typeface = null;
		// The font name is tried first as an asset path. Any exception is swallowed so that a
		// missing asset falls through to a system family lookup by the same name.
		try {
			typeface = Typeface.createFromAsset(assetManager, fontName);
		} catch (Exception e) {
		}
		if(typeface == null)
		{
			typeface = Typeface.create(fontName, Typeface.NORMAL);
		}
		textPaint.setTypeface(typeface);

		textPaint.setTextSize(size);

		textPaint.setARGB((int)(txtAlpha*255.0), (int)(txtRed*255.0), (int)(txtGreen*255.0), (int)(txtBlue*255.0));

		textPaint.setAntiAlias(true);

		// Measures at the requested size first; the size is only reduced if this height exceeds a
		// non-zero maxHeight.
		height = textHeight(text, textPaint, width);
		// Cap the height to the given height parameter
		if (maxHeight != 0 && maxHeight < height)
		{
			// If size is already 1 or less, the loop below never runs and the bitmap is simply cut
			// to maxHeight.
			height = maxHeight;
			// The size shrinks by one unit per pass and the text is measured again, stopping at
			// the first size that fits. If none fits, the last size tried is 2 and its measured
			// height is used as it is.
			for(; size > 1; size--)
			{
				textPaint.setTextSize(size);
				height = textHeight(text, textPaint, width);
				if(height<=maxHeight)
				{
					break;
				}
			}
		}

		// The layout is built again with the final text size, because the one inside textHeight is
		// local to that call.
		StaticLayout staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL)
				.setLineSpacing(0.0f, 1.0f)
				.setIncludePad(false)
				.build();

		// This is the height of the first line only, not of the whole text.
		int textHeight = staticLayout.getLineBottom(0) - staticLayout.getLineTop(0);

		int lineGap = (int)Math.ceil(Math.abs(textPaint.getFontMetrics().top));

		// The bitmap takes the measured or capped height, and anything the layout draws below it
		// is clipped.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

      /*
       draw a background rectangle if any background transparency
       */
		if( bgAlpha > 0 )
		{
			// A background is painted over the whole bitmap only when bgAlpha is positive.
			Paint backgroundPaint = new Paint();
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setARGB((int)(bgAlpha*255.0),(int)(bgRed*255.0), (int)(bgGreen*255.0), (int)(bgBlue*255.0));
			backgroundPaint.setAntiAlias(true);
			RectF rect = new RectF(0, 0, width, height);
			canvas.drawRect(rect,backgroundPaint);
		}

		// A center-aligned paint draws each line around its x origin, so the origin moves to
		// mid-width; a right-aligned one ends each line there, so it moves to the right edge.
		// Left alignment keeps x at 0.
		int xPos = alignment == -1 ? 0 : alignment == 1 ? width : width/2;
		// Shifts the layout by the ascent room minus one line's height. Example: lineGap 19 and a
		// line height of 20 draw the layout 1 pixel above the bitmap's top edge.
		int yPos = lineGap - textHeight;
		canvas.translate( xPos, yPos );

		// The layout draws in the translated coordinate space, so the translate must come first.
		staticLayout.draw(canvas);

		initNativeObject(bitmap);
	}

	// Create a bitmap containing a character centred within a rectangle of the indicated width/ height
	public static void createBitmapCharCenteredInRectFillStroke(
			String character, String fontName, int width, int height,
			float bgAlpha, float bgRed, float bgGreen, float bgBlue, float txtAlpha, float txtRed, float txtGreen, float txtBlue, int size) {

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( bgAlpha > 0 ) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setARGB((int)(bgAlpha*255.0),(int)(bgRed*255.0), (int)(bgGreen*255.0), (int)(bgBlue*255.0));
			backgroundPaint.setAntiAlias(true);
			canvas.drawRect(new RectF(0, 0, width, height), backgroundPaint);
		}
		
		Paint textPaint = new Paint();

		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Centre alignment puts the glyph's horizontal middle at the x passed to drawText.
		textPaint.setTextAlign(Paint.Align.CENTER);

		AssetManager assetManager = GenericApplication.getAppContext().getAssets();
		// Unlike createBitmapForText, there is no try block or family-name fallback here.
		Typeface typeface = Typeface.createFromAsset(assetManager, fontName);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(size);
		textPaint.setARGB((int)(txtAlpha*255.0), (int)(txtRed*255.0), (int)(txtGreen*255.0), (int)(txtBlue*255.0));

		textPaint.setAntiAlias(true);

		Rect box = new Rect();

		// getTextBounds returns the glyph's ink box measured from the baseline.
		textPaint.getTextBounds(character, 0, character.length(), box);

		int x = canvas.getWidth() / 2;
		// Sets the baseline half the ink height below the middle. Example: height 100 and a
		// 40-pixel-tall glyph give a baseline at y = 70, so a glyph resting on the baseline spans
		// 30 to 70.
		int y = canvas.getHeight() / 2 + (box.height() / 2);

		canvas.drawText(character, x, y, textPaint);

		initNativeObject(bitmap);
	}



	public static void createRoundedRectBitmapFillStroke(
			float cornerRadiusX, float cornerRadiusY, int width, int height,
			float fillAlpha, float fillRed, float fillGreen,
			float fillBlue, float strokeAlpha, float strokeRed,
			float strokeGreen, float strokeBlue, float strokeWidth) {

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( fillAlpha > 0 )
		{
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB((int) (fillAlpha*255.0),(int)(fillRed*255.0), (int)(fillGreen*255.0), (int)(fillBlue*255.0));
			fillPaint.setAntiAlias(true);
			// The fill is inset by strokeWidth on every side and its radii shrink by the same
			// amount. Example: 100x50, stroke 4 and radius 10 give a fill rectangle of (4,4,96,46)
			// with radius 6.
			canvas.drawRoundRect(new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth), cornerRadiusX - strokeWidth, cornerRadiusY - strokeWidth, fillPaint);
		}

		if( strokeAlpha > 0 )
		{
			Paint strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setARGB((int)(strokeAlpha*255.0),(int)(strokeRed*255.0), (int)(strokeGreen*255.0), (int)(strokeBlue*255.0));
			strokePaint.setAntiAlias(true);
			// The stroke is centred on the bitmap's edge, so the outer half of its width falls
			// outside the bitmap and is clipped.
			canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadiusX, cornerRadiusY, strokePaint);
		}
		initNativeObject(bitmap);
	}

	// This draws lines within bounds by reducing the coordinates by half the stroke width. DO NOT TOUCH THIS
	public static void createRoundedRectBitmapFillStrokeAlt(
			float cornerRadiusX, float cornerRadiusY, int width, int height,
			float fillAlpha, float fillRed, float fillGreen,
			float fillBlue, float strokeAlpha, float strokeRed,
			float strokeGreen, float strokeBlue, float strokeWidth) {

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( fillAlpha > 0 )
		{
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB((int) (fillAlpha*255.0),(int)(fillRed*255.0), (int)(fillGreen*255.0), (int)(fillBlue*255.0));
			fillPaint.setAntiAlias(true);
			// The fill covers the full bounds here; the stroke is drawn over its edge afterwards.
			canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadiusX, cornerRadiusY, fillPaint);
		}

		if( strokeAlpha > 0 )
		{
			Paint strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setARGB((int)(strokeAlpha*255.0),(int)(strokeRed*255.0), (int)(strokeGreen*255.0), (int)(strokeBlue*255.0));
			strokePaint.setAntiAlias(true);
			float halfStroke = strokeWidth / 2.0f;
			// With strokeWidth 4, the rectangle is (2,2,width-2,height-2), so the whole stroke
			// width falls inside the bitmap.
			canvas.drawRoundRect(new RectF(halfStroke, halfStroke, width - halfStroke, height - halfStroke), cornerRadiusX, cornerRadiusY, strokePaint);
		}
		initNativeObject(bitmap);
	}

	////// ANDROID ONLY //////////////////////////////////////////
	public static void createBitmapFromTintedAssetsImage(String name, int tintColor)
	{
		// Create a tinted image from the asset with the given name
		AssetManager assetManager = GenericApplication.getAppContext().getAssets();
		try (InputStream inputStream = assetManager.open(name)) {
			// If the data cannot be decoded, the following getWidth call throws. The catch below
			// then ends the method without creating a native object.
			Bitmap assetImage = BitmapFactory.decodeStream(inputStream);
			Bitmap tintedImage = Bitmap.createBitmap(assetImage.getWidth(), assetImage.getHeight(), Bitmap.Config.ARGB_8888);
			// Copying the density keeps the tinted image scaled like its source.
			tintedImage.setDensity(assetImage.getDensity());
			Canvas canvas = new Canvas(tintedImage);
			Paint tintPaint = new Paint();
			tintPaint.setColor(tintColor);
			// extractAlpha yields an alpha-only bitmap, and drawing it takes its colour from the
			// paint. Every pixel becomes tintColor with the source pixel's alpha.
			canvas.drawBitmap(assetImage.extractAlpha(), 0, 0, tintPaint);
			initNativeObject(tintedImage);
		}
		catch(Exception e)
		{
			return;		// Since this is a void method we can just exit if there has been an error
		}
	}
	/////////////////////////////////////////////////////////////

	////////// CIRCLE ///////////////////////////////////
	public static void createCircleBitmapFillStroke(float radius, int width, int height,
													float fillAlpha, float fillRed, float fillGreen, float fillBlue,
													float strokeAlpha, float strokeRed, float strokeGreen, float strokeBlue, float strokeWidth)
	{

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Draw the fill
		if( fillAlpha > 0 )
		{
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB((int) (fillAlpha*255.0),(int)(fillRed*255.0), (int)(fillGreen*255.0), (int)(fillBlue*255.0));
			fillPaint.setAntiAlias(true);
			// The centre uses integer division, so a width of 101 centres at 50.
			canvas.drawCircle(width/2, height/2, radius, fillPaint);
		}

		// Superimpose the stroke
		if( strokeAlpha > 0 )
		{
			Paint strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setARGB((int)(strokeAlpha*255.0),(int)(strokeRed*255.0), (int)(strokeGreen*255.0), (int)(strokeBlue*255.0));
			strokePaint.setAntiAlias(true);
			// The stroke is centred on the circle's radius. If the radius equals half the bitmap
			// size, the outer half of the stroke is clipped.
			canvas.drawCircle(width/2, height/2, radius, strokePaint);
		}

		initNativeObject(bitmap);
	}
	/////////// CIRCLE /////////////////////////////////////////

	//////////// STAR ///////////////////////////////////////////
	public static void createStarBitmapFillStroke(int width, int height, float fillAlpha, float fillRed, float fillGreen, float fillBlue)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( fillAlpha > 0 )
		{
			Paint fillPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB((int) (fillAlpha*255.0),(int)(fillRed*255.0), (int)(fillGreen*255.0), (int)(fillBlue*255.0));
			fillPaint.setAntiAlias(true);

			// The star's radius comes from the width alone and does not depend on the height.
			double radius = width / 2.0f;
			double centerX = width / 2.0f;
			double centerY = height / 2.0f;

			Path starPath = new Path();
			// The path starts at the top point, one radius above the centre.
			starPath.moveTo((float) centerX, (float) (centerY + (-1.0 * radius)));
			// Work out points around the circle for each star point
			for(int index = 1; index < 5; index++) {
				// Each step turns 0.8π (144°), which jumps to every second of five points spaced
				// 72° apart and traces a pentagram. Example: index 1 gives sin 0.588 and cos
				// -0.809, a point at (+0.588r, +0.809r), lower right.
				double angle = (index * (Math.PI * 0.8));
				double x = (Math.sin(angle) * radius);
				double y = (Math.cos(angle) * radius) * -1.0;
				starPath.lineTo((float)(centerX + x), (float)(centerY + y));
			}
			// Closing returns to the top point. With Path's default winding fill rule, the inner
			// pentagon is filled as well, giving a solid star.
			starPath.close();

			canvas.drawPath(starPath, fillPaint);
		}
		initNativeObject(bitmap);
	}
	//////////////// STAR ///////////////////////////////////////////////////////////////////

	////////// LINE //////////////////////////////////////////////////////////////
	public static void createLineBitmapStrokeAlt(int width, int height, float startX, float startY, float endX, float endY, float strokeWidth, float strokeAlpha, float strokeRed, float strokeGreen, float strokeBlue) {

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( strokeAlpha > 0 )
		{
			Paint strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setARGB((int)(strokeAlpha*255.0),(int)(strokeRed*255.0), (int)(strokeGreen*255.0), (int)(strokeBlue*255.0));
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(strokeWidth);

			Path linePath = new Path();
			linePath.moveTo(startX, startY);
			linePath.lineTo(endX, endY);
			// For a two-point path, close adds a segment back to the start that retraces the same
			// line.
			linePath.close();
			canvas.drawPath(linePath, strokePaint);
		}
		initNativeObject(bitmap);
	}
	///////////////////////////// LINE //////////////////////////////////////////

	///////////// CIRCLE WITH RADIAL GRADIENT ///////////////////////
	public static void createCircleBitmapGradient(float radius, int width, int height,
													float gradientStartAlpha, float gradientStartRed, float gradientStartGreen, float gradientStartBlue,
													float gradientEndAlpha, float gradientEndRed, float gradientEndGreen, float gradientEndBlue, float gradientTransitionPoint)
	{

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// The start colour is listed twice so that it stays solid from the centre out to the
		// transition stop, then blends to the end colour at the radius. Example: transition 0.6
		// and radius 50 keep the start colour solid to 30 pixels.
		int colorsArray[] = {
				Color.argb((int) (gradientStartAlpha*255.0), (int)(gradientStartRed*255.0), (int)(gradientStartGreen*255.0), (int)(gradientStartBlue*255.0)),
				Color.argb((int) (gradientStartAlpha*255.0), (int)(gradientStartRed*255.0), (int)(gradientStartGreen*255.0), (int)(gradientStartBlue*255.0)),
				Color.argb((int) (gradientEndAlpha*255.0), (int)(gradientEndRed*255.0), (int)(gradientEndGreen*255.0), (int)(gradientEndBlue*255.0))
		};

		RadialGradient gradient = null;

		// A transition point of 0 or less, or 1 or more, falls back to a plain two-colour gradient
		// running from the centre.
		if(gradientTransitionPoint > 0.0f && gradientTransitionPoint < 1.0f)
		{
			float stopsArray[] = {
					0.0f,
					gradientTransitionPoint,
					1.0f
			};
			gradient = new RadialGradient(width/2, height/2, radius, colorsArray, stopsArray, Shader.TileMode.CLAMP);
		}
		else
		{
			gradient = new RadialGradient(width/2, height/2, radius,
					Color.argb((int) (gradientStartAlpha*255.0), (int)(gradientStartRed*255.0), (int)(gradientStartGreen*255.0), (int)(gradientStartBlue*255.0)),
					Color.argb((int) (gradientEndAlpha*255.0), (int)(gradientEndRed*255.0), (int)(gradientEndGreen*255.0), (int)(gradientEndBlue*255.0)),
					Shader.TileMode.CLAMP);
		}


		Paint fillPaint = new Paint();
		fillPaint.setDither(true);
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(gradient);
		// There is no alpha check here, so the circle is always drawn.
		canvas.drawCircle(width/2, height/2, radius, fillPaint);

		initNativeObject(bitmap);
	}
	///////////////////////////////////// CIRCLE WITH RADIAL GRADIENT //////////////////////////


	///// X ///////////////////////////////////////////////
	public static void createXBitmapStroke(float length, int width, int height,
											float strokeAlpha, float strokeRed, float strokeGreen, float strokeBlue, float strokeWidth)
	{

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		if( strokeAlpha > 0 )
		{
			Paint strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setARGB((int)(strokeAlpha*255.0),(int)(strokeRed*255.0), (int)(strokeGreen*255.0), (int)(strokeBlue*255.0));
			strokePaint.setAntiAlias(true);

			// The width and height are divided as ints before the PointF is built, so odd sizes
			// round the centre down.
			PointF center = new PointF(width / 2, height / 2);

			// drawLines takes four floats per segment, giving two diagonals. length is the
			// half-extent along each axis, so each arm spans 2*length both across and down.
			float pts[] = { center.x - length, center.y - length, center.x + length, center.y + length,
							center.x - length, center.y + length, center.x + length, center.y - length};

			canvas.drawLines(pts, strokePaint);
		}
		initNativeObject(bitmap);
	}
	/////////// X ///////////////////////////////////////////////////////////////////


	/////////////// TINT AN ASSET IMAGE TO WHITE + CREATE DRAWABLE BITMAP /////////////////////////////////////////
	// If Android this method first looks in resources for drawables
	//	then it looks in assets.
	// The image is tinted if told to do so.

	public static void createDrawableBitmap(String imageName, boolean tintAssetImage)
	{
		// Load the drawable into a bitmap then create its native object
		Bitmap drawableImage = null;

		// Look for a drawable with this name
		int drawableResourceId = GenericApplication.getAppResources().getIdentifier( imageName, "drawable", GenericApplication.getAppContext().getPackageName() );
		// getIdentifier returns 0 when no drawable has that name, and only then are the assets
		// searched.
		if( drawableResourceId != 0 )
		{
			drawableImage = BitmapFactory.decodeResource(GenericApplication.getAppResources(), drawableResourceId);
		}
		else
		{
            // Does the image exist in assets
			AssetManager assetManager = GenericApplication.getAppContext().getAssets();
			try (InputStream inputStream = assetManager.open(imageName)) {
				drawableImage = BitmapFactory.decodeStream(inputStream);
			} catch (Exception e) {
                // A missing or unreadable asset leaves the image null.
                drawableImage = null;
			}
		}

		// Did we get the image
		if( drawableImage != null && tintAssetImage ) {
			Bitmap tintedImage = Bitmap.createBitmap(drawableImage.getWidth(), drawableImage.getHeight(), Bitmap.Config.ARGB_8888);
			tintedImage.setDensity(drawableImage.getDensity());
			Canvas canvas = new Canvas(tintedImage);
			Paint tintPaint = new Paint();
			tintPaint.setColor(Color.WHITE);
			canvas.drawBitmap(drawableImage.extractAlpha(), 0, 0, tintPaint);
			drawableImage = tintedImage;
		}

		// A null image still reaches this call, and getPixels then returns null, so nothing is
		// passed to the native side.
		initNativeObject(drawableImage);
	}

	//////////// NATIVE OBJECT INITIALISATION ///////////////////////////
	private static void initNativeObject(Bitmap bitmap) {
		// getPixels returns null only for a null bitmap, which ends the call without any native
		// initialisation.
		byte[] bitmapBytes = getPixels(bitmap);
		if(bitmapBytes == null) {
			return;
		}
		nativeInitBitmapDC( bitmap.getWidth(), bitmap.getHeight(), bitmapBytes );
	}
	private static native void nativeInitBitmapDC(int width, int height, byte[] data);
	//////// END NATIVE OBJECT INITIALISATION ////////////////////////////

	//////// CONVERT BITMAP TO BYTE ARRAY ////////////////////////////////
	private static byte[] getPixels( Bitmap bitmap )
	{
		if( bitmap == null ) {
			return null;
		}
		// Allows 4 bytes per pixel, the size of ARGB_8888. Example: 100x50 needs 20000 bytes.
		final int bitmapSize = bitmap.getWidth() * bitmap.getHeight() * 4;
		byte[] pixels = new byte[ bitmapSize ];
		ByteBuffer buf = ByteBuffer.wrap( pixels );
		buf.order( ByteOrder.nativeOrder() );
		// The buffer wraps the pixels array itself, so the copied data is already in pixels when
		// it is returned.
		bitmap.copyPixelsToBuffer( buf );
		return pixels;
	}
}
