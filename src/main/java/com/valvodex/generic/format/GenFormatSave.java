package com.valvodex.generic.format;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base for a save file: reads the solved flag from the attributes of the <save> root.
 */
public class GenFormatSave extends DefaultHandler {

	private boolean solved = false;

	@Override
	public void startDocument() throws SAXException {
		solved = false;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equalsIgnoreCase("save"))
			solved = Boolean.parseBoolean(attributes.getValue("solved"));
	}

	public boolean isSolved() {
		return solved;
	}
}
