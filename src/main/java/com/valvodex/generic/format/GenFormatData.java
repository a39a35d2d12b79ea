package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for a puzzle file: reads the board size from the attributes of the <puzzle> root.
 */
public class GenFormatData extends DefaultHandler {

	private int width = 0;
	private int height = 0;

	@Override
	public void startDocument() throws SAXException {
		width = 0;
		height = 0;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase("puzzle")) {
			width = Integer.parseInt(attributes.getValue("width"));
			height = Integer.parseInt(attributes.getValue("height"));
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
