/*
 * Exercises the family's volume and puzzle data through the shared volumes manager: built-in
 * volumes after a start and a restart, puzzle and volume progress, thumbnail sizes and pixels, the
 * save-file observer, and unparsable input. Saves are written as XML to each puzzle's persist
 * path. They are picked up by restart, which drops the singletons and runs the application's
 * initialisation again. volume() indexes BUILTIN_IDS, so its order matters to every test.
 */
package com.valvodex.fap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.FileObserver;

import com.valvodex.AppTestBase;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenNotificationCenter;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenVolumesManager.Puzzle;
import com.valvodex.generic.GenVolumesManager.Volume;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The puzzle data of the family: built-in volumes, progress, thumbnails and the save watcher.
 */
public class PuzzleDataTest extends AppTestBase {

	/**
	 * Expected order of the built-in volumes at the head of the family's list; BUILTIN_NAMES holds
	 * their name resources in the same order.
	 */
	private static final String[] BUILTIN_IDS = {"com.valvodex.fillapix.vol.1020", "com.valvodex.fillapix.vol.1040",
			"com.valvodex.fillapix.vol.1060", "com.valvodex.fillapix.vol.1", "com.valvodex.fillapix.vol.2"};
	private static final int[] BUILTIN_NAMES = {R.string.FapInternalVolumeName1020, R.string.FapInternalVolumeName1040,
			R.string.FapInternalVolumeName1060, R.string.FapInternalVolumeName1, R.string.FapInternalVolumeName2};

	private static Fill_a_PixApplication app() {
		return (Fill_a_PixApplication) RuntimeEnvironment.getApplication();
	}

	private static Volume volume(int index) {
		return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(BUILTIN_IDS[index]);
	}

	/**
	 * Builds a save with the given solved flag and one row element per string in its solution; the
	 * time of 42 is read back by the watcher test.
	 */
	private static String save(String solved, String... rows) {
		StringBuilder save = new StringBuilder("<save time=\"42\" solved=\"" + solved + "\" saved=\"Y\" date=\"2026-12-17 18:00:00\"><solution>");
		for (String row : rows) {
			save.append("<row>").append(row).append("</row>");
		}
		return save.append("</solution></save>").toString();
	}

	// Writes the save where the engine writes it.
	private static void writeSave(String puzzleId, String save) throws Exception {
		File dir = new File(GenVolumesManager.getSharedManager().getPuzzlePersistPath(puzzleId));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "save.xml"))) {
			out.write(save.getBytes(StandardCharsets.UTF_8));
		}
	}

	// A second start of the app: the saves written so far are read afresh.
	private void restart() throws Exception {
		// Singletons go first so appInitialize builds new managers that read the saves from disk.
		resetSingletons();
		app().appInitialize();
	}

	@Test
	public void builtinVolumesAreLoadedInOrderAndKeptOnRestart() throws Exception {
		List<Volume> volumes = GenVolumesManager.getSharedManager().getFamily().getVolumes();
		for (int i = 0; i < BUILTIN_IDS.length; i++) {
			Volume volume = volumes.get(i);
			assertEquals(BUILTIN_IDS[i], volume.getVolumeId());
			assertEquals(app().getString(BUILTIN_NAMES[i]).replace(" - ", "\n"), volume.getName());
			assertTrue(volume.getIsPurchased());
			assertEquals(44, volume.getSmallThumbnail().getWidth());
			assertEquals(88, volume.getLargeThumbnail().getHeight());
			assertTrue(volume.getPuzzles().size() >= 3);
		}
		Puzzle puzzle = volumes.get(1).getPuzzleAtIndex(1);
		assertEquals("104002", puzzle.getPuzzleId());
		assertEquals("2", puzzle.getName());
		assertEquals("6x6", puzzle.getSize());
		assertEquals(1, puzzle.getDifficultyCode());

		// A second start keeps what is stored, but parses again a volume that lost its puzzles.
		volume(0).setName("kept");
		volume(3).setName("kept");
		volume(4).setName("emptied");
		// An empty puzzle list is what makes the restart parse this volume again instead of
		// keeping the stored one.
		volume(4).setPuzzles(new ArrayList<>());
		SharedPreferences settings = app().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		settings.edit().putBoolean("Settings-ShowTabletOnlyVolumes", true).commit();
		restart();
		// Every start removes the tablet-only setting.
		assertFalse(settings.contains("Settings-ShowTabletOnlyVolumes"));
		assertEquals("kept", volume(0).getName());
		assertEquals("kept", volume(3).getName());
		// Volume 4 got its name and three puzzles back from the built-in data, while volumes 0 and
		// 3 kept the names set before the restart.
		assertEquals(app().getString(R.string.FapInternalVolumeName2).replace(" - ", "\n"), volume(4).getName());
		assertEquals(3, volume(4).getPuzzles().size());
		assertEquals(BUILTIN_IDS[0], GenVolumesManager.getSharedManager().getFamily().getVolumes().get(0).getVolumeId());
	}

	@Test
	public void progressIsTheFractionOfSolvedCells() throws Exception {
		// Heart 5x5: 7 of its 25 cells agree with the solution (row 2 has two wrong cells, rows 3-5 are unknown).
		writeSave("102001", save("false", "0 1 0 1 0", "1 1 -1 -1 0"));
		writeSave("102002", save("true"));
		restart();
		Volume volume = volume(0);
		volume.calculateProgress();
		// 7 cells in agreement out of 25 gives 7 / 25 = 0.28.
		assertEquals(0.28f, volume.getPuzzleAtIndex(0).getProgress(), 1e-6f);
		// A save marked solved with no rows counts as fully solved.
		assertEquals(1f, volume.getPuzzleAtIndex(1).getProgress(), 0f);
		// No save was written for the third puzzle, so it has no progress.
		assertEquals(0f, volume.getPuzzleAtIndex(2).getProgress(), 0f);
		// Volume progress counts completed puzzles: 1 of 3 gives 1/3, not the mean of the puzzle
		// progresses (0.28 + 1 + 0) / 3.
		assertEquals(1f / 3, volume.getProgress(), 1e-6f);
		assertEquals(1, volume.getCompleted());

		// Every cell right counts as solved even when the save does not say so.
		String caf = volume.getPuzzleAtIndex(1).getCaf();
		// All 25 cells given here match the solution in the second puzzle's CAF, so progress is 1
		// despite solved="false".
		assertEquals(1f, app().calculatePuzzleProgress(caf, save("false",
				"0 0 1 0 0", "0 0 1 0 0", "1 1 1 1 1", "0 0 1 0 0", "0 0 1 0 0")), 0f);
	}

	@Test
	public void thumbnailsDrawTheSavedCells() throws Exception {
		// Cat 8x6: filled, marked empty and unknown cells in the first row.
		writeSave("100203", save("false", "1 0 -1 -1 -1 -1 -1 -1"));
		restart();
		Puzzle puzzle = volume(4).getPuzzleAtIndex(2);
		Bitmap small = puzzle.getSmallThumbnail();
		Bitmap large = puzzle.getLargeThumbnail();
		float density = app().getResources().getDisplayMetrics().density;
		// The small thumbnail is 44 dp wide; the 8 columns share that width less a 2-pixel border,
		// one pixel on each side.
		int smallSize = (int) (44 * density);
		float scale = (smallSize - 2) / 8f;
		int height = (int) (scale * 6 + 2);
		assertEquals(smallSize, small.getWidth());
		// At density 1: scale is 42 / 8 = 5.25 and height is (int)(5.25 * 6 + 2) = 33; 44 - 33 =
		// 11 is odd, so the expected height is 34.
		assertEquals(height + (smallSize - height) % 2, small.getHeight());
		assertEquals((int) (120 * density), large.getWidth());
		// Samples the centres of the first three cells of row one: filled (1) is black, marked
		// empty (0) light grey, unknown (-1) white.
		int y = (int) (1 + scale / 2);
		assertEquals(0xff000000, small.getPixel((int) (1 + scale / 2), y));
		assertEquals(0xffe9e9e9, small.getPixel((int) (1 + scale * 1.5f), y));
		assertEquals(0xffffffff, small.getPixel((int) (1 + scale * 2.5f), y));
	}

	@Test
	public void saveWatcherUpdatesThePlayingPuzzle() throws Exception {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		// Marks the puzzle as the one playing, which is what the save watcher reloads.
		manager.setPlayingVolumeId(BUILTIN_IDS[3]);
		manager.setPlayingPuzzleId("100101");
		Puzzle puzzle = volume(3).getPuzzleAtIndex(0);
		assertFalse(puzzle.getIsSolved());
		List<String> posted = new ArrayList<>();
		// The test waits for this notification before reading the puzzle back.
		GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, n -> posted.add(n.getName()));

		writeSave("100101", save("true"));
		// Robolectric's FileObserver shadow reports no CLOSE_WRITE, so the test delivers the event the engine's write makes.
		Field field = GenVolumesManager.class.getDeclaredField("saveObserver");
		field.setAccessible(true);
		((FileObserver) field.get(manager)).onEvent(FileObserver.CLOSE_WRITE, "save.xml");
		// waitFor idles the main looper until a notification has been posted, failing after 10
		// seconds.
		waitFor(() -> !posted.isEmpty());

		assertEquals(42, puzzle.getTime());
		assertEquals(1f, puzzle.getProgress(), 0f);
		// One of the volume's four puzzles is now solved, giving 1/4.
		assertEquals(1f / 4, volume(3).getProgress(), 1e-6f);
	}

	@Test
	public void unparsableDataGivesNoProgressAndNoVolume() throws Exception {
		// A truncated save that the XML parser cannot read.
		writeSave("106001", "<save time=");
		restart();
		Puzzle puzzle = volume(2).getPuzzleAtIndex(0);
		// A save that fails to parse leaves progress and time at 0 instead of stopping the start.
		assertEquals(0f, puzzle.getProgress(), 0f);
		assertEquals(0, puzzle.getTime());
		assertEquals(0f, app().calculatePuzzleProgress(puzzle.getCaf(), "<save time="), 0f);
		// A truncated puzzle document gives an array whose two thumbnails are both null.
		Bitmap[] thumbnails = app().generatePuzzleThumbnails("<puzzle", save("false"));
		assertNull(thumbnails[0]);
		assertNull(thumbnails[1]);

		// The volume parser throws on a truncated document and leaves the new volume with no
		// puzzles.
		Volume volume = GenVolumesManager.getSharedManager().newVolume("com.valvodex.fillapix.vol.9");
		assertThrows(Exception.class, () -> GenInAppPurchaseManager.volumeParser(
				new ByteArrayInputStream("<volume><puzzle id=\"900001\">".getBytes(StandardCharsets.UTF_8)), volume));
		assertTrue(volume.getPuzzles().isEmpty());
	}
}
