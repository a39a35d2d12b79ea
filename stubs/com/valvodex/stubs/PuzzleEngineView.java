// Stands in for the native puzzle engine's view (C++, not built here). It is handed the puzzle's CAF
// and the folder where the engine keeps the puzzle's save.xml, and draws nothing but its background.
package com.valvodex.stubs;

import android.content.Context;
import android.view.View;

public class PuzzleEngineView extends View {

	private final String caf;
	private final String persistPath;

	public PuzzleEngineView(Context context, String caf, String persistPath) {
		super(context);
		this.caf = caf;
		this.persistPath = persistPath;
	}

	public String getCaf() {
		return caf;
	}

	public String getPersistPath() {
		return persistPath;
	}
}
