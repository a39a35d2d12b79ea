/*
 * Robolectric tests that start the generic activities with a "selectedVolumeId" extra and drive
 * their list fragments through the shared GenVolumesManager and its family. Each test first
 * changes the shared state (adds shop volumes, hides a volume, writes a save, parses a bonus
 * volume, sets the playing or current ids) and only then starts the activity, because the
 * fragments read that state when setup() builds them. Small helpers find a fragment's list by tag,
 * render rows through the adapter, and read a long-press dialog back as its action titles.
 * Background work is awaited with the inherited waitFor and idle.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.AppTestBase;
import com.valvodex.fap.FapPuzzleActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The volumes list, puzzles list, volume info and bonus list fragments in their activities.
 */
public class GenFragmentsTest extends AppTestBase {

	/**
	 * The shared singleton: the tests change it directly and the activities under test read the
	 * same instance.
	 */
	private final GenVolumesManager manager = GenVolumesManager.getSharedManager();
	private final GenVolumesManager.Family family = manager.getFamily();

	/**
	 * A null volume id still adds the extra, with a null value; setup() takes the activity through
	 * create, start and resume, so its fragments and views exist on return.
	 */
	private static <T extends Activity> T start(Class<T> type, String volumeId) {
		Intent intent = new Intent().putExtra("selectedVolumeId", volumeId);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Takes the next launch from the shadow's queue of started intents, so successive calls see
	 * successive launches.
	 */
	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Goes through the fragment's own view, so it works whichever layout holds the fragment; a
	 * missing tag fails with a NullPointerException.
	 */
	private static ListView listOf(Activity activity, String tag) {
		return activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listview);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Passing no view to recycle makes the adapter build a new row from its current data, so
	 * labels show the state at the time of the call.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Long-presses a row and answers the titles of the actions offered. */
	private static List<String> actionsOf(ListView list, int position) {
		// Calls the listener directly instead of simulating a touch, then reads the items of the
		// dialog that this long press opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		return toStrings(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	private static List<String> toStrings(CharSequence[] items) {
		List<String> strings = new ArrayList<>();
		for (CharSequence item : items) strings.add(item.toString());
		return strings;
	}

	/**
	 * The volume is named after its id, and its price string is kept as given; adding it to the
	 * family makes it visible to every list built afterwards.
	 */
	private GenVolumesManager.Volume shopVolume(String id, String price) {
		GenVolumesManager.Volume volume = manager.newVolume(id);
		volume.setName(id);
		volume.setPrice(price);
		family.addVolume(volume);
		return volume;
	}

	@Test
	public void libraryListsBuiltinVolumesAndTapOpensTheirPuzzles() {
		GenVolumesListActivity library = start(GenVolumesListActivity.class, null);
		ListView list = listOf(library, "volumesListFragment");
		List<GenVolumesManager.Volume> volumes = family.getLibraryVolumes();
		// Five built-in volumes ship with the app, and the application's own count must agree with
		// the list.
		assertEquals(5, list.getCount());
		assertEquals(5, ((GenericApplication) library.getApplication()).builtinVolumesCount);
		assertEquals(volumes.get(0).getName(), text(row(list, 0), R.id.nameLabel));
		// No saves exist yet, so the progress label reads zero solved out of the volume's puzzle
		// count.
		assertEquals("0 of " + volumes.get(0).getPuzzlesCount() + " solved", text(row(list, 0), R.id.infoLabel));

		// A tap on position 1 must open the puzzles list for the volume at index 1, carried in the
		// same extra that start() uses.
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertEquals(GenPuzzlesListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(volumes.get(1).getVolumeId(), intent.getStringExtra("selectedVolumeId"));

		library.findViewById(R.id.helpButton).performClick();
		assertEquals(GenHelpActivity.class.getName(), nextStarted(library));
	}

	@Test
	public void puzzlesListShowsPuzzlesAndTapOpensThePuzzle() {
		GenVolumesManager.Volume volume = family.getLibraryVolumes().get(0);
		List<GenVolumesManager.Puzzle> puzzles = volume.getPuzzles();
		// The playing volume and puzzle are set before start so the list can mark row 1 as the
		// puzzle being solved.
		manager.setPlayingVolumeId(volume.getVolumeId());
		manager.setPlayingPuzzleId(puzzles.get(1).getPuzzleId());
		GenPuzzlesListActivity activity = start(GenPuzzlesListActivity.class, volume.getVolumeId());
		ListView list = listOf(activity, "puzzlesListFragment");
		assertEquals(puzzles.size(), list.getCount());
		View row = row(list, 1);
		assertEquals(puzzles.get(1).getName(), text(row, R.id.nameLabel));
		assertEquals(puzzles.get(1).getSize() + " " + puzzles.get(1).getDifficulty(), text(row, R.id.difficultyLabel));
		assertEquals("00:00:00", text(row, R.id.timeLabel));
		assertEquals(View.VISIBLE, row.findViewById(R.id.nowSolvingImage).getVisibility());
		// Other rows use INVISIBLE rather than GONE, so the marker keeps its space in every row.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.nowSolvingImage).getVisibility());
		// The download button stays hidden because this built-in volume already has its puzzles.
		assertEquals(View.GONE, activity.findViewById(R.id.downloadButton).getVisibility());

		// Tapping a row makes that puzzle current before the puzzle screen is launched.
		list.performItemClick(null, 2, 0);
		assertEquals(puzzles.get(2).getPuzzleId(), manager.getCurrentPuzzleId());
		assertEquals(FapPuzzleActivity.class.getName(), nextStarted(activity));
	}

	@Test
	public void missingVolumeOffersTheDownloadOfItsPuzzles() {
		// An empty price with the purchased flag set gives a bought volume with no puzzles; its
		// address points at a file that does not exist, so the download must fail.
		GenVolumesManager.Volume volume = shopVolume("com.example.vol.901", "");
		volume.setIsPurchased(true);
		volume.setVolumeUrl("file:///nonexistent/volume.xml");
		GenPuzzlesListActivity activity = start(GenPuzzlesListActivity.class, volume.getVolumeId());
		View download = activity.findViewById(R.id.downloadButton);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		// The wait dialog is up right after the click, which shows the download runs in the
		// background; once it closes, the latest alert carries the download error text.
		assertTrue(activity.isShowingWaitDialog());
		waitFor(() -> !activity.isShowingWaitDialog());
		assertEquals(activity.getString(R.string.GenStoreErrorDownload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void shopAndArchiveSourcesShowTheirVolumesAndActions() {
		shopVolume("com.example.vol.900", "$0.99");
		GenVolumesManager.Volume hidden = family.getLibraryVolumes().get(0);
		// Hiding one of the five built-in volumes leaves four in the library.
		family.hideVolume(hidden.getVolumeId());
		GenVolumesListActivity library = start(GenVolumesListActivity.class, null);
		ListView list = listOf(library, "volumesListFragment");
		assertEquals(4, list.getCount());
		assertEquals(Arrays.asList("Info", "Synchronize", "Reset", "Hide"), actionsOf(list, 0));
		// a catalog update in the background refreshes the count of more volumes
		family.setMoreVolumesCount(7, 0);
		// The badge is updated on this thread as the notification is posted, since it is read
		// straight after.
		GenNotificationCenter.getSharedCenter().postNotification("systemCatalogUpdated", null, null);
		assertEquals("7", ((TextView) library.findViewById(R.id.moreBadge)).getText().toString());

		// The shop button reloads the same list view with the shop's volumes, so the list
		// reference taken above stays valid.
		library.findViewById(R.id.shopButton).performClick();
		assertEquals(1, list.getCount());
		// In the shop the info label shows the price instead of progress.
		assertEquals("$0.99", text(row(list, 0), R.id.infoLabel));
		assertEquals(Arrays.asList("Info", "Purchase", "Synchronize"), actionsOf(list, 0));

		library.findViewById(R.id.archiveButton).performClick();
		assertEquals(1, list.getCount());
		assertEquals(hidden.getName(), text(row(list, 0), R.id.nameLabel));
		assertTrue(actionsOf(list, 0).contains("Unhide"));
		// Item 3 is Unhide in the archive dialog; once unhidden the volume leaves the archive, so
		// the list becomes empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertFalse(hidden.getIsArchived());
		assertEquals(0, list.getCount());
	}

	@Test
	public void resetActionClearsTheSavesOfAVolume() throws Exception {
		GenVolumesManager.Volume volume = family.getLibraryVolumes().get(0);
		GenVolumesManager.Puzzle puzzle = volume.getPuzzles().get(0);
		// The save lives in the puzzle's own persist directory, which may not exist yet, hence
		// mkdirs.
		File save = new File(manager.getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml");
		save.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(save)) {
			out.write("<save time=\"5\" solved=\"true\" saved=\"Y\" date=\"2026-12-17 18:00:00\"/>".getBytes(StandardCharsets.UTF_8));
		}
		// Both calls are needed: updateSave reloads the file into the puzzle and calculateProgress
		// recounts the volume, giving one completed puzzle.
		puzzle.updateSave();
		volume.calculateProgress();
		assertEquals(1, volume.getCompleted());

		GenVolumesListActivity library = start(GenVolumesListActivity.class, null);
		ListView list = listOf(library, "volumesListFragment");
		List<String> actions = actionsOf(list, 0);
		// Reset is picked by title so the test does not depend on its position among the actions.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(actions.indexOf("Reset"));
		// Reset must delete the file, clear the puzzle's saved flag, recount progress and refresh
		// the row label.
		assertFalse(save.exists());
		assertFalse(puzzle.getIsSaved());
		assertEquals(0, volume.getCompleted());
		assertEquals("0 of " + volume.getPuzzlesCount() + " solved", text(row(list, 0), R.id.infoLabel));
	}

	/**
	 * Checks the buttons in a fixed order and keeps only VISIBLE ones, so INVISIBLE and GONE both
	 * count as hidden and results compare as ordered lists.
	 */
	private static List<Integer> shownButtons(Activity info) {
		List<Integer> shown = new ArrayList<>();
		for (int id : new int[] {R.id.downloadButton, R.id.openButton, R.id.purchaseButton, R.id.syncronizeButton, R.id.unhideButton}) {
			if (info.findViewById(id).getVisibility() == View.VISIBLE) shown.add(id);
		}
		return shown;
	}

	@Test
	public void volumeInfoOffersTheActionsOfEachState() {
		GenVolumesManager.Volume purchased = family.getLibraryVolumes().get(0);
		GenVolumeInfoActivity info = start(GenVolumeInfoActivity.class, purchased.getVolumeId());
		assertEquals(purchased.getName(), text(info.getWindow().getDecorView(), R.id.nameLabel));
		assertEquals(purchased.getPuzzlesInfo(), text(info.getWindow().getDecorView(), R.id.puzzlesInfoLabel));
		// A purchased library volume with puzzles can be opened and synchronised, but not bought
		// or downloaded.
		assertEquals(Arrays.asList(R.id.openButton, R.id.syncronizeButton), shownButtons(info));
		info.findViewById(R.id.openButton).performClick();
		assertEquals(GenPuzzlesListActivity.class.getName(), nextStarted(info));

		GenVolumesManager.Volume missing = shopVolume("com.example.vol.901", "");
		missing.setIsPurchased(true);
		// Purchased but with no puzzles, the volume offers download instead of open.
		assertEquals(Arrays.asList(R.id.downloadButton, R.id.syncronizeButton), shownButtons(start(GenVolumeInfoActivity.class, missing.getVolumeId())));

		GenVolumesManager.Volume paid = shopVolume("com.example.vol.902", "$1.99");
		info = start(GenVolumeInfoActivity.class, paid.getVolumeId());
		// An unpurchased priced volume offers purchase and shows its price.
		assertEquals(Arrays.asList(R.id.purchaseButton, R.id.syncronizeButton), shownButtons(info));
		assertEquals("$1.99", ((TextView) info.findViewById(R.id.priceLabel)).getText().toString());

		// with no extras the current volume is shown
		family.hideVolume(purchased.getVolumeId());
		// Hiding first adds the unhide button to the current volume's actions.
		manager.setCurrentVolumeId(purchased.getVolumeId());
		info = Robolectric.buildActivity(GenVolumeInfoActivity.class).setup().get();
		assertEquals(Arrays.asList(R.id.openButton, R.id.syncronizeButton, R.id.unhideButton), shownButtons(info));
		info.findViewById(R.id.unhideButton).performClick();
		assertFalse(purchased.getIsArchived());
		// Unhiding clears the archived flag and removes the button from the layout.
		assertEquals(View.GONE, info.findViewById(R.id.unhideButton).getVisibility());
	}

	@Test
	public void bonusRowsCountDownAndRefreshWarnsWhenExpired() throws Exception {
		// All times are relative to now so the expiry figures stay the same whenever the test
		// runs.
		OffsetDateTime now = OffsetDateTime.now();
		// nextUpdate lies an hour in the past and the puzzle's window runs from a day ago to 36
		// hours ahead, a 60-hour span.
		String xml = "<volume nextUpdate=\"" + now.minusHours(1) + "\"><puzzle id=\"900001\" name=\"1\" size=\"5x5\" difficulty=\"2\""
				+ " publishStart=\"" + now.minusDays(1) + "\" publishStop=\"" + now.plusHours(36) + "\"/></volume>";
		GenVolumesManager.Volume bonus = family.getBonusVolume();
		// Fills the bonus volume straight from the XML stream, without the server.
		GenInAppPurchaseManager.volumeParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), bonus);
		GenPuzzlesListActivity activity = start(GenPuzzlesListActivity.class, bonus.getVolumeId());
		// Lets queued work finish before the rows are read.
		idle();

		View row = row(listOf(activity, "puzzlesListBonusFragment"), 0);
		// 36 hours left reads as 2 days.
		assertEquals("Expires in 2 days", text(row, R.id.expireLabel));
		// 36 of the 60 hours remain: five of the eight bars are lit
		assertEquals(1f, row.findViewById(R.id.expireView5).getAlpha(), 0f);
		assertEquals(0.3f, row.findViewById(R.id.expireView6).getAlpha(), 0f);
		// Because nextUpdate has passed, the header counter shows the expired text.
		assertEquals(activity.getString(R.string.GenBonusVolumeHeaderCounterExpired), text(activity.getWindow().getDecorView(), R.id.counterLabel));

		// With the bonus volume present, refresh warns that its puzzles will be replaced instead
		// of starting right away.
		activity.findViewById(R.id.refreshButton).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.GenBonusReplaceWarningAlertMessage), shadowOf(warning).getMessage().toString());
	}

	@Test
	public void lostBonusVolumeHidesTheNewsAndRefreshReportsIt() throws Exception {
		// The stored bonus volume is lost from the disk and from the cache.
		assertTrue(new File(GenAppUtils.getDataDirRoot(), "fap/volumes/0/WeeklyBonus/volume.dat").delete());
		// The private cache is cleared through reflection so the manager cannot serve the bonus
		// volume from memory.
		java.lang.reflect.Field cache = GenVolumesManager.class.getDeclaredField("cachedObjects");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(manager)).clear();
		// A local news address is set, so the hidden news frame comes from the lost volume, not
		// from missing news.
		GenericApplication.getAppContext().getSharedPreferences("config", 0).edit()
				.putString("Mobile News local URL", "mobilenews/index.html").commit();

		GenPuzzlesListActivity activity = start(GenPuzzlesListActivity.class, family.getBonusVolumeId());
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.mobileNewsWebFrame).getVisibility());
		activity.findViewById(R.id.refreshButton).performClick();
		idle();
		// With no bonus volume, refresh ends in the catalog-unavailable alert.
		assertEquals(activity.getString(R.string.GenStoreErrorCatalogUnavailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * A large landscape screen gives the layout with a side pane, where the list keeps a single
	 * checked row.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void sidePaneKeepsTheSelectedVolumeChecked() {
		GenVolumesListActivity library = start(GenVolumesListActivity.class, null);
		idle();
		GenVolumesListFragment fragment = (GenVolumesListFragment) library.getFragmentManager().findFragmentByTag("volumesListFragment");
		ListView list = fragment.getView().findViewById(R.id.listview);
		assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());

		// The adapter's own item id is passed so the click matches a real touch on that row.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		assertEquals(2, list.getCheckedItemPosition());
		assertEquals(family.getLibraryVolumes().get(2).getVolumeId(), fragment.getSelectedVolumeId());

		// Removing the selection clears the check; selecting by volume id checks that volume's row
		// again.
		fragment.removeSelectedVolume();
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
		fragment.setSelectedVolume(family.getLibraryVolumes().get(1).getVolumeId());
		assertEquals(1, list.getCheckedItemPosition());
	}
}
