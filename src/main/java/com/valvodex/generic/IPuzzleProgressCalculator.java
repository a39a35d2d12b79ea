package com.valvodex.generic;

import android.graphics.Bitmap;

/**
 * Computes what only the family knows of a puzzle: its progress and its thumbnails from the puzzle
 * (CAF) and save documents.
 */
public interface IPuzzleProgressCalculator {
	float calculatePuzzleProgress(String puzzleEncoded, String saveEncoded);

	Bitmap[] generatePuzzleThumbnails(String puzzleEncoded, String saveEncoded);
}
