package com.valvodex.generic.format;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * The palette section of a puzzle file: each <color rgb="RRGGBB"/> adds one colour, entry 0 being
 * the colour of empty cells.
 */
public class GenFormatPalette {

	private final ArrayList<Integer> colors = new ArrayList<>();
	private boolean isParsing = false;

	public void startParse(Attributes attributes) {
		colors.clear();
		isParsing = true;
	}

	public void endParse() {
		isParsing = false;
	}

	public boolean getIsParsing() {
		return isParsing;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) {
		if (name.equalsIgnoreCase("color"))
			colors.add(Integer.parseInt(attributes.getValue("rgb"), 16));
	}

	public void endElement(String uri, String localName, String name) {
	}

	public ArrayList<Integer> getColors() {
		return colors;
	}
}
