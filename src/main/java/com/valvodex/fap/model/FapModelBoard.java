/*
 * Builds the board's flat cell lists from parsed puzzle data and a saved game, after the base
 * class runs its own init. Cells are visited row by row. Each one appends a hint, solution,
 * current and initial value and records its row and column under the index just added to the
 * solution list. The solved-cell count is computed once all cells are in.
 */
package com.valvodex.fap.model;

import com.valvodex.fap.format.FapFormatData;
import com.valvodex.fap.format.FapFormatSave;
import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;

import java.util.ArrayList;

public class FapModelBoard extends GenModelBoard<Integer> {

    protected ArrayList<Integer> cellsHintsArray = new ArrayList<>();

    @Override
    public void init(GenFormatData data, GenFormatSave save) {
        super.init(data, save);

        initCells(data, save);
    }

    private void initCells(GenFormatData data, GenFormatSave save) {
        FapFormatData fapData = (FapFormatData)data;
        FapFormatSave fapSave = (FapFormatSave)save;

        // The casts throw ClassCastException for other data or save types, while a null for either
        // adds no cells at all.
        if ((fapData != null) && (fapSave != null)) {

            for (int row = 0; row < fapData.getHeight(); row++) {
                ArrayList<Integer> rowSource = fapData.getSource().get(row);
                ArrayList<Integer> rowSolution = fapData.getSolution().get(row);
                ArrayList<Integer> rowCurrent = null;

                // A solved save shows the full solution; otherwise saved rows are used while they
                // last and missing rows get -1. Example: 3 saved rows on a 5-row board fill rows 0
                // to 2 from the save and rows 3 and 4 with -1.
                if (fapSave.isSolved())
                    rowCurrent = rowSolution;
                else if (fapSave.getSolution().size() > row)
                    rowCurrent = fapSave.getSolution().get(row);

                for (int col = 0; col < fapData.getWidth(); col++) {
                    int valueSource = rowSource.get(col);
                    cellsHintsArray.add(valueSource);

                    int valueSolution = rowSolution.get(col);
                    cellsSolutionArray.add(valueSolution);

                    int valueCurrent;
                    int valueInitial = -1;

                    if (rowCurrent != null)
                        valueCurrent = rowCurrent.get(col);
                    else
                        valueCurrent = -1;
                    cellsCurrentArray.add(valueCurrent);

                    cellsInitialArray.add(valueInitial);

                    setCellIndex(cellsSolutionArray.size() - 1, row, col);
                }
            }

            calculateSolvedCellsCount();
        }
    }
}
