package com.valvodex.generic;

import android.os.Bundle;

import com.valvodex.stubs.PuzzleEngineView;

/**
 * Puzzle screen: opens the current puzzle in the engine's view and makes it the playing one. The
 * engine keeps its save in the puzzle's persist path, where the volumes manager watches it.
 */
public class GenPuzzleActivity extends GenericActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
		GenVolumesManager.Puzzle puzzle = volumesManager.getCurrentPuzzle();
		if (puzzle == null) {
			finish();
			return;
		}
		Log.i("GenPuzzleActivity: playing puzzle %s of volume %s", puzzle.getPuzzleId(), volumesManager.getCurrentVolumeId());
		volumesManager.setPlayingVolumeId(volumesManager.getCurrentVolumeId());
		volumesManager.setPlayingPuzzleId(puzzle.getPuzzleId());
		setTitle(puzzle.getName());
		setContentView(new PuzzleEngineView(this, puzzle.getCaf(), volumesManager.getPuzzlePersistPath(puzzle.getPuzzleId())));
		// The lists refresh their "Now solving" state.
		GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
	}
}
