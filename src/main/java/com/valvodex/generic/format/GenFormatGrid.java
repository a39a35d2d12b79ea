/*
 * Collects the rows of one grid section as lists of integers, driven by an outer SAX handler.
 * startParse drops earlier rows, startElement opens a text buffer for each row, characters appends
 * to that buffer, and endElement turns it into one row. getIsParsing tells the outer handler when
 * to forward events here.
 */
package com.valvodex.generic.format;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * A grid section of a puzzle or save file: each <row> holds whitespace-separated integers.
 */
public class GenFormatGrid {

	private final ArrayList<ArrayList<Integer>> rows = new ArrayList<>();
	private boolean isParsing = false;
	/**
	 * Non-null only between a row's start and end tags, so text outside rows is dropped.
	 */
	private StringBuilder rowText = null;

	public void startParse(Attributes attributes) {
		rows.clear();
		isParsing = true;
	}

	public void endParse() {
		isParsing = false;
	}

	public boolean getIsParsing() {
		return isParsing;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) {
		if (name.equalsIgnoreCase("row"))
			rowText = new StringBuilder();
	}

	public void endElement(String uri, String localName, String name) {
		if (name.equalsIgnoreCase("row") && rowText != null) {
			ArrayList<Integer> row = new ArrayList<>();
			String text = rowText.toString().trim();
			// A blank row still adds a row, with no values; splitting blank text would otherwise
			// give one empty token that parseInt rejects.
			if (text.length() > 0) {
				for (String value : text.split("\\s+"))
					row.add(Integer.parseInt(value));
			}
			rows.add(row);
			rowText = null;
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (rowText != null)
			rowText.append(ch, start, length);
	}

	public ArrayList<ArrayList<Integer>> getRows() {
		return rows;
	}
}
