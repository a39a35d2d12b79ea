/*
 * Extends the shared save handler with the solution grid. Every SAX event first reaches the base
 * handler. Between the opening and closing solution tags, the event is then also forwarded to a
 * GenFormatGrid, which collects the rows.
 */
package com.valvodex.fap.format;

import com.valvodex.generic.format.GenFormatGrid;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for a save file: the solved flag and the <solution> grid of current cell values
 * (-1 unknown, 0 marked empty, n>0 filled with colour n).
 */
public class FapFormatSave extends GenFormatSave {

    private GenFormatGrid solution;

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // A fresh grid is made for each document, so a reused handler starts without earlier rows.
        // The field is null until a parse starts, so getSolution works only after that.
        solution = new GenFormatGrid();
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // The tag matches in any case. Elements inside the solution go to the grid only while it
        // is parsing.
        if (name.equalsIgnoreCase("solution"))
            solution.startParse(attributes);
        else if (solution.getIsParsing())
            solution.startElement(uri, localName, name, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        // Closing the solution tag ends the grid's parse, so later elements and text stay with the
        // base handler.
        if (name.equalsIgnoreCase("solution"))
            solution.endParse();
        else if (solution.getIsParsing())
            solution.endElement(uri, localName, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        if (solution.getIsParsing())
            solution.characters(ch, start, length);
    }

    public ArrayList<ArrayList<Integer>> getSolution() {
        // Holds the rows of the most recent document's solution, or none if that document had no
        // solution element.
        return solution.getRows();
    }
}
