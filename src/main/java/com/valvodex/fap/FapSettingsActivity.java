/*
 * Gives this family its settings screen by reusing the shared one unchanged.
 */
package com.valvodex.fap;

import com.valvodex.generic.GenSettingsActivity;

public class FapSettingsActivity extends GenSettingsActivity {
}
