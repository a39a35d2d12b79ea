package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;

/**
 * A board of cells kept in row-major arrays: the solution value, the current (played) value and the
 * initial value of each cell. A cell is solved when its current value equals its solution value; the
 * board is solved when every cell is.
 */
public class GenModelBoard<T> {

	protected ArrayList<T> cellsSolutionArray = new ArrayList<>();
	protected ArrayList<T> cellsCurrentArray = new ArrayList<>();
	protected ArrayList<T> cellsInitialArray = new ArrayList<>();

	private final ArrayList<GenModelPosition> cellsPositionArray = new ArrayList<>();
	private int rowsCount = 0;
	private int colsCount = 0;
	private int solvedCellsCount = 0;

	// Subclasses fill the cell arrays after this, then call calculateSolvedCellsCount.
	public void init(GenFormatData data, GenFormatSave save) {
		cellsSolutionArray.clear();
		cellsCurrentArray.clear();
		cellsInitialArray.clear();
		cellsPositionArray.clear();
		solvedCellsCount = 0;

		rowsCount = (data != null) ? data.getHeight() : 0;
		colsCount = (data != null) ? data.getWidth() : 0;
	}

	protected void setCellIndex(int index, int row, int col) {
		while (cellsPositionArray.size() <= index)
			cellsPositionArray.add(null);
		cellsPositionArray.set(index, new GenModelPosition(row, col));
	}

	protected void calculateSolvedCellsCount() {
		solvedCellsCount = 0;
		for (int i = 0; i < getCellsCount(); ++i) {
			if (getIsCellSolved(i))
				++solvedCellsCount;
		}
	}

	public int getCellsCount() {
		return cellsSolutionArray.size();
	}

	public int getColsCount() {
		return colsCount;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public boolean getIsSolved() {
		return solvedCellsCount == getCellsCount();
	}

	public boolean getIsCellSolved(int index) {
		return cellsCurrentArray.get(index).equals(cellsSolutionArray.get(index));
	}

	public T getCellCurrent(int index) {
		return cellsCurrentArray.get(index);
	}

	public GenModelPosition getCellPosition(int index) {
		return cellsPositionArray.get(index);
	}
}
