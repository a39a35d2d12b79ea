/*
 * Checks that a purchase the billing stub answers as paid marks the volume purchased and downloads
 * it. The test starts the stub server and records the name of each notification the observer
 * receives, then waits for the catalog update that follows the configuration download. Only then
 * does it switch the biller to pay, open the volumes list and buy the volume.
 */
package com.valvodex.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvodex.AppTestBase;
import com.valvodex.generic.GenConfigurationManager;
import com.valvodex.generic.GenNotificationCenter;
import com.valvodex.generic.GenVolumeSelectAction;
import com.valvodex.generic.GenVolumesListActivity;
import com.valvodex.generic.GenVolumesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A purchase the billing service is made to answer paid (test code only) makes the volume
 * purchased and downloads it.
 */
public class PaidPurchaseTest extends AppTestBase {

	private static final String PAID = "com.valvodex.fillapix.vol.1100";

	/**
	 * Biller and paidProducts are static, so each test must reset them, or later tests would see
	 * this test's paid purchases.
	 */
	@After
	public void restoreBilling() {
		StubServer.stop();
		StubBilling.biller = productId -> false;
		StubBilling.paidProducts.clear();
	}

	@Test
	public void paidPurchaseDownloadsVolume() throws Exception {
		StubServer.start();
		List<String> posted = new ArrayList<>();
		GenNotificationCenter.getSharedCenter().addObserver(null, null, n -> posted.add(n.getName()));
		GenConfigurationManager.getSharedManager().downloadConfiguration();
		waitFor(() -> posted.contains("systemCatalogUpdated"));

		// From here every charge answers paid, so StubBilling reports RESULT_OK.
		StubBilling.biller = productId -> true;
		GenVolumesListActivity activity = Robolectric.buildActivity(GenVolumesListActivity.class).setup().get();
		activity.onVolumeSelected(PAID, GenVolumeSelectAction.Purchase);
		waitFor(() -> posted.contains("systemProductDownloadSuccess"));
		// Posted names are kept in arrival order, so the purchase must be recorded before the
		// download.
		assertTrue(posted.indexOf("systemProductPurchaseSuccess") < posted.indexOf("systemProductDownloadSuccess"));
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(PAID);
		assertTrue(volume.getIsPurchased());
		assertEquals(3, volume.getPuzzles().size());
	}
}
