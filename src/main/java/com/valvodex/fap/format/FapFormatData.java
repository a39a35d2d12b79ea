/*
 * Collects a puzzle document's solution grid, source grid and color palette from SAX events.
 * startDocument creates the three collectors, so it has to run before any other callback or
 * getter. Every event goes to the base handler first. A solution, source or palette tag then opens
 * or closes its own collector, and other elements go to whichever collector is mid-parse.
 * Character data reaches only the two grids.
 */
package com.valvodex.fap.format;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatGrid;
import com.valvodex.generic.format.GenFormatPalette;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FapFormatData extends GenFormatData {

    private GenFormatPalette palette;
    private GenFormatGrid solution;
    private GenFormatGrid source;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Each document gets fresh collectors, so a handler reused for a second parse starts
        // without the previous document's rows or colors.
        solution = new GenFormatGrid();
        source = new GenFormatGrid();
        palette = new GenFormatPalette();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // Section names are matched on the qualified name, ignoring case. Any other element goes
        // to the first collector whose getIsParsing is true, tried in the order solution, source,
        // palette.
        if (name.equalsIgnoreCase("solution"))
            solution.startParse(attributes);
        else if (name.equalsIgnoreCase("source"))
            source.startParse(attributes);
        else if (name.equalsIgnoreCase("palette"))
            palette.startParse(attributes);
        else if (solution.getIsParsing())
            solution.startElement(uri, localName, name, attributes);
        else if (source.getIsParsing())
            source.startElement(uri, localName, name, attributes);
        else if (palette.getIsParsing())
            palette.startElement(uri, localName, name, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (name.equalsIgnoreCase("solution"))
            solution.endParse();
        else if (name.equalsIgnoreCase("source"))
            source.endParse();
        else if (name.equalsIgnoreCase("palette"))
            palette.endParse();
        else if (solution.getIsParsing())
            solution.endElement(uri, localName, name);
        else if (source.getIsParsing())
            source.endElement(uri, localName, name);
        else if (palette.getIsParsing())
            palette.endElement(uri, localName, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        if (solution.getIsParsing())
            solution.characters(ch, start, length);
        else if (source.getIsParsing())
            source.characters(ch, start, length);
    }

    /**
     * Before startDocument the collectors are null, so this getter and the other two throw
     * NullPointerException.
     */
    public ArrayList<ArrayList<Integer>> getSolution() {
        return solution.getRows();
    }

    public ArrayList<ArrayList<Integer>> getSource() {
        return source.getRows();
    }

    public ArrayList<Integer> getPalette() {
        return palette.getColors();
    }
}
