package com.valvodex.generic;

import android.content.Context;

public class GenGraphicUtils {

	// side of the large puzzle thumbnail, in density-independent pixels
	private static final int PUZZLE_LARGE_THUMBNAIL_SIZE = 120;

	public static int getPuzzleLargeThumbnailSize() {
		return PUZZLE_LARGE_THUMBNAIL_SIZE;
	}

	public static int colorRes(Context context, int colorId) {
		return context.getResources().getColor(colorId, context.getTheme());
	}
}
