/*
 * Keeps the app's catalogue of puzzle volumes and puzzles on disk under the app's files directory.
 * One singleton manager, reached through getSharedManager, owns path building, file reading and
 * writing, and a soft-reference cache keyed by relative path. Family holds the set of volume ids
 * with sort keys and filters, Volume holds one volume's metadata and puzzle id list, and Puzzle
 * reads its CAF and save XML lazily. Each of these saves itself by calling back into the manager
 * whenever a setter changes a value, writing a custom map in writeObject and rebuilding derived
 * fields and paths in readObject. The manager also stores current and playing ids in shared
 * preferences and watches the playing puzzle's save directory, refreshing progress on the main
 * thread after each save.
 */
package com.valvodex.generic;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.acra.ACRA;
import org.acra.util.IOUtils;
import org.w3c.dom.Document;

final public class GenVolumesManager {

	public static final long MILLIS_PER_DAY = 86400000L; // 24 hours * 60 mins * 60 sec * 1000ms = 86400000 ms;
	public static final long MILLIS_PER_WEEK = 604800000L; // 86400000l * 7

	/**
	 * Category keys shared by the active-filter maps, the all-filter maps and getFilteredVolumes;
	 * a filter map is read only through these four keys, so any other key is ignored.
	 */
	static final public String FILTER_PRICE_CATEGORY = "Price";
	static final public String FILTER_SIZE_CATEGORY = "Size";
	static final public String FILTER_DIFFICULTY_CATEGORY = "Difficulty";
	static final public String FILTER_VARIANT_CATEGORY = "Variant";
	/**
	 * Sort keys accepted by getSortDescriptorFromKey and stored in library.dat; any other non-null
	 * string falls to the default order by volume id, highest first.
	 */
	public static final String SORT_NAME_KEY = "name";
	public static final String SORT_SIZE_KEY = "size";
	public static final String SORT_DIFFICULTY_KEY = "difficulty";
	public static final String SORT_PUBLISH_KEY = "order";
	public static final String SORT_PRICE_KEY = "priceValue";
	public static final String SORT_CHANGE_KEY = "lastUpdateDate";
	public static final String SORT_PURCHASE_KEY = "purchaseDate";

	public static final int VOLUMES_DATASOURCE_LIBRARY = 1;
	public static final int VOLUMES_DATASOURCE_SHOP = 2;
	public static final int VOLUMES_DATASOURCE_ARCHIVE = 3;
	public static final int VOLUMES_DATASOURCE_WISHLIST = 4;

	/**
	 * Bit flags tested against a puzzle's mask: a puzzle is shown when its mask shares a bit with
	 * the volume's puzzlesMask, and it counts as tablet-only when its PHONE_MASK bit is clear.
	 */
	public static final int PHONE_MASK = 0x01;
	public static final int TABLET_MASK = 0x02;

	/**
	 * Keys of each per-puzzle map in a Volume's puzzlesData; every value is stored as a string, so
	 * difficulty and the tablet-only flag are parsed back when read.
	 */
	private static final String PUZ_DATA_DIFFICULTY = "Difficulty";
	private static final String PUZ_DATA_MODEL = "Model";
	private static final String PUZ_DATA_SIZE = "Size";
	private static final String PUZ_DATA_TABLET_ONLY = "Tablet only";
	private static final String PUZ_DATA_VARIANT = "Variant";

	/**
	 * Volume ids ending in this suffix are stored in bucket "0", and getBonusVolumeId builds the
	 * bonus id from it.
	 */
	private static final String WEEKLY_BONUS_SUFFIX_ID = "WeeklyBonus";

	/**
	 * Epoch date used as the "never" value for volume dates, so freshly built or loaded volumes
	 * have non-null dates to compare and sort on.
	 */
	final private static Date DISTANT_PAST = new Date(0);

	/**
	 * Guards every access to cachedObjects, because a HashMap has no locking of its own.
	 */
	final private static Object cachedObjectsLock = new Object();

	/**
	 * Loaded once at class initialization; a puzzle's difficulty code is used as an index into it,
	 * so codes must fall inside the array.
	 */
	private static final TypedArray PuzzleDifficulty = GenericApplication.getAppResources()
			.obtainTypedArray(R.array.difficulties);

	/**
	 * Set inside getSharedManager before init runs, so init and the constructors it triggers can
	 * already reach the manager through this field.
	 */
	private static volatile GenVolumesManager sharedManager = null;
	private static final String FAMILY_ID = "com.valvodex.generic.family";
	/**
	 * Maps a relative file path to a SoftReference of the decoded object; once the garbage
	 * collector clears an entry, getObjectAtPath reads the file again.
	 */
	private HashMap<String, SoftReference<Object>> cachedObjects = null;
	private Handler saveHandler = null;
	private SaveFileObserver saveObserver = null;

	private IPuzzleProgressCalculator puzzleProgressCalculator = null;

	private Family family = null;

	private String currentVolumeId = null;
	private String currentPuzzleId = null;
	private String playingVolumeId = null;
	private String playingPuzzleId = null;

	/**
	 * Watches one directory for CLOSE_WRITE events only, and remembers the path so monitorSave can
	 * tell whether an existing watcher already covers the wanted directory.
	 */
	private static abstract class SaveFileObserver extends FileObserver {
		String path = null;
		public SaveFileObserver(String path) {
			super(path, FileObserver.CLOSE_WRITE);
			this.path = path;
		}
		public String getPath() {
			return this.path;
		}
	}

	/**
	 * Orders strings with embedded numbers numerically by left-padding each digit run to eight
	 * digits before a plain string comparison.
	 */
	static private class PaddedStringComparator implements Comparator<String>, Serializable {
		private static final long serialVersionUID = 2258718396080386488L;

		Pattern pattern = Pattern.compile("([0-9]+)");
		/**
		 * Example: "Vol 9" becomes "Vol 00000009" and "Vol 10" becomes "Vol 00000010", so 9 sorts
		 * before 10. A run longer than eight digits is not shortened, and one too large for an int
		 * makes parseInt throw.
		 */
		String pad(String s) {
			Matcher matcher = pattern.matcher(s);
			StringBuffer buffer = new StringBuffer(s.length());
			while (matcher.find())
				matcher.appendReplacement(buffer,
						Matcher.quoteReplacement(String.format(Locale.ROOT,"%08d", Integer.parseInt(matcher.group(1)))));
			matcher.appendTail(buffer);
			return buffer.toString();
		}
		public int compare(String s1, String s2) {
			return pad(s1).compareTo(pad(s2));
		}
		/**
		 * Deserialization returns the single shared instance instead of a new copy.
		 */
		private Object readResolve() {return GenVolumesManager.PADDED_STRING_COMPARATOR;}
	}

	final private static Comparator<String> PADDED_STRING_COMPARATOR = new PaddedStringComparator();

	/**
	 * Deserialization does not run the field initializers of these serializable classes, and their
	 * custom readObject methods never restore the lock fields, so a final lock would stay null.
	 * This writes a fresh Object into the named field through reflection.
	 */
	private static void readResolveLockObject(Object obj, String name) throws NoSuchFieldException, IllegalAccessException {
		Field lockField = obj.getClass().getDeclaredField(name);
		lockField.setAccessible(true);
		lockField.set(obj, new Object());
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	static public GenVolumesManager getSharedManager() {
		// Every call takes the class lock, so a thread arriving during init waits until it
		// finishes. Calls made from inside init on the same thread re-enter the lock and receive
		// the partly built manager.
		synchronized(GenVolumesManager.class) {
			if(sharedManager == null) {
				sharedManager = new GenVolumesManager();
				sharedManager.init();
			}
		}

		return sharedManager;
	}

	private GenVolumesManager() {
		super();
	}

	/**
	 * Order matters: preferences are read first so the playing ids can default to the current ids,
	 * the cache map must exist before getObjectAtPath runs, and saveHandler must exist before
	 * monitorSave posts to it.
	 */
	private void init() {
		Log.i("GenVolumesManager::init BEGIN");

		setPuzzleProgressCalculator(null);

		final SharedPreferences userDefaults = GenericApplication.getUserDefaults();
		this.currentVolumeId = userDefaults.getString("CurrentVolumeId",null);
		this.currentPuzzleId = userDefaults.getString("CurrentPuzzleId",null);
		// When no playing ids were ever stored, the stored current ids are used.
		this.playingVolumeId = userDefaults.getString("PlayingVolumeId", this.currentVolumeId);
		this.playingPuzzleId = userDefaults.getString("PlayingPuzzleId", this.currentPuzzleId);

		this.cachedObjects = new HashMap<>();

		this.saveHandler = new Handler(Looper.getMainLooper());

		// Read in family
		String key = GenVolumesManager.sharedManager.calculateObjectPath(FAMILY_ID, GenVolumesManager.ObjectType.FAMILY);
		// Reading library.dat deserializes a Family, which in turn loads volume files through this
		// manager; a missing or unreadable file yields null.
		this.family = (Family) GenVolumesManager.sharedManager.getObjectAtPath(key);
		
		// If we don't have a family
		if(this.family == null) {
			
			// Allocate manually if needed
			String name = GenericApplication.getAppContext().getPackageName();
			// The Family constructor writes library.dat itself, so the next launch takes the else
			// branch.
			this.family = GenVolumesManager.sharedManager.new Family(name);
			
		} else {

			// Default currently playing volume and puzzle to first in family
			List<Volume> volumes = this.family.getVolumes();
			// getVolumes sorts by publish order, highest first, so the default is the volume with
			// the largest order value among those shown on this device.
			if(this.currentVolumeId == null && volumes.size() > 0) {
				this.currentVolumeId = (volumes.get(0)).getVolumeId();
			}
			if(this.currentPuzzleId == null && volumes.size() > 0 && (volumes.get(0)).puzzleIds.size() != 0) {
				this.currentPuzzleId = (volumes.get(0)).puzzleIds.get(0);
			}
		}

		// Update save watcher
		this.monitorSave(this.playingPuzzleId,this.playingVolumeId);

		Log.i("GenVolumesManager::init END");
	}

	/**
	 * Wrapping the object in a SoftReference lets cached bitmaps and volumes be reclaimed under
	 * memory pressure.
	 */
	private void addCachedObject(Object object, String keyPath) {
		synchronized (cachedObjectsLock) {
			this.cachedObjects.put(keyPath, new SoftReference<>(object));
		}
	}

	private void removeCachedObject(String keyPath) {
		synchronized (cachedObjectsLock) {
			this.cachedObjects.remove(keyPath);
		}
	}

	/**
	 * Returns null both when the key was never cached and when the garbage collector has cleared
	 * the reference.
	 */
	private Object getCachedObject(String keyPath) {
		synchronized (cachedObjectsLock) {
			return (this.cachedObjects.get(keyPath) != null) ? this.cachedObjects.get(keyPath).get() : null;
		}
	}

	/**
	 * Builds the file path relative to the files directory. The family gives
	 * "<family>/library.dat". Volume id "a.b.v1234" gives "<family>/volumes/v12/v1234/volume.dat",
	 * with small.png and large.png beside it. Puzzle id "P12345" gives
	 * "<family>/puzzles/P123/P12345/puzzle.dat", with caf.xml, save.xml, gui.xml and queue.xml
	 * beside it.
	 */
	private String calculateObjectPath(String base, ObjectType type) {
		String path = this.calculateObjectRootPath(base, type);
		switch(type) {
			case FAMILY:
			case VOLUME:
			case PUZZLE: {
				String fileExt = "dat";
				if(type == ObjectType.FAMILY) {
					path = String.format("%s/library.%s", path, fileExt);
				} else {
					path = String.format("%s/%s.%s", path, type.name().toLowerCase(Locale.ROOT), fileExt);
				}
				break;
			}
			// Text files get the xml extension and images png; getObjectAtPath picks its decoder
			// by that extension, so the two must stay in step.
			case SMALL:
			case LARGE:
			case CAF:
			case SAVE:
			case GUI:
			case QUEUE: {
				String fileExt = "xml";
				if(type == ObjectType.SMALL || type == ObjectType.LARGE) {
					fileExt = "png";
				}
				path = String.format("%s/%s.%s", path, type.name().toLowerCase(Locale.ROOT), fileExt);
				break;
			}
			default: {
				break;
			}
		}

		return path;
	}

	/**
	 * Gives the absolute directory that holds a puzzle's files, for example "<files
	 * dir>/<family>/puzzles/P123/P12345".
	 */
	public String getPuzzlePersistPath(String inPuzzleId) {
		final String dataPath = GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
		final String rootPath = GenVolumesManager.sharedManager.calculateObjectRootPath(inPuzzleId, GenVolumesManager.ObjectType.PUZZLE);

		return String.format("%s/%s", dataPath, rootPath);
	}

	/**
	 * Groups files into bucket directories named after the id minus its last two characters, so
	 * ids that differ only in their last two characters share a bucket.
	 */
	private String calculateObjectRootPath(String base, ObjectType type) {
		String path = GenAppUtils.getFamilyName();
		String bucket;
		switch(type) {
			case VOLUME:
			case SMALL:
			case LARGE:
				// Volumes use only the text after the last dot, so volume ids that differ only
				// before their last dot map to the same directory.
				String volumeId = base.substring(base.lastIndexOf(".") + 1);
				// Weekly bonus ids and short ids such as "v1" go to bucket "0". For the bonus id
				// "a.bc.WeeklyBonus", the path ends in "volumes/0/WeeklyBonus".
				if(base.endsWith(WEEKLY_BONUS_SUFFIX_ID) || volumeId.length() < 3) {
					bucket = "0";
				} else {
					bucket = volumeId.substring(0, volumeId.length() - 2);
				}
				
				path = String.format("%s/volumes/%s/%s", path, bucket, volumeId);
				break;
				
			case PUZZLE:
			case CAF:
			case SAVE:
			case GUI:
			case QUEUE:
				// Puzzles use the whole id, unlike volumes, and the id must be at least two
				// characters long or substring throws.
				bucket = base.substring(0, base.length() - 2);
				path = String.format("%s/puzzles/%s/%s", path, bucket, base);
				break;
				
			default: {
				break;
			}
		}

		return path;
	}

	/**
	 * Stores raw bytes, such as downloaded PNG data, without decoding them. Failures are logged
	 * and reported through ACRA, and they are not thrown to the caller.
	 */
	private void addDataAtPath(byte[] data, String keyPath) {
		// The object decoded from the old data must not outlive it.
		this.removeCachedObject(keyPath);
		FileOutputStream outputStream = null;
		try {
			File path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
			
			// Create directory structure based from key path
			path.getParentFile().mkdirs();
			outputStream = new FileOutputStream(path);
			outputStream.write(data);
		} catch (Exception e) {
			Log.ex(e);
			ACRA.getErrorReporter().putCustomData("Custom Action", "Save data file failed");
			ACRA.getErrorReporter().putCustomData("Path", (keyPath == null) ? "null" : keyPath);
			ACRA.getErrorReporter().handleException(e, false);
		} finally {
			IOUtils.safeClose(outputStream);
		}
	}

	/**
	 * Reads the whole file into one array sized from File.length. Returns null on any failure and
	 * logs only when the file exists, so an absent file gives a silent null.
	 */
	private byte[] getDataAtPath(String keyPath) {
		File path = null;
		FileInputStream inputStream = null;

		try {
			path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
			inputStream = new FileInputStream(path);

			int size = (int) path.length();
			byte[] data = new byte[size];
			inputStream.read(data, 0, size);
			return data;
		} catch (Exception e) {
			if (path != null && path.exists()) {
				Log.w("Volumes Manager: Restore data at %s failed with error: %s", path.getAbsolutePath(), e.getMessage());
			}
		} finally {
			IOUtils.safeClose(inputStream);
		}

		return null;
	}
	
	/**
	 * Writes the object and also caches it, so the next getObjectAtPath returns this same
	 * instance.
	 */
	private void addObjectAtPath(Object object, String keyPath) {
		this.addObjectAtPath(object,keyPath,true);
	}

	/**
	 * Chooses the encoding by the object's type: a Bitmap as PNG, a DOM Document through an
	 * identity Transformer, a String as its bytes in the platform default charset, and anything
	 * else by Java serialization. Serialization runs the custom writeObject of Family, Volume,
	 * Puzzle and BonusPuzzle. When persist is false the cache entry is dropped, so the next read
	 * decodes the file anew.
	 */
	private void addObjectAtPath(Object object, String keyPath, boolean persist) {
		FileOutputStream outputStream = null;
		try {
			File path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
			
			// Create directory structure based from key path
			path.getParentFile().mkdirs();
			outputStream = new FileOutputStream(path);
			
			if(object instanceof Bitmap) {
				Bitmap bitmap = (Bitmap)object;
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			} else if(object instanceof Document) {
				Document document = (Document)object;
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(document);
				StreamResult result = new StreamResult(outputStream);
				transformer.transform(source, result);
			} else if(object instanceof String) {
				outputStream.write(((String)object).getBytes());
			} else {
				// A non-serializable object is only logged; the method then carries on to the
				// backup and cache steps.
				try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
					objectOutputStream.writeObject(object);
				} catch (NotSerializableException nse) {
					Log.ex(nse);
				}
			}

			// Only family and volume files mark the app data as changed for Android backup; puzzle
			// and image files do not.
			if(keyPath.contains("volume.dat") || keyPath.contains("library.dat")) {
				BackupManager backupManager = new BackupManager(GenericApplication.getAppContext());
				backupManager.dataChanged();
			}
		} catch (Exception e) {
			Log.ex(e);
			ACRA.getErrorReporter().putCustomData("Custom Action", "Save object file failed");
			ACRA.getErrorReporter().putCustomData("Path", (keyPath == null) ? "null" : keyPath);
			ACRA.getErrorReporter().handleException(e, false);
		} finally {
			IOUtils.safeClose(outputStream);
		}

		if(persist) {
			this.addCachedObject(object, keyPath);
		} else {
			this.removeCachedObject(keyPath);
		}
	}

	/**
	 * Returns the cached instance when there is one. Otherwise decodes the file by its extension:
	 * png as a Bitmap, xml as a String, and anything else by Java deserialization. Any failure,
	 * including a Volume whose integrity check throws, gives null, and only non-null results are
	 * cached.
	 */
	private Object getObjectAtPath(String keyPath) {
		if(keyPath == null)
			return null;

		Object object = this.getCachedObject(keyPath);
		if(object != null) {
			return object;
		}

		File path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
		try (FileInputStream inputStream = new FileInputStream(path)) {
			String extension = keyPath.substring(keyPath.lastIndexOf(".") + 1);
			if(extension.equals("png")) {
				object = BitmapFactory.decodeStream(inputStream,null,new BitmapFactory.Options());
			} else if(extension.equals("xml")) {
				try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
					BufferedReader bufferedReader = new BufferedReader(reader);
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					// readLine strips line breaks, so the XML string is the file's lines joined
					// with no separators.
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
					object = stringBuilder.toString();
				}
			} else {
				try (ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
					object = objectInputStream.readObject();
				}
			}
		} catch (Exception e) {
			// An absent file is the normal miss case and is not logged.
			if (path.exists()) {
				Log.w("Volumes Manager: Restore object at %s failed with error: %s", path.getAbsolutePath(), e.getMessage());
			}
		}

		if(object != null) {
			this.addCachedObject(object, keyPath);
		}

		return object;
	}

	/**
	 * Deletes the file before dropping the cache entry; a failed delete is ignored and the cache
	 * entry is removed anyway.
	 */
	private void removeObjectAtPath(String keyPath) {
		File path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
		path.delete();
		this.removeCachedObject(keyPath);
	}
	
	/**
	 * Checks the disk only, not the cache.
	 */
	private boolean hasObjectAtPath(String keyPath) {
		File path = new File(GenericApplication.getAppContext().getFilesDir().getAbsolutePath(), keyPath);
		return path.exists();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void monitorSave(final String pid, final String vid) {
		// Moves the single save watcher to the given puzzle's save directory. A null puzzle id
		// stops the old watcher at once. Otherwise a new watcher is started before the old one is
		// stopped, and a watcher already on the same directory is reused rather than replaced.
		SaveFileObserver oldObserver = this.saveObserver;
		this.saveObserver = null;

		if(pid == null) {
			if(oldObserver != null) {
				oldObserver.stopWatching();
			}
			return;
		}

		/* Get initial value of puzzle complete */
		Puzzle puzzle = (GenVolumesManager.Puzzle)GenVolumesManager.sharedManager.getObjectAtPath(this.calculateObjectPath(pid,ObjectType.PUZZLE));
		// Held in a one-element array so the anonymous Runnable can change it. It starts as true
		// when the puzzle cannot be loaded or is already solved, which keeps the rating event
		// below from firing for that puzzle.
		final boolean[] complete = new boolean[] { (puzzle != null) ? puzzle.getIsSolved():true };

		/* Get path for monitoring */
		String path = GenAppUtils.makeDataDir(this.calculateObjectRootPath(pid,ObjectType.SAVE)).getAbsolutePath();

		/* Handle save file watcher */
		boolean reuseObserver = oldObserver != null && oldObserver.getPath().equals(path);

		// Create save file observer
		SaveFileObserver observer = reuseObserver ? oldObserver : new SaveFileObserver(path) {
			// Runs on the observer's own thread, so it only notifies backup and then hands the
			// rest to the main looper through saveHandler.
			public void onEvent(final int event, final String path) {
				// The path argument is the file name relative to the watched directory, so the
				// match is on "save.xml" alone, ignoring case.
				if(event == FileObserver.CLOSE_WRITE && path != null && path.equalsIgnoreCase("save.xml")) {
					new BackupManager(GenericApplication.getAppContext().getApplicationContext()).dataChanged();

					GenVolumesManager.this.saveHandler.post(new Runnable() {
						public void run() {

							/* Get puzzle and volume associated with save */
							String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(pid, ObjectType.PUZZLE);
							Puzzle puzzle = (Puzzle)GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
							String volumeKey = GenVolumesManager.sharedManager.calculateObjectPath(vid, ObjectType.VOLUME);
							Volume volume = (Volume)GenVolumesManager.sharedManager.getObjectAtPath(volumeKey);

							/* Update puzzle and volume for latest save change */
							if(puzzle != null) {
								// updateSave drops the cached save text so the new file contents
								// are parsed.
								puzzle.updateSave();
							}
							if(volume != null) {
								volume.calculateProgress();
							}

							/* Appirater review library check */
							if(puzzle != null && puzzle.getIsSolved() && !complete[0]) {
								Appirater.userDidSignificantEvent(false);
								GenericApplication.setCanPromptForRating(true);
								complete[0] = true;
							}

							// Posted after the puzzle and volume are refreshed, so listeners read
							// the updated progress.
							GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated",this,null);
						}
					});
				}
			}
		};

		// Track observer object as active
		this.saveObserver = observer;

		// Start watching for save file changes
		observer.startWatching();

		// Setup timer to stop watching for save file changes
		if(oldObserver != null && !reuseObserver) {
			// The old watcher keeps running for one second after the new one starts, then is
			// stopped on the main thread.
			this.saveHandler.postDelayed(oldObserver::stopWatching, 1000L);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	public Volume newVolume(String volumeId) {
		// The Volume constructor writes volume.dat at once, so this also creates the file; it does
		// not add the volume to the family.
		return new Volume(volumeId);
	}

	public Puzzle newPuzzle(String xmlcaf, GenPuzzleInfo info) {
		// Writes caf.xml and puzzle.dat without caching the Puzzle, so later lookups load it from
		// disk.
		return new Puzzle(xmlcaf, info);
	}

	public Puzzle newBonusPuzzle(String xmlcaf, GenPuzzleInfo info, Date publishStartDate, Date publishStopDate) {
		// The bonus puzzle is written after its publish dates are set, and it is cached.
		return new BonusPuzzle(xmlcaf, info, publishStartDate, publishStopDate);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	static class MetaDataItem implements Serializable {
		/**
		 * One run of consecutive puzzles in a volume that share the same size, variant and
		 * difficulty, together with the number of puzzles in the run; built by buildMetaInfo and
		 * read by the filter code.
		 */
		private static final long serialVersionUID = -8044311813979562921L;
		private String size;
		private String variant;
		private String difficulty;
		private Integer count;

		/**
		 * readObject and writeObject exchange a single HashMap keyed by field name; a key missing
		 * from the map leaves the matching field null.
		 */
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
			HashMap<String,Object> map = (HashMap<String,Object>)inputStream.readObject();

			this.size = (String)map.get("size");
			this.variant = (String)map.get("variant");
			this.difficulty = (String)map.get("difficulty");
			this.count = (Integer)map.get("count");
		}

		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			HashMap<String,Object> map = new HashMap<>();

			map.put("size",size);
			map.put("variant",variant);
			map.put("difficulty",difficulty);
			map.put("count",count);

			outputStream.writeObject(map);
		}

		public Integer getCount() {return count;}
		public String getSize() {return size;}
		public String getVariant() {return variant;}
		public String getDifficulty() {return difficulty;}
	}

	/**
	 * Kinds of stored file: calculateObjectRootPath picks the directory layout from it, and
	 * calculateObjectPath picks the file name and extension.
	 */
	private enum ObjectType {
		FAMILY, VOLUME, SMALL, LARGE, PUZZLE, CAF, SAVE, GUI, QUEUE;
	}

	/**
	 * Holds the set of known volume ids with per-list sort keys, active filters and the counts of
	 * volumes not yet listed, and saves them as library.dat whenever one of these changes. Volume
	 * objects live in their own files and are found by id, while the weekly bonus volume is held
	 * apart from the id set.
	 */
	public class Family implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * volumeIdsLock guards volumeIds, volumesDb and the stream pipelines that read them; the
		 * two filter locks guard their own maps.
		 */
		private final Object volumeIdsLock = new Object();
		private final Object libraryActiveFiltersLock = new Object();
		private final Object shopActiveFiltersLock = new Object();
		private String name = null;
		/**
		 * volumeIds is the saved membership list. volumesDb only holds loaded Volume objects and
		 * is rebuilt from the ids whenever the two sizes differ.
		 */
		private volatile Set<String> volumeIds = null;
		private volatile Set<Volume> volumesDb = null;
		/**
		 * Counts of volumes not yet in the family, split so that getMoreVolumesCount can leave out
		 * tablet-only ones on phones.
		 */
		private int moreVolumesCommonCount = 0;
		private int moreVolumesTabletOnlyCount = 0;
		/**
		 * Marked transient, but the library and shop keys are still written into the map by
		 * writeObject. The archived and wishlist keys are not written and reset to publish order
		 * on each load.
		 */
		private transient String librarySortKey = null;
		private transient String shopSortKey = null;
		private transient String archivedSortKey = null;
		private transient String wishlistSortKey = null;
		/**
		 * Holds either "priceValue", for sorting by numeric price, or "price", for sorting by
		 * price text; see getSortDescriptorFromKey.
		 */
		private transient String sortPriceKey = null;
		private Map<String, Set<String>> libraryActiveFilters = null;
		private Map<String, Set<String>> shopActiveFilters = null;
		private Map<String, Set<String>> libraryAllFilters = null;
		private Map<String, Set<String>> shopAllFilters = null;
		/**
		 * Relative path of library.dat, recomputed on load rather than stored.
		 */
		private String familyPath = null;

		/**
		 * The time the family was first created, saved as "installDate"; it drives isNew and
		 * Volume.getIsNew.
		 */
		private Date initDate = null;

		/**
		 * addVolume never adds this volume to volumeIds, so it is absent from every volume list
		 * built from the id set.
		 */
		Volume bonusVolume = null;

		private Family() {super();}
		/**
		 * Sets defaults, then writes library.dat before the bonus volume is attached. The bonus
		 * volume is loaded if its file exists. Otherwise it is created with a name and a puzzle
		 * count of 4, and each of those setters writes volume.dat.
		 */
		public Family(final String name) {
			super();

			// Initialize attributes
			this.name = name;
			this.volumeIds = new HashSet<>();
			this.volumesDb = new HashSet<>();
			this.moreVolumesCommonCount = 0;
			this.moreVolumesTabletOnlyCount = 0;
			this.librarySortKey = GenVolumesManager.SORT_CHANGE_KEY;
			this.shopSortKey = GenVolumesManager.SORT_PUBLISH_KEY;
			this.archivedSortKey = GenVolumesManager.SORT_PUBLISH_KEY;
			this.wishlistSortKey = GenVolumesManager.SORT_PUBLISH_KEY;
			this.libraryActiveFilters = Collections.emptyMap();
			this.shopActiveFilters = Collections.emptyMap();
			this.libraryAllFilters = Collections.emptyMap();
			this.shopAllFilters = Collections.emptyMap();
			this.sortPriceKey = GenVolumesManager.SORT_PRICE_KEY;
			this.familyPath = GenVolumesManager.sharedManager.calculateObjectPath(GenVolumesManager.FAMILY_ID, ObjectType.FAMILY);

			this.initDate = new Date();

			// Manually add bonus volume
			{
				String bonusKey = GenVolumesManager.sharedManager.calculateObjectPath(this.getBonusVolumeId(), ObjectType.VOLUME);
				Volume bonusVolume = (Volume)GenVolumesManager.sharedManager.getObjectAtPath(bonusKey);
				if(bonusVolume == null) {
					bonusVolume = GenVolumesManager.this.new Volume(this.getBonusVolumeId());
					bonusVolume.setName("Weekly Bonus");
					bonusVolume.setInfoPuzzlesCount(4);
				} else {
					// An existing Weekly Bonus volume is always marked as purchased
					if(!bonusVolume.getIsPurchased()) {
						bonusVolume.setIsPurchased(true);
					}
				}
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.familyPath);
				this.bonusVolume = bonusVolume;
			}
		}

		/**
		 * Accepts older file layouts: "volumes" as a list or a set, "moreVolumesCount" when the
		 * split counts are absent, and defaults for a missing sort key or install date. volumesDb
		 * starts empty and fills on demand.
		 */
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
			HashMap<String,Object> map = (HashMap<String,Object>)inputStream.readObject();

			this.name = (String)map.get("name");

			Object volumes = map.get("volumes");
			if(volumes instanceof ArrayList) {
				this.volumeIds = new HashSet<>((ArrayList<String>)volumes);
			} else {
				this.volumeIds = Collections3.emptySetIfNull((HashSet<String>)volumes);
			}
			this.volumesDb = new HashSet<>();

			// Example: a file holding only "moreVolumesCount" = 6 loads as 6 common and 0
			// tablet-only. A file with neither key makes the Integer unboxing throw, and the whole
			// family then fails to load.
			this.moreVolumesCommonCount = map.containsKey("moreVolumesCommonCount") ?
					(Integer)map.get("moreVolumesCommonCount") : (Integer)map.get("moreVolumesCount");
			this.moreVolumesTabletOnlyCount = map.containsKey("moreVolumesTabletOnlyCount") ?
					(Integer)map.get("moreVolumesTabletOnlyCount") : 0;
			this.librarySortKey = map.containsKey("librarySortKey") ?
					(String)map.get("librarySortKey") : GenVolumesManager.SORT_CHANGE_KEY;
			this.shopSortKey = map.containsKey("shopSortKey") ?
					(String)map.get("shopSortKey") : GenVolumesManager.SORT_PUBLISH_KEY;
			this.archivedSortKey = GenVolumesManager.SORT_PUBLISH_KEY;
			this.wishlistSortKey = GenVolumesManager.SORT_PUBLISH_KEY;

			this.initDate = (Date)map.get("installDate");
			if(this.initDate == null) {
				this.initDate = new Date();
			}
			this.familyPath = GenVolumesManager.sharedManager.calculateObjectPath(GenVolumesManager.FAMILY_ID, ObjectType.FAMILY);

			// Must run before getVolumesDatabase below, which synchronizes on volumeIdsLock.
			GenVolumesManager.readResolveLockObject(this, "volumeIdsLock");
			GenVolumesManager.readResolveLockObject(this, "libraryActiveFiltersLock");
			GenVolumesManager.readResolveLockObject(this, "shopActiveFiltersLock");

			// Manually add bonus volume
			{
				String bonusKey = GenVolumesManager.sharedManager.calculateObjectPath(this.getBonusVolumeId(), ObjectType.VOLUME);
				Volume bonusVolume = (Volume)GenVolumesManager.sharedManager.getObjectAtPath(bonusKey);
				if(bonusVolume == null) {
					bonusVolume = GenVolumesManager.this.new Volume(this.getBonusVolumeId());
					bonusVolume.setName("Weekly Bonus");
					bonusVolume.setInfoPuzzlesCount(4);
				} else {
					// An existing Weekly Bonus volume is always marked as purchased
					if(!bonusVolume.getIsPurchased()) {
						bonusVolume.setIsPurchased(true);
					}
				}
				this.bonusVolume = bonusVolume;
			}

			this.libraryActiveFilters = (Map<String, Set<String>>)map.get("libraryActiveFilters");
			if(this.libraryActiveFilters == null) {
				this.libraryActiveFilters = Collections.emptyMap();
			}
			this.shopActiveFilters = (Map<String, Set<String>>)map.get("shopActiveFilters");
			if(this.shopActiveFilters == null) {
				this.shopActiveFilters = Collections.emptyMap();
			}
			this.sortPriceKey = (String)map.get("sortPriceKey");
			// A stored "priceValue" is kept. Anything else, including a missing key, is recomputed
			// from the volumes: if any volume has a negative price value, sorting falls back to
			// the price text. Volume files without "priceValue" load with -1.
			if(!Objects.equals(this.sortPriceKey, GenVolumesManager.SORT_PRICE_KEY)) {
				List<Volume> volumesDatabase = getVolumesDatabase();
				this.sortPriceKey = (!volumesDatabase.isEmpty() &&
						volumesDatabase.stream().anyMatch(volume -> volume.getPriceValue() < 0)) ?
						"price" : GenVolumesManager.SORT_PRICE_KEY;
			}
		}

		/**
		 * Fills the map under volumeIdsLock; the archived and wishlist sort keys are not saved.
		 */
		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			HashMap<String,Object> map = new HashMap<String,Object>(); 
			
			synchronized(this.volumeIdsLock) {
			
				map.put("name", this.name);
				map.put("volumes", this.volumeIds);
				map.put("moreVolumesCommonCount", this.moreVolumesCommonCount);
				map.put("moreVolumesTabletOnlyCount", this.moreVolumesTabletOnlyCount);
				map.put("installDate", this.initDate);
				map.put("librarySortKey", this.librarySortKey);
				map.put("shopSortKey", this.shopSortKey);
				map.put("libraryActiveFilters", this.libraryActiveFilters);
				map.put("shopActiveFilters", this.shopActiveFilters);
				map.put("sortPriceKey", this.sortPriceKey);
			}
			
			outputStream.writeObject(map);
		}

		/**
		 * Example: 5 common and 2 tablet-only volumes give 7, or 5 on a phone whose settings hide
		 * tablet volumes.
		 */
		public int getMoreVolumesCount() {
			int moreVolumesCount = moreVolumesCommonCount + moreVolumesTabletOnlyCount;
			if (GenAppUtils.isDevicePhone() && !GenSettingsActivity.getShowTabletVolumes())
				moreVolumesCount = moreVolumesCommonCount;
			return moreVolumesCount;
		}

		/**
		 * Saves only when a count changes. While the price key is not "priceValue", however, it is
		 * recomputed and saved on every call.
		 */
		public void setMoreVolumesCount(int commonCount, int tabletOnlyCount) {
			if(this.moreVolumesCommonCount != commonCount || this.moreVolumesTabletOnlyCount != tabletOnlyCount) {
				this.moreVolumesCommonCount = commonCount;
				this.moreVolumesTabletOnlyCount = tabletOnlyCount;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.familyPath);
			}
			if(!Objects.equals(this.sortPriceKey, GenVolumesManager.SORT_PRICE_KEY)) {
				List<Volume> volumes = getVolumesDatabase();
				boolean useSortPriceString = volumes.stream()
						.anyMatch(v -> v.getPriceValue() < 0);
				this.sortPriceKey = (useSortPriceString) ?
						"price" :
						GenVolumesManager.SORT_PRICE_KEY;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}

		public String getLibrarySortKey() {return this.librarySortKey;}
		/**
		 * Each sort-key setter saves library.dat only when the key actually changes; the new key
		 * takes effect on the next list request.
		 */
		public void setLibrarySortKey(String key) {
			if(!Objects.equals(this.librarySortKey, key)) {
				this.librarySortKey = key;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}
		public String getShopSortKey() {return this.shopSortKey;}
		public void setShopSortKey(String key) {
			if(!Objects.equals(this.shopSortKey, key)) {
				this.shopSortKey = key;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}
		public String getArchivedSortKey() {return this.archivedSortKey;}
		public String getWishlistSortKey() {return this.wishlistSortKey;}

		/**
		 * Collects every distinct size, difficulty and variant from the metadata of purchased,
		 * unarchived volumes, with no active filter applied and no sort. Difficulty values are the
		 * numeric codes as text.
		 */
		public Map<String, Set<String>> getLibraryAllFilters() {
			List<Volume> volumes = getLibraryVolumesWithFilters(null);
			
			Set<String> sizes = new HashSet<>();
			Set<String> diffs = new HashSet<>();
			Set<String> vars = new HashSet<>();
			volumes.stream()
					.flatMap(volume -> volume.getPuzzlesMetaData().stream())
					.forEach(metaDataItem -> {
						sizes.add(metaDataItem.getSize());
						diffs.add(metaDataItem.getDifficulty());
						vars.add(metaDataItem.getVariant());
					});
			
			Map<String, Set<String>> filters = new HashMap<>();
			filters.put(GenVolumesManager.FILTER_SIZE_CATEGORY, sizes);
			filters.put(GenVolumesManager.FILTER_DIFFICULTY_CATEGORY, diffs);
			filters.put(GenVolumesManager.FILTER_VARIANT_CATEGORY, vars);

			return filters;
		}

		/**
		 * Works like the library version, but over volumes not yet purchased, and also adds each
		 * volume's price text under the price category.
		 */
		public Map<String, Set<String>> getShopAllFilters() {
			List<Volume> volumes = getShopVolumesWithFilters(null);
			Set<String> sizes = new HashSet<>();
			Set<String> diffs = new HashSet<>();
			Set<String> vars = new HashSet<>();
			volumes.stream()
					.flatMap(volume -> volume.getPuzzlesMetaData().stream())
					.forEach(metaDataItem -> {
						sizes.add(metaDataItem.getSize());
						diffs.add(metaDataItem.getDifficulty());
						vars.add(metaDataItem.getVariant());
					});
			
			Set<String> price = volumes.stream()
					.map(Volume::getPrice)
					.collect(Collectors.toSet());
			
			Map<String, Set<String>> filters = new HashMap<>();
			filters.put(GenVolumesManager.FILTER_SIZE_CATEGORY,sizes);
			filters.put(GenVolumesManager.FILTER_DIFFICULTY_CATEGORY,diffs);
			filters.put(GenVolumesManager.FILTER_VARIANT_CATEGORY,vars);
			filters.put(GenVolumesManager.FILTER_PRICE_CATEGORY,price);

			return filters;
		}

		/**
		 * Returns the stored map itself; the setter replaces the map rather than changing it.
		 */
		public Map<String, Set<String>> getLibraryActiveFilters() {
			synchronized (this.libraryActiveFiltersLock) {
				return this.libraryActiveFilters;
			}
		}
		/**
		 * Copies each value set into a new HashSet, so later changes to the caller's sets do not
		 * reach the saved filters, then saves library.dat under the lock.
		 */
		public void setLibraryActiveFilters(Map<String, Set<String>> inFilters) {
			Map<String, Set<String>> dataValues = new HashMap<>();
			for (Map.Entry<String, Set<String>> entry : inFilters.entrySet()) {
				dataValues.put(entry.getKey(), new HashSet<>(entry.getValue()));
			}
			synchronized (this.libraryActiveFiltersLock) {
				this.libraryActiveFilters = dataValues;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.familyPath);
			}
		}

		public Map<String, Set<String>> getShopActiveFilters() {
			synchronized (this.shopActiveFiltersLock) {
				return this.shopActiveFilters;
			}
		}
		public void setShopActiveFilters(Map<String, Set<String>> inFilters) {
			Map<String, Set<String>> dataValues = new HashMap<>();
			for (Map.Entry<String, Set<String>> entry : inFilters.entrySet()) {
				dataValues.put(entry.getKey(), new HashSet<>(entry.getValue()));
			}
			synchronized (this.shopActiveFiltersLock) {
				this.shopActiveFilters = dataValues;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.familyPath);
			}
		}

		public String getName() {return this.name;}

		/**
		 * Rebuilds only when the number of loaded volumes differs from the number of ids. A volume
		 * whose file cannot be loaded is left out and so causes a rebuild on every call. Returns a
		 * new list that the caller may change.
		 */
		public List<Volume> getVolumesDatabase() {
			synchronized (this.volumeIdsLock) {
				if (this.volumesDb.size() != this.volumeIds.size()) {
					this.volumesDb = this.volumeIds.stream()
							.map(this::getVolumeWithId)
							.filter(Objects::nonNull)
							.collect(Collectors.toSet());
				}
			}

			return new ArrayList<>(this.volumesDb);
		}

		/**
		 * Returns every volume, sorted by publish order with the highest first; the tablet-only
		 * rule for phones in getFilteredVolumes still applies.
		 */
		public List<Volume> getVolumes() {
			return getFilteredVolumes(
					volume -> true,
					null,
					this.getSortDescriptorFromKey(GenVolumesManager.SORT_PUBLISH_KEY));
		}

		/**
		 * Unchecked casts that let a method reference on Volume act as a Predicate<Volume> and be
		 * combined with and(); notPredicate also negates it.
		 */
		private <T> Predicate<T> predicate(Predicate<? super T> predicate) {
			Objects.requireNonNull(predicate);
			return (Predicate<T>) predicate;
		}

		private <T> Predicate<T> notPredicate(Predicate<? super T> predicate) {
			Objects.requireNonNull(predicate);
			return (Predicate<T>) predicate.negate();
		}

		/**
		 * Purchased and not archived volumes, narrowed by the saved library filters and sorted by
		 * the library key.
		 */
		public List<Volume> getLibraryVolumes() {
			return getFilteredVolumes(
					predicate(Volume::getIsPurchased)
							.and(notPredicate(Volume::getIsArchived)),
					this.getLibraryActiveFilters(),
					this.getSortDescriptorFromKey(this.librarySortKey));
		}

		/**
		 * The same selection without sorting, using the given filters; null means no filtering.
		 */
		public List<Volume> getLibraryVolumesWithFilters(Map<String, Set<String>> filters) {
			return getFilteredVolumes(
					predicate(Volume::getIsPurchased)
							.and(notPredicate(Volume::getIsArchived)),
					filters,
					null);
		}

		/**
		 * Volumes not yet purchased, whatever their archive or wish flags.
		 */
		public List<Volume> getShopVolumes() {
			return getFilteredVolumes(
					notPredicate(Volume::getIsPurchased),
					this.getShopActiveFilters(),
					this.getSortDescriptorFromKey(this.shopSortKey));
		}

		public List<Volume> getShopVolumesWithFilters(Map<String, Set<String>> filters) {
			return getFilteredVolumes(
					notPredicate(Volume::getIsPurchased),
					filters,
					null);
		}

		/**
		 * Purchased and archived volumes; no metadata filters apply.
		 */
		public List<Volume> getArchivedVolumes() {
			return getFilteredVolumes(
					predicate(Volume::getIsPurchased)
							.and(Volume::getIsArchived),
					null,
					this.getSortDescriptorFromKey(this.archivedSortKey));
		}

		/**
		 * Wished-for volumes that are not yet purchased.
		 */
		public List<Volume> getWishlistVolumes() {
			return getFilteredVolumes(
					notPredicate(Volume::getIsPurchased)
							.and(Volume::getIsWish),
					null,
					this.getSortDescriptorFromKey(this.wishlistSortKey));
		}

		/**
		 * A null key makes the string switch throw, so callers pass one of the stored sort keys.
		 * Publish, change and purchase orders run highest or newest first. Name, size, difficulty
		 * and price run ascending, and any other key sorts by volume id descending, with numbers
		 * compared by value.
		 */
		private Comparator<Volume> getSortDescriptorFromKey(String key) {
			switch(key) {
				case GenVolumesManager.SORT_PUBLISH_KEY:
					return Comparator.comparingInt(Volume::getOrder).reversed();
				case GenVolumesManager.SORT_NAME_KEY:
					return Comparator.comparing(Volume::getName,GenVolumesManager.PADDED_STRING_COMPARATOR);
				case GenVolumesManager.SORT_SIZE_KEY:
					return Comparator.comparingDouble(Volume::getSize);
				case GenVolumesManager.SORT_DIFFICULTY_KEY:
					return Comparator.comparingDouble(Volume::getDifficulty);
				case GenVolumesManager.SORT_PRICE_KEY:
					// Sorts by numeric price when sortPriceKey is "priceValue". Otherwise it
					// compares the price text with numbers padded, so "2.99" sorts before "10.99".
					boolean hasPrice = Objects.equals(
							this.sortPriceKey,
							GenVolumesManager.SORT_PRICE_KEY);
					return ((hasPrice) ?
							Comparator.comparingDouble(Volume::getPriceValue) :
							Comparator.comparing(Volume::getPrice,
									GenVolumesManager.PADDED_STRING_COMPARATOR));
				case GenVolumesManager.SORT_CHANGE_KEY:
					return Comparator.comparing(Volume::getLastUpdateDate).reversed();
				case GenVolumesManager.SORT_PURCHASE_KEY:
					return Comparator.comparing(Volume::getPurchaseDate).reversed();
				default:
					return Comparator.comparing(Volume::getVolumeId,GenVolumesManager.PADDED_STRING_COMPARATOR).reversed();
			}
		}

		/**
		 * Narrows the caller's selection by device: on a phone whose settings hide tablet volumes,
		 * tablet-only volumes are dropped before the metadata filters and sort run.
		 */
		private List<Volume> getFilteredVolumes(Predicate<Volume> predicate, Map<String, Set<String>> filters, Comparator<Volume> comparator) {
			List<Volume> volumes;
			synchronized (this.volumeIdsLock) {
				volumes = getVolumesDatabase();
				// Filter out tablet-only volumes on phones unless enabled in settings
				if (GenAppUtils.isDevicePhone()){
					if (!GenSettingsActivity.getShowTabletVolumes())
						predicate = predicate.and(notPredicate(Volume::getTabletOnly));
				}
				volumes = volumes.stream()
						.filter(predicate)
						.collect(Collectors.toList());
			}

			return getFilteredVolumes(volumes, filters, comparator);
		}

		/**
		 * The price filter keeps a volume whose price text is in the selected set. The metadata
		 * filter keeps a volume when at least one of its metadata runs matches every non-empty
		 * category at once. For example, Size {"9x9"} with Difficulty {"2"} keeps a volume with a
		 * 9x9 run of difficulty 2, but not one whose 9x9 and difficulty-2 puzzles lie in different
		 * runs. An empty category imposes no limit.
		 */
		public List<Volume> getFilteredVolumes(List<Volume> inVolumes, Map<String,Set<String>> inFilters, Comparator<Volume> inComparator) {
			
			/* Filter and sort the given volumes */
			Stream<Volume> volumes;
			synchronized (this.volumeIdsLock) {
				volumes = inVolumes.stream()
						.filter(Objects::nonNull);

				if (inFilters != null && inFilters.size() > 0) {
					Set<String> prices = Collections3.emptySetIfNull(inFilters.get(GenVolumesManager.FILTER_PRICE_CATEGORY));
					Set<String> sizes = Collections3.emptySetIfNull(inFilters.get(GenVolumesManager.FILTER_SIZE_CATEGORY));
					Set<String> difficulty = Collections3.emptySetIfNull(inFilters.get(GenVolumesManager.FILTER_DIFFICULTY_CATEGORY));
					Set<String> variants = Collections3.emptySetIfNull(inFilters.get(GenVolumesManager.FILTER_VARIANT_CATEGORY));

					Predicate<Volume> pricePredicate = volume -> prices.contains(volume.getPrice());
					Predicate<Volume> metaDataPredicate = volume ->
							volume.puzzlesMetaData.stream()
									.anyMatch(metaDataItem ->
											!((sizes.size() > 0 && !sizes.contains(metaDataItem.getSize())) ||
													(difficulty.size() > 0 && !difficulty.contains(metaDataItem.getDifficulty())) ||
													(variants.size() > 0 && !variants.contains(metaDataItem.getVariant()))));

					if(prices.size() > 0) {
						volumes = volumes.filter(pricePredicate);
					}

					if(sizes.size() > 0 || difficulty.size() > 0 || variants.size() > 0) {
						volumes = volumes.filter(metaDataPredicate);
					}
				}

				// With a comparator, ties are broken by publish order, highest first, unless the
				// comparator equals the publish comparator; with no comparator, the input order is
				// kept.
				volumes = (inComparator == null) ?
						volumes :
						(inComparator.equals(getSortDescriptorFromKey(GenVolumesManager.SORT_PUBLISH_KEY))) ?
								volumes.sorted(inComparator) :
								volumes.sorted(inComparator.thenComparing(getSortDescriptorFromKey(GenVolumesManager.SORT_PUBLISH_KEY)));

				return volumes.collect(Collectors.toList());
			}
		}

		public int getVolumesCount() {
			synchronized (this.volumeIdsLock) {
				return this.volumeIds.size();
			}
		}

		/**
		 * True during the first 24 hours after the family was created.
		 */
		public Boolean isNew() {
			Date oneDayAgo = new Date(new Date().getTime() - MILLIS_PER_DAY);
			return (this.initDate.compareTo(oneDayAgo) > 0);
		}

		/**
		 * Example: package "a.b-c" gives "a.bc.WeeklyBonus"; hyphens are removed before the suffix
		 * is added.
		 */
		public String getBonusVolumeId() {
			String appId = GenericApplication.getAppContext().getPackageName().replace("-","");
			return String.format("%s.%s", appId, WEEKLY_BONUS_SUFFIX_ID);
		}

		/**
		 * Looks the volume up through the manager's cache on each call instead of returning the
		 * bonusVolume field.
		 */
		public Volume getBonusVolume() {
			String bonusKey = GenVolumesManager.sharedManager.calculateObjectPath(this.getBonusVolumeId(), ObjectType.VOLUME);
			return (Volume)GenVolumesManager.sharedManager.getObjectAtPath(bonusKey);
		}

		/**
		 * Returns the bonus volume untouched, and it never joins the id set. A new id is added to
		 * both collections and library.dat is saved, while a known id changes nothing. If no
		 * current volume is set, this volume becomes current.
		 */
		public Volume addVolume(Volume inVolume) {
			if(inVolume.getVolumeId().equals(this.getBonusVolumeId())) {
				return inVolume;
			}
			synchronized (this.volumeIdsLock) {
				if (!this.volumeIds.contains(inVolume.getVolumeId())) {
					this.volumeIds.add(inVolume.getVolumeId());
					this.volumesDb.add(inVolume);

					GenVolumesManager.sharedManager.addObjectAtPath(this, this.familyPath);
				}
			}

			if(GenVolumesManager.sharedManager.getCurrentVolumeId() == null) {
				GenVolumesManager.sharedManager.setCurrentVolumeId(inVolume.getVolumeId());
			}

			return inVolume;
		}

		/**
		 * Deletes volume.dat and its cache entry even when the id is not in the family, then
		 * removes the id and saves. Thumbnails and puzzle files stay on disk. Returns the volume
		 * as loaded before deletion, or null.
		 */
		public Volume removeVolume(String inVolumeId) {
			String key = GenVolumesManager.sharedManager.calculateObjectPath(inVolumeId, ObjectType.VOLUME);
			Volume volume = (Volume)GenVolumesManager.sharedManager.getObjectAtPath(key);
			GenVolumesManager.sharedManager.removeObjectAtPath(key);
			synchronized (this.volumeIdsLock) {
				if (this.volumeIds.contains(inVolumeId)) {
					this.volumeIds.remove(inVolumeId);
					this.volumesDb.remove(volume);

					GenVolumesManager.sharedManager.addObjectAtPath(this, this.familyPath);
				}
			}

			return volume;
			}

		/**
		 * Returns null for a null id, for ids not in the family, and when the file cannot be
		 * loaded; the bonus id skips the membership check. A loaded volume is added to volumesDb
		 * so later database reads reuse it.
		 */
		public Volume getVolumeWithId(String volumeId) {
			if(volumeId == null) {
				return null;
			}
			if (volumeId.equals(this.getBonusVolumeId())) {
				return getBonusVolume();
			}
			synchronized (this.volumeIdsLock) {
				if (!this.volumeIds.contains(volumeId)) {
					return null;
				}
			}
			String key = GenVolumesManager.sharedManager.calculateObjectPath(volumeId, ObjectType.VOLUME);
			Volume volume = (Volume) GenVolumesManager.sharedManager.getObjectAtPath(key);
			if (volume != null) {
				this.volumesDb.add(volume);
			}

			return volume;
		}

		/**
		 * Behaves exactly like addVolume, so a volume already known by id is not saved here;
		 * Volume setters save their own file.
		 */
		public void updateVolume(Volume volume) {
			this.addVolume(volume);
		}

		/**
		 * Unknown ids are ignored; setArchived saves volume.dat only when the flag changes.
		 */
		public void hideVolume(String volumeId) {
			Volume volume = this.getVolumeWithId(volumeId);
			if (volume != null) volume.setArchived(true);
		}

		public void unhideVolume(String volumeId) {
			Volume volume = this.getVolumeWithId(volumeId);
			if (volume != null) volume.setArchived(false);
		}

		/**
		 * An unknown or unloadable id counts as missing. Otherwise a volume is missing when it has
		 * no puzzle ids but is free or purchased.
		 */
		public Boolean isVolumeMissing(String id) {
			Volume volume = this.getVolumeWithId(id);
			return (volume == null) ? true : volume.getIsMissing();
		}

		Date getInitDate() {
			return this.initDate;
		}

		/**
		 * Counts missing small.png and large.png files across volumes in set order. It stops after
		 * the first volume that brings the count above 1, so the result is at most 3. For example,
		 * a first volume lacking both images returns 2 at once.
		 */
		public Integer setSkipBackupForAllImages() {
			String filePrefix = GenericApplication.getAppContext().getFilesDir().getAbsolutePath() + "/";
			int badFilesCount = 0;
			synchronized (this.volumeIdsLock) {
				for (String id : volumeIds) {
					String volumePath = GenVolumesManager.sharedManager.calculateObjectPath(id, ObjectType.VOLUME);
					// Cutting off "volume.dat" leaves the volume directory, where the thumbnails
					// sit.
					String cleanPath = volumePath.substring(0, volumePath.indexOf("volume.dat"));

					// small
					String smallPath = filePrefix + cleanPath + "small.png";
					if (!new File(smallPath).exists()) {
						badFilesCount++;
					}

					// large
					String largePath = filePrefix + cleanPath + "large.png";
					if (!new File(largePath).exists()) {
						badFilesCount++;
					}

					if (badFilesCount > 1)
						break;
				}
			}
			return badFilesCount;
		}

	}
	
	/**
	 * Holds one volume's catalogue data, flags, dates and ordered puzzle ids, saved as volume.dat
	 * in its own directory beside small.png and large.png. Most setters compare first and write
	 * volume.dat only on a real change. puzzlesData holds per-puzzle size, difficulty, variant,
	 * model and tablet-only strings, from which buildMetaInfo derives filter runs and average size
	 * and difficulty.
	 */
	public class Volume implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Guards puzzleIds and the count and data updates made together with it.
		 */
		private final Object puzzleIdsLock = new Object();
		private String volumeId = null;
		private String name = null;
		private String info = null;
		private String price = null;
		private float priceValue = 0;
		private String puzzlesInfo = null;
		/**
		 * Ordered ids of all the volume's puzzles for every device; getPuzzles narrows them to
		 * this device by puzzlesMask.
		 */
		private volatile List<String> puzzleIds = null;
		private List<MetaDataItem> puzzlesMetaData = null;
		/**
		 * Average puzzle area and difficulty over the puzzles shown on this device, set by
		 * buildMetaInfo; they are Float.MAX_VALUE when there is no data.
		 */
		float size;
		float difficulty;
		/**
		 * progress is the fraction of available puzzles that are fully completed, and completed is
		 * their count; both are set by calculateProgress.
		 */
		private float progress = 0;
		private int completed = 0;
		/**
		 * availablePuzzlesCount counts the puzzles whose mask matches this device;
		 * infoPuzzlesCount is an announced total used before puzzle data exists.
		 */
		private int availablePuzzlesCount = 0;
		private int infoPuzzlesCount = 0;
		private Date date = null;
		private Date lastUpdateDate = null;
		private Date nextUpdateDate = null;
		private Date catalogDate = null;
		private Date previewDate = null;
		private Date archiveDate = null;
		private Date purchaseDate = null;
		/**
		 * Strong references kept in addition to the soft cache entry once an image is loaded.
		 */
		private Bitmap smallThumbnail = null;
		private Bitmap largeThumbnail = null;
		/**
		 * Set from the device type on every construction and load, and never saved.
		 */
		private int puzzlesMask = 0;
		private int order = 0;
		private String volumePath = null;
		private String smallPath = null;
		private String largePath = null;
		private String volumeUrl = null;
		private String infoUrl = null;
		private String largeUrl = null;
		private String smallUrl = null;
		/**
		 * These flags are saved as flag1 to flag5, and all of them are covered by the integrity
		 * hash in writeObject and readObject.
		 */
		private boolean tabletOnly = false;
		private boolean isPending = false;
		private boolean isPurchased = false;
		private boolean isFree = true;
		private boolean isStarted = false;
		private boolean isArchived = false;
		private boolean isWish = false;
		private List<Map<String, String>> puzzlesData;

		private Volume() {
			super();
		}
		/**
		 * Builds a volume with empty text and epoch dates, except previewDate, which is set to
		 * now. Size and difficulty start at Float.MAX_VALUE so the volume sorts last by those
		 * keys. volume.dat is written at once.
		 */
		private Volume(String volumeId) {
			super();
			this.volumeId = volumeId;
			this.name = "";
			this.info = "";

			this.price = "";
			this.priceValue = 0;

			this.puzzleIds = new ArrayList<>();

			this.progress = 0;
			this.completed = 0;
			this.availablePuzzlesCount = 0;
			this.infoPuzzlesCount = 0;

			this.puzzlesInfo = "";

			this.date = GenVolumesManager.DISTANT_PAST;
			this.lastUpdateDate = GenVolumesManager.DISTANT_PAST;
			this.nextUpdateDate = GenVolumesManager.DISTANT_PAST;
			this.catalogDate = GenVolumesManager.DISTANT_PAST;
			this.previewDate = new Date();
			this.archiveDate = GenVolumesManager.DISTANT_PAST;
			this.purchaseDate = GenVolumesManager.DISTANT_PAST;

			// Default puzzle mask by device type
			this.puzzlesMask = GenAppUtils.isDeviceTablet() ?
					GenVolumesManager.TABLET_MASK : GenVolumesManager.PHONE_MASK;

			this.order = 0;

			this.volumePath = GenVolumesManager.sharedManager.calculateObjectPath(volumeId,ObjectType.VOLUME);
			this.smallPath = GenVolumesManager.sharedManager.calculateObjectPath(volumeId,ObjectType.SMALL);
			this.largePath = GenVolumesManager.sharedManager.calculateObjectPath(volumeId,ObjectType.LARGE);
			this.volumeUrl = null;
			this.infoUrl = null;
			this.largeUrl = null;
			this.smallUrl = null;

			this.tabletOnly = false;
			this.isPending = false;
			this.isPurchased = false;
			this.isFree = true;
			this.isStarted = false;
			this.isArchived = false;
			this.isWish = false;

			this.puzzlesData = Collections.emptyList();
			this.puzzlesMetaData = Collections.emptyList();

			this.size = Float.MAX_VALUE;
			this.difficulty = Float.MAX_VALUE;

			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		/**
		 * Restores fields from the saved map, then checks an MD5 of the device id, the volume id,
		 * the four flags, the pending flag when "flag5" exists, and the puzzle ids against the
		 * stored "state". A mismatch, or a missing or mistyped field, throws
		 * InvalidObjectException, so the volume fails to load and getObjectAtPath returns null.
		 */
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
			HashMap<String,Object> map = (HashMap<String,Object>)inputStream.readObject();
			this.name = (String)map.get("name");
			this.info = (String)map.get("info");

			this.volumeId = (String)map.get("volumeId");

			this.puzzleIds = (List<String>)map.get("puzzles");
			if(this.puzzleIds == null)
				this.puzzleIds = Collections.emptyList();

			this.price = (String)map.get("price");
			// A file without "priceValue" loads as -1, which Family uses to switch price sorting
			// to the text form.
			this.priceValue = (map.get("priceValue") != null) ? ( (Float)map.get("priceValue") ).floatValue() : -1.0f;

			// Default volume puzzle mask as phone or tablet puzzles
			this.puzzlesMask = GenAppUtils.isDeviceTablet() ?
					GenVolumesManager.TABLET_MASK : GenVolumesManager.PHONE_MASK;

			this.puzzlesInfo = Strings.nullToEmpty((String) map.get("puzzlesInfo"));

			this.date = (Date)map.get("date");
			if(this.date == null)
				this.date = GenVolumesManager.DISTANT_PAST;
			this.previewDate = (Date)map.get("previewDate");
			if(this.previewDate == null)
				this.previewDate = GenVolumesManager.DISTANT_PAST;
			this.lastUpdateDate = (Date)map.get("lastUpdateDate");
			if(this.lastUpdateDate == null)
				this.lastUpdateDate = GenVolumesManager.DISTANT_PAST;
			this.nextUpdateDate = (Date)map.get("nextUpdateDate");
			if(this.nextUpdateDate == null)
				this.nextUpdateDate = GenVolumesManager.DISTANT_PAST;
			this.catalogDate = (Date)map.get("catalogDate");
			if(this.catalogDate == null)
				this.catalogDate = GenVolumesManager.DISTANT_PAST;
			this.archiveDate = (Date)map.get("archiveDate");
			if(this.archiveDate == null)
				this.archiveDate = GenVolumesManager.DISTANT_PAST;
			this.purchaseDate = (Date)map.get("purchaseDate");
			if(this.purchaseDate == null)
				this.purchaseDate = GenVolumesManager.DISTANT_PAST;

			this.volumePath = GenVolumesManager.sharedManager.calculateObjectPath(this.volumeId,ObjectType.VOLUME);
			this.smallPath = GenVolumesManager.sharedManager.calculateObjectPath(this.volumeId,ObjectType.SMALL);
			this.largePath = GenVolumesManager.sharedManager.calculateObjectPath(this.volumeId,ObjectType.LARGE);
			this.volumeUrl = (String)map.get("volumeUrl");
			this.infoUrl = (String)map.get("infoUrl");
			this.smallUrl = (String)map.get("smallUrl");
			this.largeUrl = (String)map.get("largeUrl");

			// Must run before getPuzzles below, which synchronizes on puzzleIdsLock.
			GenVolumesManager.readResolveLockObject(this, "puzzleIdsLock");

			// A missing "index" key gives publish order 0.
			this.order = map.containsKey("index") ? ((Integer)map.get("index")).intValue() : 0;
			boolean validState = true;
			try {
				this.progress = ((Float)map.get("progress")).floatValue();
				this.completed = ((Integer)map.get("completed")).intValue();
				this.availablePuzzlesCount = ((Integer)map.get("availablePuzzlesCount")).intValue();
				this.infoPuzzlesCount = ((Integer)map.get("infoPuzzlesCount")).intValue();

				this.tabletOnly = ((Boolean)map.get("flag1")).booleanValue();
				this.isPurchased = ((Boolean)map.get("flag2")).booleanValue();
				this.isFree = ((Boolean)map.get("flag3")).booleanValue();
				this.isStarted = ((Boolean)map.get("flag4")).booleanValue();
				this.isPending = map.containsKey("flag5") ? ((Boolean)map.get("flag5")).booleanValue() : false;

				String state = (String)map.get("state");
				StringBuilder stateString = new StringBuilder();
				stateString.append(GenAppSecurity.getDeviceId());
				// The order of the appended values must match writeObject exactly, or every saved
				// volume fails the check.
				stateString.append(this.volumeId).append(this.tabletOnly).append(this.isPurchased).append(this.isFree).append(this.isStarted);
				// Files lacking "flag5" are checked without the pending flag, so it is appended
				// only when the key exists.
				if(map.containsKey("flag5")) {
					stateString.append(this.isPending);
				}
				for(String s : this.puzzleIds) {
					stateString.append(s);
				}
				validState = state.equals(GenAppSecurity.MD5(stateString.toString()));
			} catch(Exception e) {
				validState = false;
			}
			if(!validState) {
				Log.e("Volume %s loaded from disk has invalid state. Volume not created.",this.volumeId);
				throw new InvalidObjectException(String.format("Volume %s data integrity failed to verify",this.volumeId));
			}

			// Missing "isHidden" or "isWish" keys load as false.
			this.isArchived = (map.get("isHidden") != null) ? ( (Boolean)map.get("isHidden") ).booleanValue() : false;
			this.isWish = (map.get("isWish") != null) ? ( (Boolean)map.get("isWish") ).booleanValue() : false;
			this.puzzlesData = Collections3.emptyListIfNull((List<Map<String, String>>) map.get("puzzlesData"));

			// When puzzle data was not saved but ids exist, the data is rebuilt from the puzzle
			// files. getPuzzles returns only puzzles available on this device, so tablet-only
			// entries are absent on a phone.
			if(this.puzzlesData.isEmpty() && !this.puzzleIds.isEmpty()) {
				puzzlesData = new ArrayList<>();
				for(Puzzle puzzle : getPuzzles()) {
					Map<String, String> puzzleData = new HashMap<>();

					puzzleData.put(GenVolumesManager.PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					puzzleData.put(GenVolumesManager.PUZ_DATA_SIZE, puzzle.getSize());
					puzzleData.put(GenVolumesManager.PUZ_DATA_VARIANT, puzzle.getVariant());
					puzzleData.put(GenVolumesManager.PUZ_DATA_MODEL, puzzle.getModel());
					puzzleData.put(GenVolumesManager.PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & GenVolumesManager.PHONE_MASK) == 0));

					puzzlesData.add(puzzleData);
				}
			}

			// Rebuild puzzle meta data used by filters
			buildMetaInfo();

			// If any puzzle file is absent, the id list is replaced by an empty list, which makes
			// a free or purchased volume report itself missing.
			for(int index = 0; index < puzzleIds.size(); index += 1) {
				String puzzlePath = GenVolumesManager.sharedManager.calculateObjectPath(puzzleIds.get(index),ObjectType.PUZZLE);
				if(!GenVolumesManager.sharedManager.hasObjectAtPath(puzzlePath)) {
					this.puzzleIds = new ArrayList<String>();
				}
			}
		}

		/**
		 * Builds the same map keys that readObject reads, and hashes the same values in the same
		 * order, always including the pending flag. If hashing fails, the map is saved without
		 * "state", and the next load rejects the volume.
		 */
		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			HashMap<String, Object> map = new HashMap<>();

			synchronized (this.puzzleIdsLock) {
				map.put("name", this.name);
				map.put("info", this.info);
				map.put("price", this.price);
				map.put("priceValue", this.priceValue);
				map.put("volumeId", this.volumeId);
				map.put("puzzles", this.puzzleIds);
				map.put("progress", this.progress);
				map.put("completed", this.completed);
				map.put("availablePuzzlesCount", this.availablePuzzlesCount);
				map.put("infoPuzzlesCount", this.infoPuzzlesCount);

				// An empty puzzlesInfo and empty puzzlesData are left out; readObject turns their
				// absence back into empty values.
				if(this.puzzlesInfo.length() > 0)
					map.put("puzzlesInfo", this.puzzlesInfo);

				map.put("date", this.date);
				map.put("previewDate", previewDate);
				map.put("lastUpdateDate", this.lastUpdateDate);
				map.put("nextUpdateDate", this.nextUpdateDate);
				map.put("index", this.order);
				map.put("catalogDate", this.catalogDate);
				map.put("archiveDate", this.archiveDate);
				map.put("purchaseDate", this.purchaseDate);

				// Resource URL addresses
				map.put("volumeUrl", this.volumeUrl);
				map.put("infoUrl", this.infoUrl);
				map.put("smallUrl", this.smallUrl);
				map.put("largeUrl", this.largeUrl);

				if(this.puzzlesData.size() > 0)
					map.put("puzzlesData", this.puzzlesData);

				map.put("isHidden", this.isArchived);
				map.put("isWish", this.isWish);

				map.put("flag1", this.tabletOnly);
				map.put("flag2", this.isPurchased);
				map.put("flag3", this.isFree);
				map.put("flag4", this.isStarted);
				map.put("flag5", this.isPending);

				// Generate state key for object integrity check
				try {
					StringBuilder stateString = new StringBuilder();
					stateString.append(GenAppSecurity.getDeviceId());
					stateString.append(this.volumeId).append(this.tabletOnly).append(this.isPurchased).append(this.isFree).append(this.isStarted).append(this.isPending);
					for (String s : this.puzzleIds) {
						stateString.append(s);
					}

					String state = GenAppSecurity.MD5(stateString.toString());
					map.put("state", state);
				} catch (Exception e) {
					Log.e("Volume %s failed to save to disk", this.volumeId);
					ACRA.getErrorReporter().putCustomData("Custom Action", "Archive volume state");
					ACRA.getErrorReporter().putCustomData("Volume Id", this.volumeId);
					ACRA.getErrorReporter().handleException(e, false);
				}
			}

			outputStream.writeObject(map);
		}

		public String getName() {return this.name;}
		/**
		 * Saves only when the name changes; the equals call needs a non-null current name.
		 */
		public void setName(String inName) {
			if(!this.name.equals(inName)) {
				this.name = inName;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public String getInfo() {return this.info;}
		public void setInfo(String inInfo) {
			if(!this.info.equals(inInfo)) {
				this.info = inInfo;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * With no puzzle data, returns the stored text. Otherwise builds one numbered line per
		 * puzzle, such as "1.  9x9 <difficulty label> \n", using the difficulty code as an index
		 * into the difficulties array. A tablet marker is added only for tablet-only puzzles in a
		 * volume that is not itself tablet-only. Afterwards the stored text is cleared in memory
		 * without saving.
		 */
		public String getPuzzlesInfo() {
			if (puzzlesData.isEmpty()) {
				return puzzlesInfo;
			}

			StringBuilder infoBuilder = new StringBuilder();
			int puzzleCount = 1;
			Context appContext = GenericApplication.getAppContext();
			for (Map<String, String> difficulty : puzzlesData) {
				String difficultyString = Strings.nullToEmpty(difficulty.get(GenVolumesManager.PUZ_DATA_DIFFICULTY));
				int difficultyCode = (difficultyString.length() > 0) ? Integer.parseInt(difficultyString) : 0;
				boolean tabletOnly = Boolean.parseBoolean(difficulty.get(GenVolumesManager.PUZ_DATA_TABLET_ONLY)) && !this.tabletOnly;

				String difficultyInfo = PuzzleDifficulty.getString(difficultyCode);
				String size = difficulty.get(GenVolumesManager.PUZ_DATA_SIZE);
				// When isMultiSudoku or isDotAPix is true, the size goes through a string
				// resource; for isDotAPix the difficulty label is also replaced by a single-line
				// or multi-line label.
				if (GenericApplication.isMultiSudoku()) {
					size = appContext.getString(R.string.SudPuzzleInfoSizeShortFmt, difficulty.get(GenVolumesManager.PUZ_DATA_SIZE));
				} else if (GenericApplication.isDotAPix()) {
					size = appContext.getString(R.string.DapPuzzleInfoSizeFmtShort, difficulty.get(GenVolumesManager.PUZ_DATA_SIZE));

					int res;
					if ("3".equals(difficulty.get(GenVolumesManager.PUZ_DATA_VARIANT))) {
						res = R.string.DapPuzzleMultiLine;
					} else {
						// Multi-line if any model part is "3"
						res = R.string.DapPuzzleSingleLine;
						for (String s : Strings.nullToEmpty(difficulty.get(GenVolumesManager.PUZ_DATA_MODEL)).split("\\.")) {
							if ("3".equals(s)) {
								res = R.string.DapPuzzleMultiLine;
								break;
							}
						}
					}
					difficultyInfo = appContext.getString(res);
				}
				String tabletInfo = tabletOnly ? GenericApplication.getAppContext().getString(R.string.GenVolumeInfoPuzzleEntryTabletBonus) : "";
				String info = String.format(Locale.ROOT, "%d.  %s %s %s\n", puzzleCount++, (size != null) ? size : "", difficultyInfo, tabletInfo);

				infoBuilder.append(info);
			}

			this.puzzlesInfo = "";

			return infoBuilder.toString();
		}

		public void setPuzzlesInfo(String inList) {
			if(!this.puzzlesInfo.equals(inList)) {
				this.puzzlesInfo = inList;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public List<MetaDataItem> getPuzzlesMetaData() {
			return puzzlesMetaData;
		}

		public float getSize() {
			return this.size;
		}

		public float getDifficulty() {
			return this.difficulty;
		}

		public String getPrice() {return this.price;}
		/**
		 * The price must be non-null: an empty price marks the volume free, and any other text
		 * marks it paid.
		 */
		public void setPrice(String price) {
			if(!this.price.equals(price)) {
				this.price = price;
				this.isFree = price.isEmpty();
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}
		public float getPriceValue() {return this.priceValue;}
		public void setPriceValue(float price) {
			if(this.priceValue != price) {
				this.priceValue = price;
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * True if the image is cached; otherwise decodes only the bounds of small.png.
		 * BitmapFactory leaves outWidth at -1 when decoding fails, so an unreadable file counts as
		 * absent.
		 */
		public boolean hasSmallThumbnail() {
			// Check if image in memory
			if(GenVolumesManager.sharedManager.getCachedObject(this.smallPath) != null) {
				return true;
			}

			// Check if image on disk
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			final byte[] imageData = GenVolumesManager.sharedManager.getDataAtPath(this.smallPath);
			if (imageData == null) {
				return false;
			}
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			return (options.outWidth >= 0);
		}
		/**
		 * Keeps the first loaded bitmap in the field, so it stays in memory even after the soft
		 * cache entry is cleared.
		 */
		public Bitmap getSmallThumbnail() {
			if(this.smallThumbnail == null) {
				this.smallThumbnail = (Bitmap)GenVolumesManager.sharedManager.getObjectAtPath(this.smallPath);
			}
			
			return this.smallThumbnail;
		}
		/**
		 * A null image deletes small.png.
		 */
		public void setSmallThumbnail(Bitmap image) {
			if (image != null) {
				GenVolumesManager.sharedManager.addObjectAtPath(image, this.smallPath);
			} else {
				GenVolumesManager.sharedManager.removeObjectAtPath(this.smallPath);
			}
			this.smallThumbnail = image;
		}
		/**
		 * Writes the bytes as they are and clears the field, so the next getSmallThumbnail decodes
		 * the new file.
		 */
		public void setSmallThumbnail(byte[] image) {
			if (image != null) {
				GenVolumesManager.sharedManager.addDataAtPath(image, this.smallPath);
			} else {
				GenVolumesManager.sharedManager.removeObjectAtPath(this.smallPath);
			}
			this.smallThumbnail = null;
		}

		/**
		 * Runs the same memory-then-disk check as hasSmallThumbnail, for large.png.
		 */
		public boolean hasLargeThumbnail() {
			// Check if image in memory
			if(GenVolumesManager.sharedManager.getCachedObject(this.largePath) != null) {
				return true;
			}

			// Check if image on disk
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			final byte[] imageData = GenVolumesManager.sharedManager.getDataAtPath(this.largePath);
			if (imageData == null) {
				return false;
			}
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			return (options.outWidth >= 0);
		}
		public Bitmap getLargeThumbnail() {
			if(this.largeThumbnail == null) {
				this.largeThumbnail = (Bitmap)GenVolumesManager.sharedManager.getObjectAtPath(this.largePath);
			}
			
			return this.largeThumbnail;
		}
		public void setLargeThumbnail(Bitmap image) {
			if (image != null) {
				GenVolumesManager.sharedManager.addObjectAtPath(image, this.largePath);
			} else {
				GenVolumesManager.sharedManager.removeObjectAtPath(this.largePath);
			}
			this.largeThumbnail = image;
		}
		/**
		 * As with the small image, clearing the field makes the next getLargeThumbnail decode the
		 * new file.
		 */
		public void setLargeThumbnail(byte[] image) {
			if (image != null) {
				GenVolumesManager.sharedManager.addDataAtPath(image, this.largePath);
			} else {
				GenVolumesManager.sharedManager.removeObjectAtPath(this.largePath);
			}
			this.largeThumbnail = null;
		}

		public boolean getTabletOnly() {return this.tabletOnly;}
		public void setTabletOnly(boolean inTabletOnly) {
			if(this.tabletOnly != inTabletOnly) {
				this.tabletOnly = inTabletOnly;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
			}
			
		public boolean getIsPending() {return this.isPending;}
		public void setIsPending(boolean inIsPending) {
			if(this.isPending != inIsPending) {
				this.isPending = inIsPending;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}
		
		public boolean getIsPurchased() {return this.isPurchased;}
		public void setIsPurchased(boolean inIsPurchased) {
			if(this.isPurchased != inIsPurchased) {
				this.isPurchased = inIsPurchased;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		/**
		 * With puzzle data and no positive stored count, tablets count every entry, while phones
		 * count only entries not flagged tablet-only. For example, 5 entries with 2 tablet-only
		 * give 5 on a tablet and 3 on a phone. Otherwise the stored count is returned.
		 */
		public int getInfoPuzzlesCount() {
			if(!puzzlesData.isEmpty() && infoPuzzlesCount<=0) {

				// On tablet: return all puzzles
				if (GenAppUtils.isDeviceTablet()) {
					return puzzlesData.size();
				}

				int count = 0;
				for (Map<String, String> puzzle : puzzlesData)
					if (!Boolean.parseBoolean(puzzle.get(GenVolumesManager.PUZ_DATA_TABLET_ONLY)))
						count++;
				return count;
			}else
				return this.infoPuzzlesCount;
		}

		public void setInfoPuzzlesCount(int inCount) {
			if(this.infoPuzzlesCount != inCount) {
				this.infoPuzzlesCount = inCount;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		public Date getDate() {return this.date;}
		/**
		 * Passing the date already held does nothing; any other value, null included, is stored
		 * and saved.
		 */
		public void setDate(Date inDate) {
			if(this.date != null && this.date.equals(inDate))
				return;
			this.date = inDate;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		public Date getLastUpdateDate() {return this.lastUpdateDate;}
		public void setLastUpdateDate(Date inDate) {
			if(this.lastUpdateDate != null && this.lastUpdateDate.equals(inDate))
				return;
			this.lastUpdateDate = inDate;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		public Date getNextUpdateDate() {return this.nextUpdateDate;}
		/**
		 * Also stamps lastUpdateDate with the current time, which moves the volume up in the
		 * library's change sort.
		 */
		public void setNextUpdateDate(Date inDate) {
			if(this.nextUpdateDate != null && this.nextUpdateDate.equals(inDate))
				return;
			this.nextUpdateDate = inDate;
			this.lastUpdateDate = new Date();
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}

		public Date getCatalogDate() {return this.catalogDate;}
		public void setCatalogDate(Date inDate) {
			if(this.catalogDate != null && this.catalogDate.equals(inDate))
				return;
			this.catalogDate = inDate;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}
		
		public Date getArchiveDate() {return this.archiveDate;}

		public Date getPurchaseDate() {return this.purchaseDate;}
		/**
		 * inDate must be non-null, since lastUpdateDate.before would throw. lastUpdateDate only
		 * moves forward, and volume.dat may be written twice.
		 */
		public void setPurchaseDate(Date inDate) {
			if(this.purchaseDate == null || !this.purchaseDate.equals(inDate)) {
				this.purchaseDate = inDate;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
			if(this.lastUpdateDate.before(inDate)) {
				this.lastUpdateDate = inDate;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		public String getVolumeUrl() {return this.volumeUrl;}
		/**
		 * The URL setters save on any change, including a change to null.
		 */
		public void setVolumeUrl(String inUrl) {
			if(this.volumeUrl != null && this.volumeUrl.equals(inUrl))
				return;
			this.volumeUrl = inUrl;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		public String getInfoUrl() {return this.infoUrl;}
		public void setInfoUrl(String inUrl) {
			if(this.infoUrl != null && this.infoUrl.equals(inUrl))
				return;
			this.infoUrl = inUrl;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		public String getSmallUrl() {return this.smallUrl;}
		public void setSmallUrl(String inUrl) {
			if(this.smallUrl != null && this.smallUrl.equals(inUrl))
				return;
			this.smallUrl = inUrl;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		public String getLargeUrl() {return this.largeUrl;}
		public void setLargeUrl(String inUrl) {
			if(this.largeUrl != null && this.largeUrl.equals(inUrl))
				return;
			this.largeUrl = inUrl;
			GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
		}

		/**
		 * Package-private flags used by the Family list predicates; the archived flag is saved as
		 * "isHidden".
		 */
		boolean getIsArchived() {return this.isArchived;}
		void setArchived(boolean inIsFlag) {
			if(this.isArchived != inIsFlag) {
				this.isArchived = inIsFlag;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		boolean getIsWish() {
			return this.isWish;
		}
		void setWish(boolean inIsFlag) {
			if(this.isWish != inIsFlag) {
				this.isWish = inIsFlag;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		public List<Map<String, String>> getPuzzlesData() {
			return this.puzzlesData;
		}
		/**
		 * Stores a deep copy of the maps, then rebuilds the metadata before saving, so filters see
		 * the new data.
		 */
		public void setPuzzlesData(List<Map<String, String>> inData) {
			if(!this.puzzlesData.equals(inData)) {
				this.puzzlesData = new ArrayList<>(inData.size());
				for (Map<String, String> map : inData) {
					this.puzzlesData.add(new HashMap<>(map));
				}

				// Rebuild puzzle meta data used by filters
				buildMetaInfo();

				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		public String getVolumeId() {return this.volumeId;}
		public int getCompleted() {return this.completed;}
		public float getProgress() {return this.progress;}
		public int getOrder() {return this.order;}
		public void setOrder(int inOrder) {
			if(this.order != inOrder) {
				this.order = inOrder;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		public boolean getIsFree() {return this.isFree;}
		public int getPuzzlesMask() {return this.puzzlesMask;}
		public boolean getIsStarted() {return this.isStarted;}
		public Date getPreviewDate() {return this.previewDate;}

		/**
		 * Prefers the device's available count when puzzle ids exist and that count is non-zero;
		 * otherwise returns the announced count.
		 */
		public int getPuzzlesCount() {
			synchronized (this.puzzleIdsLock) {
				return (this.puzzleIds.size() != 0 && getAvailablePuzzlesCount() != 0) ?
						getAvailablePuzzlesCount() : getInfoPuzzlesCount();
			}
		}
		/**
		 * Returns an immutable copy taken under the lock.
		 */
		public List<String> getPuzzleIds() {
			synchronized (this.puzzleIdsLock) {
				return ImmutableList.copyOf(this.puzzleIds);
			}
		}
		/**
		 * A zero count with known ids triggers getPuzzles, which recounts and saves; a volume with
		 * no available puzzles therefore recounts on every call.
		 */
		public int getAvailablePuzzlesCount() {
			// Use cached count if > 0
			if(this.availablePuzzlesCount == 0 && this.puzzleIds.size() > 0) {
				this.getPuzzles();
			}

			return this.availablePuzzlesCount;
		}

		/**
		 * A free or purchased volume without puzzle ids counts as missing.
		 */
		boolean getIsMissing() {
			synchronized (this.puzzleIdsLock) {
				return (
						this.puzzleIds.size() == 0 &&
								(this.isFree || this.isPurchased)
				);
			}
		}

		/**
		 * Example: a volume whose previewDate is earlier than, or within one day after, the
		 * family's creation follows Family.isNew. A later one counts as new for 7 days after its
		 * previewDate.
		 */
		boolean getIsNew() {
			// Purchased, pending or missing volumes are never new
			if(this.isPurchased || this.isPending || this.getIsMissing()) {
				return false;
			}

			// Compare current time to family install time
			final long intervalFromInstall = previewDate.getTime() - GenVolumesManager.getSharedManager().getFamily().getInitDate().getTime();
			if (intervalFromInstall < GenVolumesManager.MILLIS_PER_DAY) {
				return GenVolumesManager.getSharedManager().getFamily().isNew();
			}

			// Compare current time to volume published
			final long intervalFromPublish = new Date().getTime() - previewDate.getTime();
			if (intervalFromPublish < GenVolumesManager.MILLIS_PER_WEEK) {
				return true;
			}

			return false;
		}

		/**
		 * Groups consecutive puzzles with the same difficulty, size and variant into MetaDataItem
		 * runs, and averages area and difficulty over the counted puzzles; tablet-only puzzles are
		 * skipped on phones. Example: sizes "10x10", "10x10" and "15x15" with equal difficulty
		 * give runs of 2 and 1 and an average area of (100+100+225)/3 ≈ 141.7. A non-numeric size
		 * or difficulty makes parseInt throw.
		 */
		private void buildMetaInfo() {
			puzzlesMetaData = new ArrayList<>();
			size = 0f;
			difficulty = 0f;

			int puzCount = 0;
			MetaDataItem dataItem = null;
			for (Map<String, String> puzzleData : puzzlesData) {
				if (Boolean.parseBoolean(puzzleData.get(PUZ_DATA_TABLET_ONLY)) && !GenAppUtils.isDeviceTablet()) {
					continue;
				}
				String difficultyVal = Strings.nullToEmpty(puzzleData.get(GenVolumesManager.PUZ_DATA_DIFFICULTY));
				String sizeVal = Strings.nullToEmpty(puzzleData.get(GenVolumesManager.PUZ_DATA_SIZE));
				String variantVal = Strings.nullToEmpty(puzzleData.get(GenVolumesManager.PUZ_DATA_VARIANT));

				// Multi-Sudoku: take size from the first model part
				if (GenericApplication.isMultiSudoku()) {
					sizeVal = Strings.nullToEmpty(puzzleData.get(GenVolumesManager.PUZ_DATA_MODEL)).split("\\.")[0];
				}

				// Equal values that are not adjacent start a new run, so the same combination can
				// appear in more than one item.
				if (dataItem == null ||
						!Objects.equals(difficultyVal, dataItem.difficulty) ||
						!Objects.equals(sizeVal, dataItem.size) ||
						!Objects.equals(variantVal, dataItem.variant)) {

					if (dataItem != null && dataItem.count > 0) {
						puzzlesMetaData.add(dataItem);
					}

					dataItem = new MetaDataItem();
					dataItem.difficulty = difficultyVal;
					dataItem.size = sizeVal;
					dataItem.variant = variantVal;
					dataItem.count = 1;
				} else {
					dataItem.count += 1;
				}

				if(GenericApplication.isMultiSudoku()) {
					// Multisudoku: Convert title size to total area
					size += 81 * Integer.parseInt(sizeVal);
				} else if (GenericApplication.isDotAPix()) {
					// Dot-a-Pix: Convert title size to total area
					size += Integer.parseInt(sizeVal);
				} else {
					// Convert title size to total area
					String[] sizes = sizeVal.split("x");
					// The size must be "WxH" text; a size without "x" makes sizes[1] throw.
					size += Integer.parseInt(sizes[0]) * Integer.parseInt(sizes[1]);
				}

				// An empty difficulty adds nothing but still counts toward puzCount, which lowers
				// the average.
				if (difficultyVal.length() > 0) {
					difficulty += Integer.parseInt(difficultyVal);
				}

				++puzCount;
			}

			if (difficulty < 0) {
				// Clamp negative total difficulty
				difficulty = 0;
			}

			if (dataItem != null && dataItem.count > 0) {
				puzzlesMetaData.add(dataItem);
			}

			// With no counted puzzles, both averages become Float.MAX_VALUE, so such volumes sort
			// last by ascending size and difficulty.
			if (puzCount > 0) {
				size /= puzCount;
				difficulty /= puzCount;
			} else {
				size = Float.MAX_VALUE;
				difficulty = Float.MAX_VALUE;
			}
		}

		/**
		 * Example: 12 available puzzles, 3 of them with rounded progress 100, give progress 0.25
		 * and completed 3; a puzzle at 0.996 rounds to 100 and counts as complete. isStarted
		 * becomes true if any puzzle is solved or has a save. Saves only when one of these values
		 * changes.
		 */
		public void calculateProgress() {
			float progress = 0;
			int completed = 0;

			// Iterate on puzzles to get average progress, tracking latest save date
			boolean hasSave = false;
			Date latest = GenVolumesManager.DISTANT_PAST;
			List<Puzzle> volumePuzzles = this.getPuzzles();
			for(Puzzle puzzle : volumePuzzles) {
				int puzzleProgress = Math.round(puzzle.getProgress() * 100);

				if(puzzleProgress == 100) {
					completed += 1;
				}
				if(puzzle.getIsSolved() || puzzle.getIsSaved()) {
					hasSave = true;
				}
				if (puzzle.getLastSaveDate() != null) {
					if (latest.before(puzzle.getLastSaveDate())) {
						latest = puzzle.getLastSaveDate();
					}
				}
			}
			progress = volumePuzzles.isEmpty() ? 0 : (float)completed / volumePuzzles.size();

			// Update progress and if completed changed
			if(this.progress != progress || this.completed != completed || this.isStarted!=hasSave) {
				this.progress = progress;
				this.completed = completed;
				this.isStarted = hasSave;

				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}

			// Move last update date forward to the latest puzzle save
			if(this.lastUpdateDate.before(latest)) {
				this.lastUpdateDate = latest;
				GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
			}
		}

		/**
		 * Replaces the id list in place and counts the puzzles that match this device's mask.
		 * Puzzles dropped from the list have their files and directories deleted. Puzzle data is
		 * then rebuilt from all given puzzles, tablet-only ones included, and saved if it changed.
		 */
		public void setPuzzles(List<Puzzle> inPuzzles) {
			synchronized (this.puzzleIdsLock) {
				List<String> knownPuzzleIds = ImmutableList.copyOf(this.puzzleIds);

				// Capture puzzle ids and update puzzle count
				this.puzzleIds.clear();
				this.availablePuzzlesCount = 0;
				for (Puzzle puzzle : inPuzzles) {
					this.puzzleIds.add(puzzle.getPuzzleId());
					if ((puzzle.getMask() & this.puzzlesMask) != 0) {
						this.availablePuzzlesCount += 1;
					}
				}

				// Remove puzzles that are no longer part of the volume
				if (!this.puzzleIds.equals(knownPuzzleIds)) {
					for (String knownPuzzleId : knownPuzzleIds) {
						if (!this.puzzleIds.contains(knownPuzzleId)) {
							String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(knownPuzzleId, ObjectType.PUZZLE);
							Puzzle removePuzzle = (Puzzle)GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
							if(removePuzzle != null) {
								// Mark puzzle for cleanup to reduce file storage in app
								removePuzzle.delete();
							}
						}
					}

					GenVolumesManager.sharedManager.addObjectAtPath(this,this.volumePath);
				}

				// Parse puzzle difficulties for more volume meta info
				List<Map<String, String>> difficulties = new ArrayList<>();
				for (Puzzle puzzle : inPuzzles) {
					Map<String, String> puzzleData = new HashMap<>();

					puzzleData.put(GenVolumesManager.PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					puzzleData.put(GenVolumesManager.PUZ_DATA_SIZE, puzzle.getSize());
					puzzleData.put(GenVolumesManager.PUZ_DATA_VARIANT, puzzle.getVariant());
					puzzleData.put(GenVolumesManager.PUZ_DATA_MODEL, puzzle.getModel());
					puzzleData.put(GenVolumesManager.PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & GenVolumesManager.PHONE_MASK) == 0));
					difficulties.add(puzzleData);
				}
				if (!difficulties.equals(this.puzzlesData)) {
					this.puzzlesData = difficulties;
					GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
				}
			}
		}

		/**
		 * values and masks are parallel lists of the same length. Known puzzles that are no longer
		 * listed are deleted only if the volume had ids before. Puzzle data is rebuilt from the
		 * puzzles now loadable and available on this device, and then the volume is saved
		 * unconditionally.
		 */
		public void setVolumeWithPuzzlesId(List<String> values, List<Integer> masks) {
			synchronized (this.puzzleIdsLock) {
				int puzzleCount = this.puzzleIds.size();
				List<String> knownPuzzleIds = ImmutableList.copyOf(this.puzzleIds);

				// Capture puzzle ids and update puzzle count
				this.puzzleIds.clear();
				this.availablePuzzlesCount = 0;
				for (int idIndex = 0; idIndex < values.size(); idIndex += 1) {
					this.puzzleIds.add(values.get(idIndex));
					if ((masks.get(idIndex) & this.puzzlesMask) != 0) {
						this.availablePuzzlesCount += 1;
					}
				}

				// Resync volume and puzzles metadata with new puzzle ids
				// Puzzle ids have changed and volume has existing puzzle ids
				if (puzzleCount > 0) {
					for (String knownPuzzleId : knownPuzzleIds) {
						if (!this.puzzleIds.contains(knownPuzzleId)) {

							String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(knownPuzzleId, ObjectType.PUZZLE);
							Puzzle removePuzzle = (Puzzle) GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
							Log.d("PARSER short remove puzzle %s", puzzleKey);
							if (removePuzzle != null) {
								// Mark puzzle for cleanup to reduce file storage in app
								removePuzzle.delete();
							}
						}
					}
				}

				// Parse puzzle difficulties for more volume meta info
				List<Map<String, String>> difficulties = new ArrayList<>();
				List<Puzzle> puzzles = getPuzzles();
				for (Puzzle puzzle : puzzles) {
					Map<String, String> puzzleData = new HashMap<>();

					puzzleData.put(GenVolumesManager.PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					puzzleData.put(GenVolumesManager.PUZ_DATA_SIZE, puzzle.getSize());
					puzzleData.put(GenVolumesManager.PUZ_DATA_VARIANT, puzzle.getVariant());
					puzzleData.put(GenVolumesManager.PUZ_DATA_MODEL, puzzle.getModel());
					puzzleData.put(GenVolumesManager.PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & GenVolumesManager.PHONE_MASK) == 0));
					difficulties.add(puzzleData);
				}
				setPuzzlesData(difficulties);

				// Ensure volume updated from all preceeding actions even
				// if new difficulty data and puzzle ids are equal
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Loads each puzzle through the manager and keeps those whose file loads and whose mask
		 * matches this device. Corrects and saves the available count when it differs, and returns
		 * an immutable list.
		 */
		public List<Puzzle> getPuzzles() {
			synchronized (this.puzzleIdsLock) {
				List<Puzzle> puzzles = new ArrayList<>(this.puzzleIds.size());

				for (String puzzleId : this.puzzleIds) {
					String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
					Puzzle puzzle = (Puzzle) GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
					if (puzzle != null && (puzzle.getMask() & this.puzzlesMask) != 0) {
						puzzles.add(puzzle);
					}
				}

				// Update available puzzle count if different to instance state
				if (puzzles.size() != this.availablePuzzlesCount) {
					this.availablePuzzlesCount = puzzles.size();
					GenVolumesManager.sharedManager.addObjectAtPath(this, this.volumePath);
				}

				return ImmutableList.copyOf(puzzles);
			}
		}
		
		/**
		 * The index counts only available puzzles, while the bound check uses all ids, so an index
		 * past the available ones returns null.
		 */
		public Puzzle getPuzzleAtIndex(int inIndex) {
			synchronized (this.puzzleIdsLock) {
				if(inIndex < 0 || inIndex >= this.puzzleIds.size())
					return null;
				int validIndex = 0;
				for (String puzzleId : this.puzzleIds) {
					String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
					Puzzle puzzle = (Puzzle) GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
					if (puzzle != null && (puzzle.getMask() & this.puzzlesMask) != 0) {
						if (validIndex == inIndex) {
							return puzzle;
						} else {
							++validIndex;
						}
					}
				}

				return null;
			}
		}
		
		/**
		 * Gives the position among available puzzles, or -1 when the id is null, absent or not
		 * shown on this device.
		 */
		public int getPuzzleIndexWithId(String inPuzzleId) {
			if(inPuzzleId == null) {
				return -1;
			}
			synchronized (this.puzzleIdsLock) {
				int index = 0;
				for (String puzzleId : this.puzzleIds) {
					String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
					Puzzle puzzle = (Puzzle) GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
					if (puzzle != null && (puzzle.getMask() & this.puzzlesMask) != 0) {
						if (puzzle.getPuzzleId().equals(inPuzzleId)) {
							return index;
						} else {
							++index;
						}
					}
				}

				return -1;
			}
		}
	}
	
	/**
	 * Represents one puzzle. Its id and mask are saved in puzzle.dat, while size, variant, model,
	 * name, difficulty and dots come from its caf.xml. Solved, saved, time, progress and
	 * thumbnails are computed lazily from save.xml and kept in nullable fields until resetSave
	 * clears them.
	 */
	public class Puzzle implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private String puzzleId = null;
		private String size = null;
		private int mask = 0;
		private String variant = null;
		private String model = null;
		private String name = null;
		private int difficulty = 0;
		private int dots = 0;

		/**
		 * Null means not yet computed; the getters fill these fields on first use.
		 */
		private Boolean solvedValue = null;
		private Boolean savedValue = null;
		private Integer timeValue = null;
		private Float progressValue = null;
		private Date lastSaveDate = null;

		private Bitmap smallThumbnail = null;
		private Bitmap largeThumbnail = null;

		/**
		 * Protected so BonusPuzzle can write itself to the same path.
		 */
		protected String puzzlePath = null;
		private String cafPath = null;
		private String savePath = null;
		private String guiPath = null;
		private String queuePath = null;

		private Puzzle() {
			super();
		}
		/**
		 * Parses the difficulty and dot counts as integers, treating empty text as 0; non-numeric
		 * text makes parseInt throw. Only a plain Puzzle writes puzzle.dat here, since a
		 * BonusPuzzle must first set its dates. Both kinds write caf.xml uncached.
		 */
		private Puzzle(String inXmlcaf, GenPuzzleInfo inInfo) {
			super();

			this.puzzleId = inInfo.puzzleId;
			this.size = inInfo.puzzleSize;
			this.mask = inInfo.mask;
			this.variant = inInfo.puzzleIdVariant;
			this.model = inInfo.puzzleModel;
			this.name = inInfo.puzzleName;
			this.difficulty = 0;
			if(inInfo.puzzleDifficulty.length() > 0)
				this.difficulty = Integer.parseInt(inInfo.puzzleDifficulty);
			this.dots = 0;
			if(inInfo.puzzleDots.length() > 0)
				this.dots = Integer.parseInt(inInfo.puzzleDots);

			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.lastSaveDate = null;

			this.smallThumbnail = null;
			this.largeThumbnail = null;

			this.puzzlePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.PUZZLE);
			this.cafPath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.CAF);
			this.savePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.SAVE);
			this.guiPath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.GUI);
			this.queuePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.QUEUE);

			if(this.getClass() == Puzzle.class) {
				GenVolumesManager.sharedManager.addObjectAtPath(this, this.puzzlePath,false);
			}
			GenVolumesManager.sharedManager.addObjectAtPath(inXmlcaf,this.cafPath,false);
		}

		/**
		 * Only the id and mask come from the file; the rest is parsed again from caf.xml. If
		 * caf.xml is missing or cannot be parsed, size, variant, model and name stay null,
		 * difficulty and dots stay 0, and the load still succeeds.
		 */
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
			HashMap<String,Object> map = (HashMap<String,Object>)inputStream.readObject();
			this.puzzleId = (String) map.get("puzzleId");
			this.mask = (Integer) map.get("mask");

			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.largeThumbnail = null;
			this.smallThumbnail = null;
			this.lastSaveDate = null;

			this.puzzlePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.PUZZLE);
			this.cafPath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.CAF);
			this.savePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.SAVE);
			this.guiPath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.GUI);
			this.queuePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.QUEUE);

			String caf = (String)GenVolumesManager.sharedManager.getObjectAtPath(this.cafPath);
			try (InputStream cafStream = new ByteArrayInputStream(Objects.requireNonNull(caf).getBytes(StandardCharsets.UTF_8))){
				// Use parser to get generic puzzle properties
				GenXmlParser.PuzzleInfoData pinfo = GenXmlParser.getSharedParser().puzzleInfoParser(cafStream);
				this.size = pinfo.getPuzzleSize();
				this.variant = pinfo.getPuzzleVariant();
				this.model = pinfo.getPuzzleModel();
				this.name = pinfo.getPuzzleName();
				this.difficulty = 0;
				if (pinfo.getPuzzleDifficulty().length() > 0)
					this.difficulty = Integer.parseInt(pinfo.getPuzzleDifficulty());
				this.dots = 0;
				if (pinfo.getPuzzleDots().length() > 0)
					this.dots = Integer.parseInt(pinfo.getPuzzleDots());
			} catch (Exception e) {
				Log.w("Cannot parse CAF for puzzle %s", puzzleId);
			}
		}

		/**
		 * Saves only the id and mask; everything else is rebuilt from caf.xml on load.
		 */
		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			HashMap<String,Object> map = new HashMap<String,Object>();
			
			map.put("puzzleId",this.puzzleId);
			map.put("mask",this.mask);
			
			outputStream.writeObject(map);
		}

		/**
		 * With no save file, all values are reset, and a lastSaveDate holding a real, non-epoch
		 * date is replaced by the current time. Otherwise saveInfoParser's list is read as time,
		 * solved flag, saved flag ("N" means not saved) and last save date. A parse failure resets
		 * the values and sets a null lastSaveDate to the epoch.
		 */
		private void calculateSaveInfo() {
			this.savePath = GenVolumesManager.sharedManager.calculateObjectPath(this.puzzleId, ObjectType.SAVE);
			String save = getSave();
			if (save == null) {
				this.solvedValue = false;
				this.savedValue = false;
				this.timeValue = 0;
				if (this.lastSaveDate != null && !Objects.equals(this.lastSaveDate, GenVolumesManager.DISTANT_PAST)) {
					this.lastSaveDate = new Date();
				}

				return;
			}

			try {
				ArrayList<String> infoArray = GenInAppPurchaseManager.saveInfoParser(save);
				
				this.timeValue = Integer.parseInt(infoArray.get(0));
				this.solvedValue = Boolean.parseBoolean(infoArray.get(1));
				this.savedValue = !infoArray.get(2).equalsIgnoreCase("N");
				this.lastSaveDate = GenAppUtils.getDefaultDateFormatter().parse(infoArray.get(3));
			} catch(Exception e) {
				this.solvedValue = false;
				this.savedValue = false;
				this.timeValue = 0;
				if (this.lastSaveDate == null) {
					this.lastSaveDate = GenVolumesManager.DISTANT_PAST;
				}
				Log.w("Puzzle save info parse error %s. *** All save properties are reset.",e.getMessage());
			}
		}

		private void resetSave() {
			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.smallThumbnail = null;
			this.largeThumbnail = null;
			this.lastSaveDate = null;
		}

		/**
		 * Deletes puzzle.dat, then removes the puzzle directory and walks up to each parent while
		 * GenAppUtils.removeDataDir returns true, passing true only on the first call. For
		 * example, "<family>/puzzles/P123/P12345" is tried before "<family>/puzzles/P123".
		 */
		public void delete() {
			GenVolumesManager.sharedManager.removeObjectAtPath(this.puzzlePath);
			
			String dirPath = GenVolumesManager.sharedManager.calculateObjectRootPath(this.puzzleId, ObjectType.PUZZLE);
			boolean removeFlag = true;
			while(GenAppUtils.removeDataDir(dirPath,removeFlag)) {
				dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));
				removeFlag = false;
			}
		}

		/**
		 * Removes the save, gui and queue files but keeps caf.xml and puzzle.dat, then drops the
		 * computed values so the next getter recomputes them from the now-missing save.
		 */
		public void clear() {
			GenVolumesManager.sharedManager.removeObjectAtPath(this.savePath);
			GenVolumesManager.sharedManager.removeObjectAtPath(this.guiPath);
			GenVolumesManager.sharedManager.removeObjectAtPath(this.queuePath);
			
			resetSave();
		}

		private String generateSize() {
			return this.size;
		}

		/**
		 * A solved puzzle gives 1 and an unsaved one gives 0. A saved puzzle asks the installed
		 * progress calculator, passing the CAF and save XML; no calculator, or any exception,
		 * gives 0.
		 */
		private void calculateProgress() {
			try {
				if(this.hasSolvedFlag()) {
					this.progressValue = 1.0f;
					return;
				}

				if(!getIsSaved()) {
					this.progressValue = 0.0f;
					return;
				}

				if(GenVolumesManager.sharedManager.getPuzzleProgressCalculator() != null) {
					String xmlcaf = this.getCaf();
					String xmlsav = this.getSave();
					
					// Get progress from external source
					this.progressValue = GenVolumesManager.sharedManager.getPuzzleProgressCalculator().calculatePuzzleProgress(xmlcaf,xmlsav);
				} else {
					this.progressValue = 0.0f;
				}
			} catch(Exception e) {
				Log.w("Volumes Manager: calculateProgress for puzzle %s failed with error: %s",this.getPuzzleId(),e.getMessage());
				this.progressValue = 0.0f;
			}
		}

		/**
		 * Draws thumbnails through the progress calculator only when both XML strings exist and
		 * the puzzle is solved or saved. Index 0 of the result is the small image and index 1 the
		 * large one. Every other path leaves both null, so each getter call tries again.
		 */
		private void generateThumbnails() {
			try {
				String xmlcaf = this.getCaf();
				String xmlsav = this.getSave();
				if(xmlcaf != null && xmlsav != null) {
					if(this.hasSolvedFlag() || this.getIsSaved()) {
						if(GenVolumesManager.sharedManager.getPuzzleProgressCalculator() != null) {
							Bitmap[] thumbnails = GenVolumesManager.sharedManager.getPuzzleProgressCalculator().generatePuzzleThumbnails(xmlcaf,xmlsav);
							this.smallThumbnail = thumbnails[0];
							this.largeThumbnail = thumbnails[1];
						} else {
							Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: ProgressCalculator=null", this.getPuzzleId());
							largeThumbnail = null;
							smallThumbnail = null;
						}
					} else {
						largeThumbnail = null;
						smallThumbnail = null;
					}
				} else {
					largeThumbnail = null;
					smallThumbnail = null;
				}
			} catch(Exception e) {
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace, true));
				String error = String.format("Puzzle preview for %s failed\nException %s\n%s\n%s",
						this.getPuzzleId(),e.getClass().getName(),e.getMessage(),stackTrace);
				Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: %s",
						this.getPuzzleId(),error);
				largeThumbnail = null;
				smallThumbnail = null;
			}
		}

		public String getCaf() { return (String) GenVolumesManager.sharedManager.getObjectAtPath(this.cafPath); }
		public String getSave() { return (String) GenVolumesManager.sharedManager.getObjectAtPath(this.savePath); }
		
		public String getPuzzleId() {
			return this.puzzleId;
		}
		public String getSize() { if (size == null) size = generateSize(); return size; }
		/**
		 * Codes of 0 and below give an empty string; other codes index the difficulties array.
		 */
		public String getDifficulty() { if (difficulty <= 0) return ""; return PuzzleDifficulty.getString(difficulty); }
		public int getDifficultyCode() { return difficulty; }
		public String getVariant() { return this.variant; }
		public String getModel() { return this.model; }
		public int getDots() { return this.dots; }
		/**
		 * Computed once and kept until resetSave; getIsSolved also sets it to 1.
		 */
		public float getProgress() {
			if(this.progressValue == null)
				this.calculateProgress();
			return this.progressValue;
		}
		public int getMask() { return this.mask; }

		public int getTime() {
			if(this.timeValue == null)
				this.calculateSaveInfo();
			return this.timeValue;
		}
		public Date getLastSaveDate() {
			if(this.lastSaveDate == null)
				this.calculateSaveInfo();
			return this.lastSaveDate;
		}
		public Boolean getIsSaved() {
			if(this.savedValue == null)
				this.calculateSaveInfo();
			return this.savedValue;
		}
		/**
		 * Sets the cached progress to 1 when the puzzle is solved, so getProgress agrees without
		 * asking the calculator.
		 */
		public Boolean getIsSolved() {
			boolean isSolved = this.hasSolvedFlag();
			if(isSolved) {
				this.progressValue = 1.0f;
			}
			return isSolved;
		}
		private boolean hasSolvedFlag() {
			if(this.solvedValue == null)
				this.calculateSaveInfo();
			return this.solvedValue;
		}

		public String getName() {
			return this.name;
		}

		/**
		 * Called by the save watcher: clears the computed values and the cached save text, then
		 * parses the new file at once.
		 */
		void updateSave() {
			resetSave();

			GenVolumesManager.sharedManager.removeCachedObject(this.savePath);
			calculateSaveInfo();
		}

		public Bitmap getSmallThumbnail() {
			if(this.smallThumbnail == null)
				this.generateThumbnails();
			return this.smallThumbnail;
		}
		public Bitmap getLargeThumbnail() {
			if(this.largeThumbnail == null)
				this.generateThumbnails();
			return this.largeThumbnail;
		}
	}

	/**
	 * A puzzle shown only between two publish dates, saved with those dates in addition to the
	 * Puzzle fields.
	 */
	public class BonusPuzzle extends Puzzle {
		
		private static final long serialVersionUID = 1L;
		
		private Date publishStartDate;
		private Date publishStopDate;
		
		private BonusPuzzle() {
			super();
		}
		/**
		 * The parent constructor skips puzzle.dat for subclasses, so it is written and cached here
		 * once the dates are set.
		 */
		private BonusPuzzle(String inXmlcaf, GenPuzzleInfo inInfo, Date inPublishStartDate, Date inPublishStopDate) {
			super(inXmlcaf, inInfo);
			
			this.publishStartDate = inPublishStartDate;
			this.publishStopDate = inPublishStopDate;
			
			GenVolumesManager.sharedManager.addObjectAtPath(this, this.puzzlePath);
		}
		
		/**
		 * Java serialization runs Puzzle.readObject first for the parent's map, then this method
		 * for the dates; writeObject follows the same order.
		 */
		private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
			HashMap<String,Object> map = (HashMap<String,Object>)inputStream.readObject();
			
			this.publishStartDate = (Date)map.get("publishStartDate");
			this.publishStopDate = (Date)map.get("publishStopDate");
		}
		
		private void writeObject(ObjectOutputStream outputStream) throws IOException {
			HashMap<String,Object> map = new HashMap<String,Object>(); 
			
			map.put("publishStartDate",this.publishStartDate);
			map.put("publishStopDate",this.publishStopDate);
			
			outputStream.writeObject(map);
		}
		
		public Date getPublishStartDate() {
			return publishStartDate;
		}

		public Date getPublishStopDate() {
			return publishStopDate;
		}
		
		/**
		 * Example: a 7-day window is 604800 seconds, and 1 day after the start gives 86400 /
		 * 604800 ≈ 0.143. Values before the start clamp to 0, and there is no upper clamp after
		 * the stop date.
		 */
		public float getPublishCurrentPercentage() {
			return Math.max(0, ((float)this.getPublishCurrentSeconds() / (float)this.getPublishTotalSeconds()));
		}
		
		/**
		 * Subtracts the server time offset from the local clock before measuring the time since
		 * the start.
		 */
		public long getPublishCurrentSeconds() {
			long timeOffset = GenServerInfoManager.getSharedManager().getTimeOffset();
			return (new Date().getTime() - publishStartDate.getTime() - timeOffset) / 1000;
		}
		
		public long getPublishTotalSeconds() {
			return (publishStopDate.getTime() - publishStartDate.getTime()) / 1000;
		}
	}

	/**
	 * Checks the ids only; the volume file may still fail to load.
	 */
	public Boolean hasPlayingVolume() {
		return (this.family != null && this.playingVolumeId != null);
	}

	/**
	 * Also false when the puzzle is not available in the playing volume on this device.
	 */
	public Boolean hasPlayingPuzzle() {
		return (this.getPlayingPuzzle() != null);
	}

	public IPuzzleProgressCalculator getPuzzleProgressCalculator() {return this.puzzleProgressCalculator;}
	/**
	 * Set to null during init; until a calculator is set, saved puzzles report progress 0 and have
	 * no thumbnails.
	 */
	public void setPuzzleProgressCalculator(IPuzzleProgressCalculator puzzleProgressCalculator) {
		this.puzzleProgressCalculator = puzzleProgressCalculator;
	}
	
	public String getCurrentVolumeId() {return this.currentVolumeId;}
	/**
	 * apply writes the preferences in the background, while the field changes at once.
	 */
	public void setCurrentVolumeId(String currentVolumeId) {
		this.currentVolumeId = currentVolumeId;			
    	SharedPreferences.Editor editor = GenericApplication.getUserDefaults().edit();
    	editor.putString("CurrentVolumeId",this.currentVolumeId);
    	editor.apply();
	}
	
	public String getCurrentPuzzleId() {return this.currentPuzzleId;}
	public void setCurrentPuzzleId(String currentPuzzleId) {
		this.currentPuzzleId = currentPuzzleId;			
    	SharedPreferences.Editor editor = GenericApplication.getUserDefaults().edit();
    	editor.putString("CurrentPuzzleId",this.currentPuzzleId);
    	editor.apply();
	}

	public String getPlayingVolumeId() {return this.playingVolumeId;}
	/**
	 * Each playing setter also moves the save watcher, so setting the volume and then the puzzle
	 * moves it twice.
	 */
	public void setPlayingVolumeId(String playingVolumeId) {
		this.playingVolumeId = playingVolumeId;			
    	SharedPreferences.Editor editor = GenericApplication.getUserDefaults().edit();
    	editor.putString("PlayingVolumeId",this.playingVolumeId);
    	editor.apply();

    	this.monitorSave(this.playingPuzzleId,this.playingVolumeId);
	}
	
	public String getPlayingPuzzleId() {return this.playingPuzzleId;}
	public void setPlayingPuzzleId(String playingPuzzleId) {
		this.playingPuzzleId = playingPuzzleId;			
    	SharedPreferences.Editor editor = GenericApplication.getUserDefaults().edit();
    	editor.putString("PlayingPuzzleId",this.playingPuzzleId);
    	editor.apply();

    	this.monitorSave(this.playingPuzzleId,this.playingVolumeId);
	}

	public Family getFamily() {return this.family;}

	/**
	 * Requires a current volume: with none, getCurrentVolume returns null and this call throws.
	 * Returns -1 when the puzzle is not available in that volume.
	 */
	public int getCurrentPuzzleIndex() {return this.getCurrentVolume().getPuzzleIndexWithId(this.currentPuzzleId);}
	public int getPlayingPuzzleIndex() {return this.getPlayingVolume().getPuzzleIndexWithId(this.playingPuzzleId);}

	/**
	 * Returns null without a family or an id, or when volume.dat fails to load.
	 */
	public Volume getCurrentVolume() {
		if(this.family == null || this.currentVolumeId == null) {
			return null;
		}
		
		String volumeKey = GenVolumesManager.sharedManager.calculateObjectPath(this.currentVolumeId,ObjectType.VOLUME);
		return (Volume)GenVolumesManager.sharedManager.getObjectAtPath(volumeKey);
	}
	/**
	 * Also returns null when the puzzle exists but is not an available puzzle of the current
	 * volume, such as a tablet-only puzzle on a phone.
	 */
	public Puzzle getCurrentPuzzle() {
		Volume volume = this.getCurrentVolume();
		if(volume == null || this.currentPuzzleId == null) {
			return null;
		}
		
		String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(this.currentPuzzleId,ObjectType.PUZZLE);
		Puzzle puzzle = (Puzzle)GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
		if(puzzle != null && volume.getPuzzleIndexWithId(puzzle.getPuzzleId()) < 0) {
			puzzle = null;
		}
		
		return puzzle;
	}

	public Volume getPlayingVolume() {
		if(this.family == null || this.playingVolumeId == null) {
			return null;
		}

		String volumeKey = GenVolumesManager.sharedManager.calculateObjectPath(this.playingVolumeId,ObjectType.VOLUME);
		return (Volume)GenVolumesManager.sharedManager.getObjectAtPath(volumeKey);
	}
	/**
	 * Follows the same rules as getCurrentPuzzle, using the playing ids.
	 */
	public Puzzle getPlayingPuzzle() {
		Volume volume = this.getPlayingVolume();
		if(volume == null || this.playingPuzzleId == null) {
			return null;
		}

		String puzzleKey = GenVolumesManager.sharedManager.calculateObjectPath(this.playingPuzzleId,ObjectType.PUZZLE);
		Puzzle puzzle = (Puzzle)GenVolumesManager.sharedManager.getObjectAtPath(puzzleKey);
		if(puzzle != null && volume.getPuzzleIndexWithId(puzzle.getPuzzleId()) < 0) {
			puzzle = null;
		}

		return puzzle;
	}

}
