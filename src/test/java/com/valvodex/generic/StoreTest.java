/*
 * Tests the store flows against StubServer, a local server started before each test and stopped
 * after it, while every notification posted through the shared GenNotificationCenter is recorded
 * in a list. configure() downloads the configuration and waits until the catalog is synchronised,
 * then clears the record so later checks see only their own notifications. Tests drive
 * GenVolumesListActivity and GenVolumeInfoActivity, wait on their wait dialogs or on
 * notifications, and check the shared family's volumes, the stored preferences and the latest
 * alert dialog.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvodex.AppTestBase;
import com.valvodex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Configuration, catalog, downloads, purchase, metadata, weekly bonus, server time and mobile news
 * against the server and billing stand-ins.
 */
public class StoreTest extends AppTestBase {

	static final String FREE = "com.valvodex.fillapix.vol.1080";
	static final String PAID = "com.valvodex.fillapix.vol.1100";
	static final String TABLET = "com.valvodex.fillapix.vol.1120";

	/**
	 * Filled by the observer registered in startServer.
	 */
	private final List<GenNotificationCenter.Notification> posted = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		StubServer.start();
		GenNotificationCenter.getSharedCenter().addObserver(null, null, posted::add);
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	static GenVolumesManager.Family family() {
		return GenVolumesManager.getSharedManager().getFamily();
	}

	private boolean wasPosted(String name) {
		return posted.stream().anyMatch(n -> n.getName().equals(name));
	}

	/**
	 * Later matches overwrite earlier ones, giving the newest notification with that name, or null
	 * if none was posted.
	 */
	private GenNotificationCenter.Notification last(String name) {
		GenNotificationCenter.Notification found = null;
		for (GenNotificationCenter.Notification n : posted) {
			if (n.getName().equals(name)) found = n;
		}
		return found;
	}

	private static SharedPreferences prefs(String name) {
		return GenericApplication.getAppContext().getSharedPreferences(name, 0);
	}

	/** Downloads the configuration; its landing synchronises the catalog. */
	private void configure() {
		GenConfigurationManager.getSharedManager().downloadConfiguration();
		waitFor(() -> wasPosted("systemCatalogUpdated"));
		// Clearing here keeps configuration traffic out of the test's own checks.
		posted.clear();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String string(int id) {
		return GenericApplication.getAppContext().getString(id);
	}

	@Test
	public void configurationLandsAndUpdateRequiredShowsAlert() {
		// The activity exists before the configuration lands, so pausing and resuming it later is
		// what runs the version check.
		ActivityController<GenVolumesListActivity> controller = Robolectric.buildActivity(GenVolumesListActivity.class).setup();
		configure();
		assertEquals(StubServer.ADDRESS + "catalog.xml", prefs("config").getString("Catalog URL", null));
		// The update version is stored as a string.
		assertEquals("0", prefs("config").getString("Update version", null));
		// The stored string versions are read without a ClassCastException and ask for nothing.
		GenConfigurationManager.getSharedManager().enforceVersion();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Swapping the served configuration and configuring again makes the next resume show the
		// update-required alert.
		StubServer.setConfiguration("configuration-update.plist");
		configure();
		controller.pause().resume();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(string(R.string.GenGameUpdateRequiredAlertMessage), message(alert));

		// A message's Update opens the message's own address in a new task.
		StubServer.setConfiguration("configuration-message.plist");
		configure();
		controller.pause().resume();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new volume is out.", message(alert));
		// The positive button's launch is made from the application context, hence the new-task
		// flag.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StubServer.ADDRESS + "news/index.html", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void refreshFillsShopWithCatalog() {
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		GenConfigurationManager.getSharedManager().downloadConfiguration();
		// Waits only until the catalog address is stored, so the refresh below is what downloads
		// the catalog.
		waitFor(() -> !prefs("config").getString("Catalog URL", "").isEmpty());
		activity.onRefreshSelected();
		// The wait dialog is showing right after the call, so the catalog loads in the background.
		assertTrue(activity.isShowingWaitDialog());
		waitFor(() -> !activity.isShowingWaitDialog());

		List<String> shop = family().getShopVolumes().stream().map(GenVolumesManager.Volume::getVolumeId).collect(Collectors.toList());
		// Phone: the tablet-only volume stays out of the shop and of the "more" count.
		assertEquals(List.of(PAID, FREE), shop);
		// The "more" count matches the shop and leaves out the tablet-only volume.
		assertEquals(2, family().getMoreVolumesCount());
		GenVolumesManager.Volume free = family().getVolumeWithId(FREE);
		GenVolumesManager.Volume paid = family().getVolumeWithId(PAID);
		assertEquals("Starter Pack 4", free.getName());
		assertTrue(free.getIsFree());
		assertFalse(paid.getIsFree());
		assertEquals("$1.99", paid.getPrice());
		// The numeric price is parsed from the "$1.99" label.
		assertEquals(1.99f, paid.getPriceValue(), 0.001f);
		assertEquals(3, paid.getPuzzlesCount());
		assertTrue(paid.hasSmallThumbnail() && paid.hasLargeThumbnail());
		assertTrue(family().getVolumeWithId(TABLET).getTabletOnly());
	}

	@Test
	public void downloadFreeVolumeAndRefusePaidOne() {
		configure();
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		activity.onVolumeSelected(FREE, GenVolumeSelectAction.Download);
		waitFor(() -> !activity.isShowingWaitDialog());
		GenVolumesManager.Volume free = family().getVolumeWithId(FREE);
		// The free volume arrives with three puzzles that carry their solution data.
		assertEquals(3, free.getPuzzles().size());
		assertEquals("5x5", free.getPuzzles().get(0).getSize());
		assertTrue(free.getPuzzles().get(0).getCaf().contains("<solution>"));
		assertTrue(family().getLibraryVolumes().contains(free));
		assertEquals(FREE, last("systemProductDownloadSuccess").getUserInfo().get("productId"));

		activity.onVolumeSelected(PAID, GenVolumeSelectAction.Download);
		// Idling is enough because no wait dialog stays open for the refused download; the
		// not-purchased alert comes instead and no puzzle ids are stored.
		idle();
		assertFalse(activity.isShowingWaitDialog());
		assertEquals(string(R.string.GenStoreErrorNotPurchased), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(family().getVolumeWithId(PAID).getPuzzleIds().isEmpty());
	}

	@Test
	public void purchaseAnswersUnpaid() {
		configure();
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		activity.onVolumeSelected(PAID, GenVolumeSelectAction.Purchase);
		waitFor(() -> wasPosted("systemProductDownloadFailure"));
		assertEquals(Boolean.TRUE, last("systemProductDownloadFailure").getUserInfo().get("cancelled"));
		assertFalse(wasPosted("systemProductPurchaseSuccess"));
		assertFalse(activity.isShowingWaitDialog());
		assertFalse(family().getVolumeWithId(PAID).getIsPurchased());

		// A result claiming payment that the billing service never took is refused.
		Intent forged = new Intent().putExtra("productId", PAID);
		// The intent carries only a product id, passed with the purchase request code and
		// RESULT_OK.
		GenInAppPurchaseManager.getSharedManager().processProductPayment(GenInAppPurchaseManager.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, forged);
		assertFalse(family().getVolumeWithId(PAID).getIsPurchased());
		assertFalse(wasPosted("systemProductPurchaseSuccess"));
	}

	@Test
	public void synchronizeRefreshesMetadata() {
		configure();
		// A stale name and a 1x1 thumbnail are set so the synchronisation must replace both.
		family().getVolumeWithId(FREE).setName("Old name");
		family().getVolumeWithId(FREE).setLargeThumbnail(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		activity.onVolumeSelected(FREE, GenVolumeSelectAction.Syncronize);
		// The metadata download is in flight straight after selection and the flag clears once it
		// ends.
		assertTrue(GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(FREE));
		waitFor(() -> !activity.isShowingWaitDialog());
		assertTrue(wasPosted("systemProductUpdateSuccess"));
		assertFalse(GenInAppPurchaseManager.getSharedManager().isDownloadingProductMetadata(FREE));
		assertEquals("Starter Pack 4", family().getVolumeWithId(FREE).getName());
		// the downloaded thumbnail replaces the one decoded before
		assertEquals(120, family().getVolumeWithId(FREE).getLargeThumbnail().getWidth());

		// The info screen's wait dialog closes and it shows the new metadata.
		family().getVolumeWithId(FREE).setName("Old name");
		GenVolumeInfoActivity info = Robolectric.buildActivity(GenVolumeInfoActivity.class,
				new Intent().putExtra("selectedVolumeId", FREE)).setup().get();
		info.findViewById(R.id.syncronizeButton).performClick();
		assertTrue(info.isShowingWaitDialog());
		waitFor(() -> !info.isShowingWaitDialog());
		assertEquals("Starter Pack 4", ((TextView) info.findViewById(R.id.nameLabel)).getText().toString());
	}

	@Test
	public void weeklyBonusFillsBonusVolume() {
		configure();
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		// Downloading the bonus id fetches the weekly bonus into the bonus volume.
		activity.onVolumeSelected(family().getBonusVolumeId(), GenVolumeSelectAction.Download);
		waitFor(() -> wasPosted("systemProductDownloadSuccess"));
		GenVolumesManager.Volume bonus = family().getBonusVolume();
		assertEquals(4, bonus.getPuzzles().size());
		Date now = new Date();
		// The next update and every puzzle's end of publication lie ahead, and each window starts
		// before it ends.
		assertTrue(bonus.getNextUpdateDate().after(now));
		for (GenVolumesManager.Puzzle puzzle : bonus.getPuzzles()) {
			GenVolumesManager.BonusPuzzle bonusPuzzle = (GenVolumesManager.BonusPuzzle) puzzle;
			assertTrue(bonusPuzzle.getPublishStartDate().before(bonusPuzzle.getPublishStopDate()));
			assertTrue(bonusPuzzle.getPublishStopDate().after(now));
			assertFalse(bonusPuzzle.getVariant().isEmpty());
		}
	}

	@Test
	public void serverTimeOffsetStored() {
		// Getting the shared manager starts the server info request, as the wait for
		// systemServerInfoUpdated shows.
		GenServerInfoManager.getSharedManager();
		waitFor(() -> wasPosted("systemServerInfoUpdated"));
		assertTrue(prefs("info").contains("Time offset"));
		// The server answers whole seconds of this clock.
		assertTrue(Math.abs(GenServerInfoManager.getSharedManager().getTimeOffset()) < 3000);

		// With the server an hour behind, its date is an hour before this clock's.
		prefs("info").edit().putString("Time offset", "3600000").commit();
		assertEquals(new Date().getTime() - 3600000, GenServerInfoManager.getSharedManager().getServerDate().getTime(), 2000);
	}

	@Test
	public void mobileNewsLandsInDataDirectory() throws Exception {
		configure();
		// A batch with a missing resource is dropped; the next one starts clean.
		String resourcesUrl = prefs("config").getString("Mobile News Resources URL", "");
		prefs("config").edit().putString("Mobile News Resources URL", StubServer.ADDRESS + "news/resources-missing.xml").commit();
		GenConfigurationManager.getSharedManager().reloadMobileNewsData();
		// The failing batch shows up only in the log, so the test waits for that message.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Mobile news resource download error")));
		prefs("config").edit().putString("Mobile News Resources URL", resourcesUrl).commit();
		// The timed actions retry the news download with the restored address.
		GenConfigurationManager.getSharedManager().performTimedActions();
		// The news address stays empty until a complete batch has landed.
		waitFor(() -> !GenAppUtils.getMobileNewsURL().isEmpty());
		String url = GenAppUtils.getMobileNewsURL();
		File page = new File(GenAppUtils.getDataDirRoot(), "mobilenews/index.html");
		// The news address is a file URI of the page in the data directory.
		assertEquals(android.net.Uri.fromFile(page).toString(), url);
		assertTrue(new String(Files.readAllBytes(page.toPath())).contains("New puzzles"));

		// With bonus puzzles in place, the bonus list's footer loads the news.
		GenInAppPurchaseManager.getSharedManager().downloadBonusProduct(null);
		waitFor(() -> wasPosted("systemProductDownloadSuccess"));
		GenPuzzlesListActivity bonusList = Robolectric.buildActivity(GenPuzzlesListActivity.class,
				new Intent().putExtra("selectedVolumeId", family().getBonusVolumeId())).setup().get();
		idle();
		assertEquals(url, shadowOf((WebView) bonusList.findViewById(R.id.mobileNewsWebView)).getLastLoadedUrl());
	}

	@Test
	public void serverDownEndsInFailureAlerts() {
		configure();
		// The server stops after configuration, so the stored addresses remain but every request
		// fails.
		StubServer.stop();
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		activity.onRefreshSelected();
		waitFor(() -> !activity.isShowingWaitDialog());
		assertEquals(string(R.string.GenStoreErrorConnection), message(ShadowAlertDialog.getLatestAlertDialog()));

		activity.onVolumeSelected(FREE, GenVolumeSelectAction.Download);
		waitFor(() -> !activity.isShowingWaitDialog());
		assertEquals(string(R.string.GenStoreErrorDownload), message(ShadowAlertDialog.getLatestAlertDialog()));
		// A failed download leaves the free volume without puzzle ids.
		assertTrue(family().getVolumeWithId(FREE).getPuzzleIds().isEmpty());
	}
}
