package com.valvodex.generic;

/**
 * What the user asked to do with a volume.
 */
public enum GenVolumeSelectAction {
	Open, Info, Download, Purchase, Syncronize, Reset, Hide, Unhide
}
