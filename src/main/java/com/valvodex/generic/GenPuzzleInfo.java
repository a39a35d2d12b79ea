package com.valvodex.generic;

/**
 * The generic properties of a puzzle, read from its attributes.
 */
public class GenPuzzleInfo {
	public String puzzleId = "";
	public String puzzleSize = "";
	public int mask = 0;
	public String puzzleIdVariant = "";
	public String puzzleModel = "";
	public String puzzleName = "";
	public String puzzleDifficulty = "";
	public String puzzleDots = "";
}
