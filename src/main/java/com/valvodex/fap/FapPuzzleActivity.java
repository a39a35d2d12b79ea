/*
 * Gives this family its puzzle screen by reusing the shared one unchanged.
 */
package com.valvodex.fap;

import com.valvodex.generic.GenPuzzleActivity;

public class FapPuzzleActivity extends GenPuzzleActivity {
}
