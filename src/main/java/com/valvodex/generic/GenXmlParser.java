/*
 * Parses a puzzle document with SAX and keeps the attributes of the element named puzzle, in any
 * letter case, in a PuzzleInfoData. Each call builds a new parser and a new result object, and the
 * handler writes into that object's private fields, which the nesting allows. getSharedParser
 * hands out one lazily created instance.
 */
package com.valvodex.generic;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the generic properties of a puzzle from the attributes of its <puzzle> root.
 */
public class GenXmlParser {

	/**
	 * volatile so the read after the synchronized block sees a fully built instance.
	 */
	private static volatile GenXmlParser sharedParser = null;

	public static class PuzzleInfoData {
		private String puzzleSize = "";
		private String puzzleVariant = "";
		private String puzzleModel = "";
		private String puzzleName = "";
		private String puzzleDifficulty = "";
		private String puzzleDots = "";

		public String getPuzzleSize() { return puzzleSize; }
		public String getPuzzleVariant() { return puzzleVariant; }
		public String getPuzzleModel() { return puzzleModel; }
		public String getPuzzleName() { return puzzleName; }
		public String getPuzzleDifficulty() { return puzzleDifficulty; }
		public String getPuzzleDots() { return puzzleDots; }
	}

	static public GenXmlParser getSharedParser() {
		synchronized(GenXmlParser.class) {
			if(sharedParser == null) {
				sharedParser = new GenXmlParser();
			}
		}

		return sharedParser;
	}

	/**
	 * Parser configuration, XML and read errors propagate to the caller as exceptions.
	 */
	public PuzzleInfoData puzzleInfoParser(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		final PuzzleInfoData info = new PuzzleInfoData();

		SAXParserFactory.newInstance().newSAXParser().parse(inputStream, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String name, Attributes attributes) {
				// The qualified name is compared; if several puzzle elements appear, the
				// attributes of the last one win.
				if(name.equalsIgnoreCase("puzzle")) {
					// nullToEmpty turns an absent attribute into an empty string, so no getter
					// returns null.
					info.puzzleSize = Strings.nullToEmpty(attributes.getValue("size"));
					info.puzzleVariant = Strings.nullToEmpty(attributes.getValue("variant"));
					info.puzzleModel = Strings.nullToEmpty(attributes.getValue("model"));
					info.puzzleName = Strings.nullToEmpty(attributes.getValue("name"));
					info.puzzleDifficulty = Strings.nullToEmpty(attributes.getValue("difficulty"));
					info.puzzleDots = Strings.nullToEmpty(attributes.getValue("dots"));
				}
			}
		});

		return info;
	}
}
