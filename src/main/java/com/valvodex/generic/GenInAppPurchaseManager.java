/*
 * Keeps the family's volumes in step with the store through one shared instance. Catalog and
 * product-information XML are parsed into volume updates by applyProducts. Thumbnails for the
 * touched volumes are then fetched before the success notification goes out. Puzzle files go
 * through volumeParser into a volume's puzzle list. Purchases go to the billing service and come
 * back through processProductPayment, which marks a confirmed volume purchased and starts its
 * download. A catalog flag and a set of loading product ids keep repeated requests from running
 * twice, and outcomes reach observers as named notifications, most carrying the product id.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Strings;
import com.valvodex.stubs.StubBilling;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton that keeps the volumes in step with the store: catalog, product downloads, the weekly
 * bonus, product metadata and purchases through the billing service. Results are posted as
 * notifications on the main thread.
 */
public class GenInAppPurchaseManager {

	/**
	 * Handed to the billing service with each purchase. processProductPayment ignores results that
	 * carry any other code.
	 */
	static final int PURCHASE_REQUEST_CODE = 1001;

	private static GenInAppPurchaseManager sharedManager = null;

	/**
	 * True from the start of a catalog download until it fails or its thumbnails finish. While
	 * set, further synchronizeCatalog calls return at once.
	 */
	private boolean synchronizingCatalog = false;
	/**
	 * Holds the product ids whose information download is running. An id is added on start and
	 * removed on every exit of the callback, so isDownloadingProductMetadata reports it only
	 * meanwhile and a second request for it is dropped.
	 */
	private final Set<String> downloadingMetadata = new HashSet<>();

	/**
	 * The private constructor leaves this lazy accessor as the only way to get the instance.
	 */
	public static GenInAppPurchaseManager getSharedManager() {
		if (sharedManager == null) {
			sharedManager = new GenInAppPurchaseManager();
		}
		return sharedManager;
	}

	private GenInAppPurchaseManager() {
	}

	/////////////////// CATALOG ////////////////////////////////////////////////////////////////////

	public void synchronizeCatalog() {
		// This plain form may use cached responses and keeps the thumbnails a volume already has.
		synchronizeCatalog(true);
	}

	/**
	 * Downloads the catalog named by the configuration and creates or updates its volumes. The
	 * user refresh passes false, so the download skips the caches.
	 */
	public void synchronizeCatalog(boolean useCaches) {
		// A running synchronisation posts the result for this request too.
		if (synchronizingCatalog) {
			return;
		}
		String catalogUrl = GenConfigurationManager.getSharedManager().getCatalogURL();
		Log.i("In-App Purchase Manager: synchronize catalog from %s", catalogUrl);
		// An empty catalog URL fails at once, without setting the flag.
		if (catalogUrl.isEmpty()) {
			postNotification("systemCatalogUpdateFailure", null, "error", getString(R.string.GenStoreErrorCatalogUnavailable));
			return;
		}

		// The flag is set before the asynchronous request so that a call arriving while it runs
		// stops at the check above.
		synchronizingCatalog = true;
		GenURLConnection connection = new GenURLConnection("catalog", (url, success, data) -> {
			List<GenVolumesManager.Volume> volumes;
			try {
				if (!success) {
					throw new Exception("catalog download failed");
				}
				// A parse error, or a bad number or date in any product, lands in the catch below.
				// Products handled before the bad one keep their updates.
				Document catalog = parseDocument(data);
				volumes = applyProducts(catalog, null);
				GenVolumesManager.Volume bonusVolume = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
				if (bonusVolume != null) {
					// getAttribute gives an empty string when the catalog has no bonusUrl. The
					// bonus volume then has no URL, and downloadBonusProduct reports the catalog
					// as unavailable.
					bonusVolume.setVolumeUrl(catalog.getDocumentElement().getAttribute("bonusUrl"));
				}
				// The badge is recounted after the volumes are created or updated, so new
				// unpurchased products appear in it.
				updateMoreVolumesCount();
			} catch (Exception e) {
				Log.w("In-App Purchase Manager: catalog failed with %s", e.toString());
				// The flag must be cleared on this path too, or no later synchronisation would
				// ever start.
				synchronizingCatalog = false;
				postNotification("systemCatalogUpdateFailure", null, "error", getString(R.string.GenStoreErrorConnection));
				return;
			}
			// A refresh without caches also replaces every thumbnail. The success notification
			// waits until all thumbnail downloads have answered.
			downloadThumbnails(volumes, !useCaches, () -> {
				synchronizingCatalog = false;
				postNotification("systemCatalogUpdated", null, null, null);
			});
		});
		connection.setUseCaches(useCaches);
		connection.execute(catalogUrl);
	}

	/**
	 * Creates or updates the volume of every product of a catalog document, or only of the one
	 * product when productId is given.
	 */
	private List<GenVolumesManager.Volume> applyProducts(Document catalog, String productId) {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		List<GenVolumesManager.Volume> volumes = new ArrayList<>();
		NodeList products = catalog.getElementsByTagName("product");
		for (int index = 0; index < products.getLength(); ++index) {
			Element product = (Element) products.item(index);
			// Volumes are keyed by the lower case product id.
			String volumeId = product.getAttribute("id").toLowerCase(Locale.ROOT);
			// The filter compares against the lowered id, so productId must be lower case to
			// match. A document with no matching product yields an empty list.
			if (productId != null && !productId.equals(volumeId)) {
				continue;
			}
			GenVolumesManager.Volume volume = manager.getFamily().getVolumeWithId(volumeId);
			if (volume == null) {
				// A product not yet known gets a new volume before its fields are filled.
				volume = manager.newVolume(volumeId);
			}
			volume.setName(product.getAttribute("name"));
			volume.setInfo(product.getAttribute("info"));
			// An empty price makes the volume free.
			volume.setPrice(product.getAttribute("price"));
			// priceValue, order and puzzles must hold numbers, and date must be ISO-8601 with an
			// offset. A missing attribute reads as an empty string, so parseFloat, parseInt or
			// parseDate throws and the whole call fails.
			volume.setPriceValue(Float.parseFloat(product.getAttribute("priceValue")));
			volume.setOrder(Integer.parseInt(product.getAttribute("order")));
			volume.setDate(parseDate(product.getAttribute("date")));
			// This records when the product was last applied on this device, not a date taken from
			// the catalog.
			volume.setCatalogDate(new Date());
			volume.setInfoPuzzlesCount(Integer.parseInt(product.getAttribute("puzzles")));
			volume.setPuzzlesInfo(product.getAttribute("puzzlesInfo"));
			volume.setTabletOnly(Boolean.parseBoolean(product.getAttribute("tabletOnly")));
			volume.setVolumeUrl(product.getAttribute("volumeUrl"));
			volume.setInfoUrl(product.getAttribute("infoUrl"));
			volume.setSmallUrl(product.getAttribute("smallUrl"));
			volume.setLargeUrl(product.getAttribute("largeUrl"));
			// Each volume is stored as soon as it is filled, before the next product is read.
			manager.getFamily().updateVolume(volume);
			volumes.add(volume);
		}
		return volumes;
	}

	/**
	 * Downloads the thumbnails the volumes lack (all of them when replace is set), then runs
	 * completion. A failed thumbnail leaves the volume without it.
	 */
	private void downloadThumbnails(List<GenVolumesManager.Volume> volumes, boolean replace, Runnable completion) {
		// The counter lives in an array so the lambdas can change it. It starts at 1 so that
		// completion cannot run while the loop is still adding downloads.
		final int[] pending = {1};
		final Runnable finished = () -> {
			// Completion runs exactly once, when the last outstanding call arrives.
			if (--pending[0] == 0) {
				completion.run();
			}
		};
		for (GenVolumesManager.Volume volume : volumes) {
			// A volume without a small URL is skipped. Otherwise its thumbnail is fetched when
			// replace is set or it has none.
			if (!Strings.isNullOrEmpty(volume.getSmallUrl()) && (replace || !volume.hasSmallThumbnail())) {
				++pending[0];
				new GenURLConnection("small thumbnail", (url, success, data) -> {
					// On failure any earlier thumbnail stays, and the counter still drops so
					// completion is not held up.
					if (success) {
						volume.setSmallThumbnail(data);
					}
					finished.run();
				}).execute(volume.getSmallUrl());
			}
			if (!Strings.isNullOrEmpty(volume.getLargeUrl()) && (replace || !volume.hasLargeThumbnail())) {
				++pending[0];
				new GenURLConnection("large thumbnail", (url, success, data) -> {
					if (success) {
						volume.setLargeThumbnail(data);
					}
					finished.run();
				}).execute(volume.getLargeUrl());
			}
		}
		// Releases the initial count. Example: two volumes each needing both thumbnails raise the
		// count to 5, and the four callbacks plus this call bring it to 0 in any order. With
		// nothing to fetch, completion runs here, before this method returns.
		finished.run();
	}

	/**
	 * The "more volumes" badge counts the volumes not yet purchased, tablet-only ones apart.
	 */
	private void updateMoreVolumesCount() {
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		int commonCount = 0;
		int tabletOnlyCount = 0;
		for (GenVolumesManager.Volume volume : family.getVolumesDatabase()) {
			if (!volume.getIsPurchased()) {
				if (volume.getTabletOnly()) {
					++tabletOnlyCount;
				} else {
					++commonCount;
				}
			}
		}
		// Example: three unpurchased volumes, one of them tablet-only, give commonCount 2 and
		// tabletOnlyCount 1.
		family.setMoreVolumesCount(commonCount, tabletOnlyCount);
	}

	/////////////////// PRODUCTS ///////////////////////////////////////////////////////////////////

	/**
	 * Downloads the puzzles of a free or purchased volume.
	 */
	public void downloadMissingProduct(final String productId, Activity activity) {
		// The id is looked up exactly as given, so it must match the stored lower-case volume id.
		final GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
		if (volume == null || Strings.isNullOrEmpty(volume.getVolumeUrl())) {
			postNotification("systemProductDownloadFailure", productId, "error", getString(R.string.GenStoreErrorUnknownProduct));
			return;
		}
		// The purchase check: only a free or purchased volume is downloaded.
		if (!volume.getIsFree() && !volume.getIsPurchased()) {
			postNotification("systemProductDownloadFailure", productId, "error", getString(R.string.GenStoreErrorNotPurchased));
			return;
		}

		Log.i("In-App Purchase Manager: download product %s", productId);
		new GenURLConnection(productId, (url, success, data) -> {
			try {
				if (!success) {
					throw new Exception("product download failed");
				}
				// volumeParser sets the puzzles only after the whole file has parsed, so a failed
				// download or parse leaves the earlier puzzles in place.
				volumeParser(new ByteArrayInputStream(data), volume);
			} catch (Exception e) {
				Log.w("In-App Purchase Manager: product %s failed with %s", productId, e.toString());
				postNotification("systemProductDownloadFailure", productId, "error", getString(R.string.GenStoreErrorDownload));
				return;
			}
			// A downloaded free volume joins the library.
			if (!volume.getIsPurchased()) {
				// A purchased volume keeps its original purchase date, while a free one gets the
				// current date.
				volume.setIsPurchased(true);
				volume.setPurchaseDate(new Date());
			}
			// Progress is recomputed over the new puzzle list before the volume is stored and the
			// badge recounted.
			volume.calculateProgress();
			GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
			updateMoreVolumesCount();
			postNotification("systemProductDownloadSuccess", productId, null, null);
		}).execute(volume.getVolumeUrl());
	}

	/**
	 * Replaces the puzzles of the weekly bonus volume with the current ones from the store.
	 */
	public void downloadBonusProduct(Activity activity) {
		GenVolumesManager.Family family = GenVolumesManager.getSharedManager().getFamily();
		final String bonusId = family.getBonusVolumeId();
		final GenVolumesManager.Volume bonusVolume = family.getBonusVolume();
		if (bonusVolume == null || Strings.isNullOrEmpty(bonusVolume.getVolumeUrl())) {
			// The id in this notification comes from the family even when the bonus volume itself
			// is missing.
			postNotification("systemProductDownloadFailure", bonusId, "error", getString(R.string.GenStoreErrorCatalogUnavailable));
			return;
		}

		Log.i("In-App Purchase Manager: download weekly bonus from %s", bonusVolume.getVolumeUrl());
		GenURLConnection connection = new GenURLConnection(bonusId, (url, success, data) -> {
			try {
				if (!success) {
					throw new Exception("bonus download failed");
				}
				volumeParser(new ByteArrayInputStream(data), bonusVolume);
			} catch (Exception e) {
				Log.w("In-App Purchase Manager: weekly bonus failed with %s", e.toString());
				postNotification("systemProductDownloadFailure", bonusId, "error", getString(R.string.GenStoreErrorDownload));
				return;
			}
			// The volume is marked purchased after every successful bonus download, with no
			// purchase date.
			bonusVolume.setIsPurchased(true);
			bonusVolume.calculateProgress();
			postNotification("systemProductDownloadSuccess", bonusId, null, null);
		});
		// Caches are skipped so that each call fetches the bonus file afresh.
		connection.setUseCaches(false);
		connection.execute(bonusVolume.getVolumeUrl());
	}

	/**
	 * Refreshes a volume's metadata and thumbnails from its product information.
	 */
	public void synchronizeProduct(final String productId) {
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
		// A missing volume or info URL fails without adding the id to downloadingMetadata.
		if (volume == null || Strings.isNullOrEmpty(volume.getInfoUrl())) {
			postNotification("systemProductUpdateFailure", productId, null, null);
			return;
		}
		// add returns false when the id is already loading. The running request then posts the
		// result, and this call posts nothing.
		if (!downloadingMetadata.add(productId)) {
			return;
		}

		GenURLConnection connection = new GenURLConnection(productId, (url, success, data) -> {
			List<GenVolumesManager.Volume> volumes = new ArrayList<>();
			try {
				if (success) {
					// Only the product with this id is applied from the information document.
					volumes = applyProducts(parseDocument(data), productId);
				}
			} catch (Exception e) {
				Log.w("In-App Purchase Manager: product %s information failed with %s", productId, e.toString());
			}
			// An empty list means the download failed, the document did not parse or apply, or it
			// held no product with this id. Each of these cases posts the failure and frees the
			// id.
			if (volumes.isEmpty()) {
				downloadingMetadata.remove(productId);
				postNotification("systemProductUpdateFailure", productId, null, null);
				return;
			}
			// Thumbnails are always replaced here. systemVolumesUpdated is then posted with the
			// manager as sender and no user info.
			downloadThumbnails(volumes, true, () -> {
				downloadingMetadata.remove(productId);
				postNotification("systemProductUpdateSuccess", productId, null, null);
				GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
			});
		});
		connection.setUseCaches(false);
		connection.execute(volume.getInfoUrl());
	}

	public boolean isDownloadingProductMetadata(String productId) {
		return downloadingMetadata.contains(productId);
	}

	/////////////////// PURCHASE ///////////////////////////////////////////////////////////////////

	public void purchaseProduct(String productId, Activity activity) {
		Log.i("In-App Purchase Manager: purchase product %s", productId);
		// The billing service answers through processProductPayment with the same request code.
		StubBilling.requestPurchase(productId, PURCHASE_REQUEST_CODE, this::processProductPayment);
	}

	/**
	 * Handles the payment screen's result. A volume becomes purchased only when the billing
	 * service confirms the payment; it is then downloaded.
	 */
	public void processProductPayment(int requestCode, int resultCode, Intent data) {
		// Results of other requests, or results without data, are ignored without any
		// notification.
		if (requestCode != PURCHASE_REQUEST_CODE || data == null) {
			return;
		}
		String productId = data.getStringExtra(StubBilling.EXTRA_PRODUCT_ID);
		GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(productId);
		// Example: RESULT_OK for a known volume whose purchase the billing service does not
		// confirm takes the last branch and posts the purchase error.
		if (resultCode == Activity.RESULT_OK && volume != null && StubBilling.isPurchased(productId)) {
			volume.setIsPurchased(true);
			volume.setPurchaseDate(new Date());
			updateMoreVolumesCount();
			postNotification("systemProductPurchaseSuccess", productId, null, null);
			// The download's own notifications follow this purchase success.
			downloadMissingProduct(productId, GenericApplication.getCurrentActivity());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancel is reported as a download failure with a cancelled flag instead of an error
			// message, so observers can tell the two apart.
			postNotification("systemProductDownloadFailure", productId, "cancelled", Boolean.TRUE);
		} else {
			postNotification("systemProductDownloadFailure", productId, "error", getString(R.string.GenStoreErrorPurchase));
		}
	}

	/////////////////// PARSERS ////////////////////////////////////////////////////////////////////

	/**
	 * Reads a volume file: each puzzle element becomes a puzzle whose CAF is that element alone.
	 * Puzzles with publishStart/publishStop become bonus puzzles, and a nextUpdate on the volume
	 * element sets the volume's next update date. Throws when the file does not parse.
	 */
	public static void volumeParser(InputStream inputStream, GenVolumesManager.Volume volume) throws Exception {
		GenVolumesManager manager = GenVolumesManager.getSharedManager();
		// A root other than volume throws before any puzzle is built.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
		if (!root.getTagName().equals("volume")) {
			throw new Exception("Not a volume: " + root.getTagName());
		}
		// One transformer serialises every puzzle of the file.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		ArrayList<GenVolumesManager.Puzzle> puzzles = new ArrayList<>();
		// getElementsByTagName finds puzzle elements at any depth, in document order.
		NodeList elements = root.getElementsByTagName("puzzle");
		for (int index = 0; index < elements.getLength(); ++index) {
			Element element = (Element) elements.item(index);
			GenPuzzleInfo info = new GenPuzzleInfo();
			info.puzzleId = element.getAttribute("id");
			info.puzzleSize = element.getAttribute("size");
			info.puzzleIdVariant = element.getAttribute("variant");
			info.puzzleModel = element.getAttribute("model");
			info.puzzleName = element.getAttribute("name");
			info.puzzleDifficulty = element.getAttribute("difficulty");
			info.puzzleDots = element.getAttribute("dots");
			// Without a mask attribute the puzzle gets 3, and a non-numeric mask throws.
			info.mask = element.hasAttribute("mask") ? Integer.parseInt(element.getAttribute("mask")) : 3;
			// Storage buckets cut the last two characters of the id.
			if (info.puzzleId.length() < 3) {
				// One short id fails the whole file, and the puzzles already built are dropped
				// along with the list.
				throw new Exception("Puzzle id too short: " + info.puzzleId);
			}

			StringWriter caf = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(caf));
			// Both publish attributes are needed. With only one, the puzzle is an ordinary one.
			// Their values go through parseDate, so each needs an offset.
			if (element.hasAttribute("publishStart") && element.hasAttribute("publishStop")) {
				puzzles.add(manager.newBonusPuzzle(caf.toString(), info,
						parseDate(element.getAttribute("publishStart")), parseDate(element.getAttribute("publishStop"))));
			} else {
				puzzles.add(manager.newPuzzle(caf.toString(), info));
			}
		}
		Log.d("In-App Purchase Manager: volume %s parsed %d puzzles", volume.getVolumeId(), puzzles.size());

		if (root.hasAttribute("nextUpdate")) {
			volume.setNextUpdateDate(parseDate(root.getAttribute("nextUpdate")));
		}
		// The list is set only after every puzzle and the next update date have parsed.
		volume.setPuzzles(puzzles);
	}

	/**
	 * Reads the attributes of a save's root element: [time, solved, saved, date], "" when absent.
	 */
	public static ArrayList<String> saveInfoParser(String save) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(save))).getDocumentElement();
		// Any other root throws, so callers never get a list from another document.
		if (!root.getTagName().equals("save")) {
			throw new Exception("Not a save: " + root.getTagName());
		}
		// The list always holds four entries, even when the root has none of these attributes.
		ArrayList<String> info = new ArrayList<>();
		info.add(root.getAttribute("time"));
		info.add(root.getAttribute("solved"));
		info.add(root.getAttribute("saved"));
		info.add(root.getAttribute("date"));
		return info;
	}

	/////////////////// HELPERS ////////////////////////////////////////////////////////////////////

	private static Document parseDocument(byte[] data) throws Exception {
		// Throws on malformed data, and each caller's catch turns that into a failure
		// notification.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	/**
	 * ISO-8601 with an offset, e.g. 2026-12-17T18:00:00Z.
	 */
	private static Date parseDate(String date) {
		// An empty string or a date without an offset throws DateTimeParseException, which the
		// callers' catch blocks report as a failure.
		return Date.from(OffsetDateTime.parse(date).toInstant());
	}

	private static String getString(int resId) {
		return GenericApplication.getAppResources().getString(resId);
	}

	/**
	 * userInfo holds productId when one is given, plus at most one more key, for example error
	 * with a message or cancelled with TRUE. The manager itself is the sender.
	 */
	private void postNotification(String name, String productId, String key, Object value) {
		Map<String, Object> userInfo = new HashMap<>();
		if (productId != null) {
			userInfo.put("productId", productId);
		}
		if (key != null) {
			userInfo.put(key, value);
		}
		GenNotificationCenter.getSharedCenter().postNotification(name, this, userInfo);
	}
}
