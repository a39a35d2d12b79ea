/*
 * Drives the shared screens from the launcher under Robolectric. Each test builds the library
 * activity, calls its handlers or menu items directly, and uses follow() to build each screen from
 * the intent the previous one recorded. Results are read back from the shared volumes manager,
 * from fragments found by tag, and from the action bar's custom views. Some tests run in a wide
 * landscape configuration, where the library fills a side pane instead of starting a screen.
 * Besides the singletons dropped by AppTestBase, the rating permission is cleared after each test.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.AppTestBase;
import com.valvodex.fap.FapPuzzleActivity;
import com.valvodex.fap.FapSettingsActivity;
import com.valvodex.stubs.PuzzleEngineView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens as a new user reaches them from the launcher.
 */
public class GenActivitiesTest extends AppTestBase {

	/**
	 * Read when JUnit creates the test instance, which it does anew for each test.
	 */
	private final GenVolumesManager manager = GenVolumesManager.getSharedManager();

	@After
	public void resetRatingPermission() {
		// The permission is held statically, so a test that sets it would otherwise pass it on to
		// later tests.
		GenericApplication.setCanPromptForRating(false);
	}

	private static GenVolumesListActivity startLibrary() {
		return Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
	}

	/** Starts the screen that the activity started, checking its class. */
	private static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// The screen is built from this intent, so it gets the extras that the calling screen put
		// in it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private List<String> ids(List<GenVolumesManager.Volume> volumes) {
		return volumes.stream().map(GenVolumesManager.Volume::getVolumeId).collect(Collectors.toList());
	}

	private GenVolumesManager.Volume firstLibraryVolume() {
		return manager.getFamily().getLibraryVolumes().get(0);
	}

	@Test
	public void puzzleScreenPlaysTheCurrentPuzzleInTheEngine() {
		GenVolumesListActivity library = startLibrary();
		GenVolumesManager.Volume volume = firstLibraryVolume();
		// Open on a library volume records a start of the puzzles list for that volume.
		library.onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Open);
		GenPuzzlesListActivity puzzles = follow(library, GenPuzzlesListActivity.class);
		GenVolumesManager.Puzzle puzzle = volume.getPuzzles().get(1);

		puzzles.onPuzzleSelected(puzzle.getPuzzleId());
		FapPuzzleActivity screen = follow(puzzles, FapPuzzleActivity.class);

		assertEquals(volume.getVolumeId(), manager.getPlayingVolumeId());
		assertEquals(puzzle.getPuzzleId(), manager.getPlayingPuzzleId());
		// The engine view is the first child of the content view; its CAF and persist path show
		// what the puzzle screen handed to the engine.
		PuzzleEngineView engine = (PuzzleEngineView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(puzzle.getCaf(), engine.getCaf());
		assertEquals(manager.getPuzzlePersistPath(puzzle.getPuzzleId()), engine.getPersistPath());

		// the back control of the puzzles list goes up to the library
		assertEquals(GenVolumesListActivity.class.getName(), puzzles.getParentActivityIntent().getComponent().getClassName());
		// The back button lives in the action bar's custom view, and clicking it finishes the
		// puzzles list.
		puzzles.getActionBar().getCustomView().findViewById(R.id.backButton).performClick();
		assertTrue(puzzles.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land") // a phone starts it through a task stack, which Robolectric does not record
	public void nowSolvingReopensThePlayingPuzzle() {
		// The playing puzzle is in a different volume from the current one, so the checks below
		// show that the menu action switches the current volume and puzzle.
		GenVolumesManager.Volume volume = manager.getFamily().getLibraryVolumes().get(1);
		String puzzleId = volume.getPuzzles().get(2).getPuzzleId();
		manager.setPlayingVolumeId(volume.getVolumeId());
		manager.setPlayingPuzzleId(puzzleId);
		manager.setCurrentVolumeId(firstLibraryVolume().getVolumeId());
		GenVolumesListActivity library = startLibrary();

		// True only when the activity found and handled the menu item.
		assertTrue(shadowOf(library).clickMenuItem(R.id.actionbutton_nowsolving));

		assertEquals(volume.getVolumeId(), manager.getCurrentVolumeId());
		assertEquals(puzzleId, manager.getCurrentPuzzleId());
		GenVolumesListFragment list = (GenVolumesListFragment) library.getFragmentManager().findFragmentByTag("volumesListFragment");
		// The library's list fragment selects the playing volume as well.
		assertEquals(volume.getVolumeId(), list.getSelectedVolumeId());
		assertEquals(FapPuzzleActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sortChangesTheLibraryOrder() {
		GenVolumesListActivity library = startLibrary();
		List<GenVolumesManager.Volume> volumes = manager.getFamily().getLibraryVolumes();
		// Renaming the fifth volume so it sorts first by name gives the final check a volume that
		// has to move.
		volumes.get(4).setName("A volume first by name");
		List<String> before = ids(volumes);

		library.onSortSelected();
		ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
		GenVolumesSortActivity sort = Robolectric.buildActivity(GenVolumesSortActivity.class, request.intent).setup().get();
		ListView choices = (ListView) ((ViewGroup) sort.findViewById(android.R.id.content)).getChildAt(0);
		// Position 3 is taken as the sort-by-name choice, as the key in the result confirms.
		choices.performItemClick(null, 3, 3);
		assertTrue(sort.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
		Intent result = shadowOf(sort).getResultIntent();
		assertEquals(GenVolumesManager.SORT_NAME_KEY, result.getStringExtra("key"));
		// Hands the sort screen's result to the library, as the framework would when the sort
		// screen returns.
		shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, result);

		assertEquals(GenVolumesManager.SORT_NAME_KEY, manager.getFamily().getLibrarySortKey());
		List<GenVolumesManager.Volume> sorted = new ArrayList<>(manager.getFamily().getLibraryVolumes());
		List<String> after = ids(sorted);
		sorted.sort(Comparator.comparing(GenVolumesManager.Volume::getName));
		// After the sort, the library order equals the same volumes sorted by name.
		assertEquals(ids(sorted), after);
		// The renamed volume, fifth before, is now first.
		assertEquals(before.get(4), after.get(0));
	}

	@Test
	public void hideArchivesAndClearsPlayingThenUnhideRestores() {
		GenVolumesListActivity library = startLibrary();
		GenVolumesManager.Volume volume = firstLibraryVolume();
		String volumeId = volume.getVolumeId();
		manager.setPlayingVolumeId(volumeId);
		manager.setPlayingPuzzleId(volume.getPuzzles().get(0).getPuzzleId());

		library.onVolumeSelected(volumeId, GenVolumeSelectAction.Hide);
		assertTrue(ids(manager.getFamily().getArchivedVolumes()).contains(volumeId));
		assertFalse(ids(manager.getFamily().getLibraryVolumes()).contains(volumeId));
		assertNull(manager.getPlayingVolumeId());
		assertNull(manager.getPlayingPuzzleId());

		// an archived volume opens its info, not its puzzles
		library.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
		// An archived volume opens its info screen, not its puzzles.
		assertEquals(GenVolumeInfoActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

		library.onVolumeSelected(volumeId, GenVolumeSelectAction.Unhide);
		assertTrue(ids(manager.getFamily().getLibraryVolumes()).contains(volumeId));
		assertFalse(ids(manager.getFamily().getArchivedVolumes()).contains(volumeId));
	}

	private static String firstRowTime(Activity puzzles) {
		// Reads the first row's time label by asking the list adapter for a fresh view of position
		// 0.
		ListView list = puzzles.getFragmentManager().findFragmentByTag("puzzlesListFragment").getView().findViewById(R.id.listview);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timeLabel)).getText().toString();
	}

	private static String backBadge(Activity activity) {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.backBadge)).getText().toString();
	}

	@Test
	public void settingsSwitchesChangeWhatTheListsShow() {
		// With counts 2 and 3 the phone badge shows 2, and 2 + 3 = 5 once tablet volumes are
		// shown.
		manager.getFamily().setMoreVolumesCount(2, 3);
		GenVolumesListActivity library = startLibrary();
		String volumeId = firstLibraryVolume().getVolumeId();
		library.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
		ActivityController<GenPuzzlesListActivity> puzzles = Robolectric.buildActivity(GenPuzzlesListActivity.class, shadowOf(library).getNextStartedActivity()).setup();
		// While the show-time setting is on, the time column shows a zero time.
		assertEquals("00:00:00", firstRowTime(puzzles.get()));
		assertEquals("2", backBadge(puzzles.get()));

		puzzles.get().onSettingsSelected();
		FapSettingsActivity settings = follow(puzzles.get(), FapSettingsActivity.class);
		// The puzzles list is paused and stopped as if the settings screen covered it, then
		// restarted below so its rows pick up the changed settings.
		puzzles.pause().stop();
		((CompoundButton) settings.findViewById(R.id.showTimeSwitch)).performClick();
		((CompoundButton) settings.findViewById(R.id.showTabletVolumesSwitch)).performClick();
		assertFalse(GenSettingsActivity.getShowTime());
		assertTrue(GenSettingsActivity.getShowTabletVolumes());
		settings.finish();
		puzzles.restart().resume();
		// The label is empty now that the time is hidden.
		assertEquals("", firstRowTime(puzzles.get()));

		// on a phone the badge now counts the tablet volumes too
		library.onVolumeSelected(volumeId, GenVolumeSelectAction.Open);
		assertEquals("5", backBadge(follow(library, GenPuzzlesListActivity.class)));

		// help shows the rules
		library.onHelpSelected();
		follow(library, GenHelpActivity.class);
	}

	@Test
	public void weeklyBonusButtonOpensTheBonusListWithItsListener() {
		GenVolumesListActivity library = startLibrary();
		// Runs the main looper's posted work so the badge has its state before its visibility is
		// read.
		idle();
		ViewGroup bar = (ViewGroup) library.getActionBar().getCustomView();
		assertEquals(View.VISIBLE, bar.findViewById(R.id.weeklyBonusBadge).getVisibility());

		// The first child of the custom action bar is taken as the weekly bonus button.
		bar.getChildAt(0).performClick();
		String bonusId = manager.getFamily().getBonusVolumeId();
		assertEquals(bonusId, manager.getCurrentVolumeId());
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(bonusId, intent.getStringExtra("selectedVolumeId"));

		ActivityController<GenPuzzlesListActivity> controller = Robolectric.buildActivity(GenPuzzlesListActivity.class, intent).setup();
		GenPuzzlesBonusListFragment fragment = (GenPuzzlesBonusListFragment) controller.get().getFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
		// The fragment's listener must be the activity that hosts it.
		assertSame(controller.get(), fragment.requireListener());

		assertEquals(BONUS_TITLE_COLOR, titleColor(controller.get()));

		// a restored fragment gets the new activity as its listener
		controller.recreate();
		// After recreate the fragment is looked up again, because the restored one is a new
		// instance in the new activity.
		fragment = (GenPuzzlesBonusListFragment) controller.get().getFragmentManager().findFragmentByTag("puzzlesListBonusFragment");
		assertSame(controller.get(), fragment.requireListener());

		// an ordinary volume opened after it gets the puzzles title
		library.onVolumeSelected(firstLibraryVolume().getVolumeId(), GenVolumeSelectAction.Open);
		// An ordinary volume's title image does not start with the bonus colour.
		assertNotEquals(BONUS_TITLE_COLOR, titleColor(follow(library, GenPuzzlesListActivity.class)));
	}

	/**
	 * Expected colour of the top-left pixel of the bonus list's title image.
	 */
	private static final int BONUS_TITLE_COLOR = 0xffe08a1e;

	private static int titleColor(Activity puzzles) {
		ImageView title = puzzles.getActionBar().getCustomView().findViewById(R.id.titleImage);
		// Only the top-left pixel of the title bitmap is compared.
		return ((BitmapDrawable) title.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void nowSolvingIsEnabledBackInTheLibraryAfterPlaying() {
		ActivityController<GenVolumesListActivity> library = Robolectric.buildActivity(GenVolumesListActivity.class).setup();
		// The action is off before any puzzle has been played.
		assertFalse(nowSolvingEnabled(library.get()));
		GenVolumesManager.Volume volume = firstLibraryVolume();
		library.get().onVolumeSelected(volume.getVolumeId(), GenVolumeSelectAction.Open);
		// The library is stopped as if the puzzle screens covered it, then restarted below so it
		// rebuilds its action bar.
		library.pause().stop();
		GenPuzzlesListActivity puzzles = follow(library.get(), GenPuzzlesListActivity.class);
		puzzles.onPuzzleSelected(volume.getPuzzles().get(0).getPuzzleId());
		follow(puzzles, FapPuzzleActivity.class);

		library.restart().resume();
		idle();
		assertTrue(nowSolvingEnabled(library.get()));
	}

	/** Whether the action bar shows "Now solving" enabled. */
	private static boolean nowSolvingEnabled(Activity activity) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.GenNowSolving), View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must carry the text, and that view must be enabled.
		return found.size() == 1 && found.get(0).isEnabled();
	}

	@Test
	public void doubleBackExitsOnlyWithinTheDelay() {
		GenVolumesListActivity library = startLibrary();
		library.onBackPressed();
		assertFalse(library.isFinishing());
		assertEquals(library.getString(R.string.GenToastClickBackToExit), ShadowToast.getTextOfLatestToast());

		// 1.6 seconds after the first press the delay has run out, so the next press counts as a
		// first press again and only the press right after it exits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		library.onBackPressed();
		assertFalse(library.isFinishing());
		library.onBackPressed();
		assertTrue(library.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void wideScreenOpensPuzzlesInTheSidePane() {
		GenVolumesListActivity library = startLibrary();
		idle();
		// On the wide configuration the side pane holds a puzzles list for the current volume.
		GenPuzzlesListFragment side = (GenPuzzlesListFragment) library.getFragmentManager().findFragmentById(R.id.fragment_side_view);
		assertNotNull(side);
		assertEquals(manager.getCurrentVolumeId(), side.getArguments().getString("selectedVolumeId"));

		String otherId = manager.getFamily().getLibraryVolumes().get(2).getVolumeId();
		library.onVolumeSelected(otherId, GenVolumeSelectAction.Open);
		idle();
		// No screen is started; the side pane's arguments switch to the chosen volume instead.
		assertNull(shadowOf(library).getNextStartedActivity());
		assertEquals(otherId, side.getArguments().getString("selectedVolumeId"));
	}

	@Test
	public void ratingPromptShowsOnceWhenAllowedAfterEnoughEvents() {
		startLibrary();
		// With two events and prompting allowed there is no alert; a third comes while prompting
		// is off. The fourth is passed true, and the alert follows with no separate check.
		Appirater.userDidSignificantEvent(false);
		Appirater.userDidSignificantEvent(false);
		GenericApplication.setCanPromptForRating(true);
		Appirater.checkRatingConditionsAndPrompt();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // too few events

		Appirater.userDidSignificantEvent(false);
		GenericApplication.setCanPromptForRating(false);
		Appirater.checkRatingConditionsAndPrompt();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // not allowed now

		GenericApplication.setCanPromptForRating(true);
		Appirater.userDidSignificantEvent(true);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(GenericApplication.getAppContext().getString(R.string.GenScreensRateAlertTitle), shadowOf(alert).getTitle().toString());

		// Clears the recorded dialogs so a second alert would be seen; none comes, since the
		// prompt shows only once.
		ShadowAlertDialog.reset();
		GenericApplication.setCanPromptForRating(true);
		Appirater.userDidSignificantEvent(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // only once
	}
}
