/*
 * Extends the shared application base with the puzzle-specific parts of a grid-filling puzzle app.
 * At startup it maps generic activity classes to their concrete subclasses, drops one stored
 * setting and syncs the purchase catalog. For any puzzle it parses two XML strings with one SAX
 * parser, the puzzle into FapFormatData and the save into FapFormatSave, then builds a
 * FapModelBoard from both. That model drives both the solved-cell progress fraction and the two
 * thumbnail bitmaps. builtinVolumes loads or refreshes five bundled volumes from assets into the
 * shared volume family, then records their count and ordering through inherited state.
 */
package com.valvodex.fap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.valvodex.fap.format.FapFormatData;
import com.valvodex.fap.format.FapFormatSave;
import com.valvodex.fap.model.FapModelBoard;
import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenGraphicUtils;
import com.valvodex.generic.GenInAppPurchaseManager;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenVolumesManager.Volume;
import com.valvodex.generic.GenericApplication;
import com.valvodex.generic.Log;
import com.valvodex.generic.model.GenModelPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Fill_a_PixApplication extends GenericApplication {

	@Override
	protected void appInitialize() {
		// These entries go into the inherited concreteClasses map before super.appInitialize()
		// runs, so the base initialization already sees the puzzle and settings subclasses in
		// place of the generic ones.
		concreteClasses.put(GenPuzzleActivity.class.getName(), FapPuzzleActivity.class);
		concreteClasses.put(GenSettingsActivity.class.getName(), FapSettingsActivity.class);
        super.appInitialize();
		
		//-----------------------------------
		// Remove tablet-only settings
		//-----------------------------------
		SharedPreferences prefs = getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		// The key is removed rather than set to false, so any later read gets its caller's default
		// value; apply() writes the change asynchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("Settings-ShowTabletOnlyVolumes");
		editor.apply();
		
        // Runs after the base initialization has finished.
        GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
	}	

	@Override
	protected void firstTimeActions(Activity activity) {
		final SharedPreferences prefs = getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// The precision-cursor setting is stored as false before the base first-run actions run.
		editor.putBoolean("Settings-PrecisionCursor", false);
		editor.apply();

        super.firstTimeActions(activity);
	}
	
	//============================================================
	//
	// Overriding GenericApplication Methods
	//
	//============================================================

	@Override
    public float calculatePuzzleProgress (String puzzleEncoded, String saveEncoded) {
		// Returns the fraction of cells the save has solved, from 0 to 1. If either string fails
		// to parse, the method returns this initial 0.
		float sum = 0;
		FapFormatData puzzleData;
		FapFormatSave saveData;
		
        // One parser parses both documents in turn. The puzzle string fills a FapFormatData
        // handler and the save string fills a FapFormatSave handler, and model.init needs both.
        SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
            InputSource isource = new InputSource(new StringReader(puzzleEncoded));
			puzzleData = new FapFormatData();
            sp.parse(isource, puzzleData);
            isource = new InputSource(new StringReader(saveEncoded));
            saveData = new FapFormatSave();
			sp.parse(isource, saveData);
		} catch (Exception e) {
			return sum;
		}
		FapModelBoard model = new FapModelBoard();
		model.init(puzzleData, saveData);
		// Held as a float so that the division below is floating-point. For example, 37 solved
		// cells out of 100 gives 0.37.
		final float cnt = model.getCellsCount();
		// A board the model reports as solved returns exactly 1 without counting cells.
		if (model.getIsSolved()) {
			return 1f;
		}else{
			for (int i = 0; i < cnt; ++i) {
	            if (model.getIsCellSolved(i)) {
	            	sum += 1f;
	            }
	        }
			return sum / cnt;
		}
	}

	/**
	 * Paints each cell as a square of side scale, offset by the margin d. The cell's current value
	 * is used directly as an index into palette, so the caller must give a palette whose index 0
	 * is the unfilled colour. For example, with scale 10 and d 1, the cell at column 3, row 2
	 * covers (31, 21) to (41, 31) after rounding.
	 */
	private void drawThumbnail(Canvas c, FapModelBoard model, float scale, float d, ArrayList<Integer> palette) {
		for (int cellI = 0; cellI < model.getCellsCount(); ++cellI) {
			int cellColor = model.getCellCurrent(cellI);
			// unfilled cells are drawn only while the puzzle is unsolved
			final boolean emptyCell = cellColor == 0 && !model.getIsSolved();
			if (cellColor > 0 || emptyCell) {
				GenModelPosition cellPosition = model.getCellPosition(cellI);
				Rect rect = new Rect();
				new RectF(d+cellPosition.getCol()*scale, d+cellPosition.getRow()*scale, d+(cellPosition.getCol()+1)*scale, d+(cellPosition.getRow()+1)*scale).round(rect);
				Paint p = new Paint();
				
				p.setColor(palette.get(cellColor));
				p.setStyle(Paint.Style.FILL);
				c.drawRect(rect, p);
			}
		}
	}

	@Override
    public Bitmap[] generatePuzzleThumbnails(String puzzleEncoded, String saveEncoded) {
		// Always has two slots. If parsing fails, both stay null and are returned that way.
		Bitmap[] thumbnails = new Bitmap[2]; //0-small, 1-large

		FapFormatData puzzleData;
		FapFormatSave saveData;
		
        SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
		    InputSource isource = new InputSource(new StringReader(puzzleEncoded));
			puzzleData = new FapFormatData();
		    sp.parse(isource, puzzleData);
		    isource = new InputSource(new StringReader(saveEncoded));
		    saveData = new FapFormatSave();
			sp.parse(isource, saveData);
		} catch (Exception e) {
			return thumbnails;
		}
		FapModelBoard model = new FapModelBoard();
		model.init(puzzleData, saveData);
		ArrayList<Integer> palette = new ArrayList<Integer>();
		for (Integer color : puzzleData.getPalette()) {
			// ORing in 0xff000000 forces full alpha on each palette entry. For example, 0x3366cc
			// becomes 0xff3366cc.
			palette.add(0xff000000 | color);
		}
		// Replaces entry 0 so that cell value 0 draws in light gray. This needs a non-empty
		// palette, because remove(0) on an empty list throws.
		palette.remove(0);
		palette.add(0, 0xffe9e9e9); //color of unfilled cells

		final DisplayMetrics displayMetrics = GenAppUtils.getDisplayMetrics();
		final float density = displayMetrics.density;

		{ //SMALL THUMBNAIL
			// 44 density-independent units converted to pixels. At density 2 this gives 88.
			final int fullSize = (int)(density*44);
			final float d = 1;
			// Fits the longer board side into fullSize minus a d-pixel margin on each side. For
			// example, with fullSize 88 and a 20x15 board, scale is 86/20 = 4.3.
			float scale = (fullSize - 2*d) / Math.max(model.getColsCount(), model.getRowsCount());
			// The longer dimension takes the full size and the shorter one is scaled. Continuing
			// the 20x15 example, width is 88 and height is (int)(4.3*15 + 2) = 66.
			final int width = (model.getColsCount() >= model.getRowsCount()) ? fullSize : (int)(scale*model.getColsCount()+2*d);
			final int height = (model.getColsCount() <= model.getRowsCount()) ? fullSize : (int)(scale*model.getRowsCount()+2*d);

			// Each dimension is grown by one pixel when its gap to fullSize is odd, so that gap is
			// always even. A height of 65 against 88 becomes 66; 66 stays 66.
			Bitmap b = Bitmap.createBitmap(displayMetrics, width+(fullSize-width)%2, height+(fullSize-height)%2, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			// Right and bottom edges sit at width-1 and height-1, so the 1-pixel outline drawn
			// later falls on the last pixel column and row.
			Rect rect = new Rect(0, 0, width-1, height-1);
			// Clears to fully transparent, so any padding pixel outside rect stays clear.
			c.drawColor(0);
			Paint p = new Paint();
			p.setColor(0xffffffff);
			p.setStyle(Paint.Style.FILL);
			// White fill under the cells, which shows through wherever drawThumbnail skips a cell.
			c.drawRect(rect, p);
			drawThumbnail(c, model, scale, d, palette);
			p = new Paint();
			p.setColor(0xff000000);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			// The black outline is drawn after the cells so they cannot cover it.
			c.drawRect(rect, p);
			thumbnails[0] = b;
		}

		{ //LARGE THUMBNAIL
			// Same steps as the small thumbnail; only the base size comes from GenGraphicUtils
			// instead of the fixed 44.
			final int fullSize = (int)(density*GenGraphicUtils.getPuzzleLargeThumbnailSize());
			final float d = 1;
			float scale = (fullSize - 2*d) / Math.max(model.getColsCount(), model.getRowsCount());
			final int width = (model.getColsCount() >= model.getRowsCount()) ? fullSize : (int)(scale*model.getColsCount()+2*d);
			final int height = (model.getColsCount() <= model.getRowsCount()) ? fullSize : (int)(scale*model.getRowsCount()+2*d);

			Bitmap b = Bitmap.createBitmap(displayMetrics, width+(fullSize-width)%2, height+(fullSize-height)%2, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Rect rect = new Rect(0, 0, width-1, height-1);
			c.drawColor(0);
			Paint p = new Paint();
			p.setColor(0xffffffff);
			p.setStyle(Paint.Style.FILL);
			c.drawRect(rect, p);
			drawThumbnail(c, model, scale, d, palette);
			p = new Paint();
			p.setColor(0xff000000);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			c.drawRect(rect, p);
			thumbnails[1] = b;
		}

		return thumbnails;
	}

	@Override
	protected void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		final AssetManager assetManager = this.getAssets();
		final Resources res = this.getResources();

	    ArrayList<Volume> builtinVolumes = new ArrayList<Volume>();

		Volume volume;

		boolean needUpdate;
        
		//-------------------------------------------
		// VOLUME 1020
		//-------------------------------------------
		
		{ 

			//We use XXX-VolumeName rather than XXX-ProductID as an identifier.
			final String volumeName = "com.valvodex.FillaPix.Vol.1020".toLowerCase(Locale.ROOT);

			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeName);
            needUpdate = true;

			// A reload is skipped only when the volume exists, has puzzles, and has an order other
			// than 1020. For example, a stored volume with 40 puzzles and order 5 is kept, while
			// one with order 1020 is parsed again on every call.
			if (volume != null && volume.getPuzzlesCount() != 0 && volume.getOrder() != 1020) {
                needUpdate = false;
			} 
			// Short-circuiting keeps this safe: needUpdate can only be false when volume is
			// non-null. A stored volume whose first puzzle is null is reloaded.
			if (!needUpdate && volume.getPuzzleAtIndex(0) == null) {
				needUpdate = true;
            }

            if (needUpdate) {
                // An existing volume with no puzzles is reused and filled in place; only a missing
                // one is created.
                if (volume == null) {
                    //NOTE: if the volume exists but hasn't any puzzles, we still need to re-parse it
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeName);
                }

                // Each " - " in the localized name becomes a line break.
                volume.setName(res.getString(R.string.FapInternalVolumeName1020).replace(" - ", "\n"));
                volume.setInfoPuzzlesCount(40);

                // These asset opens are outside the try, so an IOException here leaves the whole
                // method and skips every later volume.
                volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1020 - library.png")));
                volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1020 - puzzles.png")));

                // The stream is opened outside the try, so a missing XML asset also propagates as
                // IOException.
                InputStream inputStream = assetManager.open("volumes/FillaPix.Vol.1020 - Basic Logic Intro Pack 1.xml");
                try {
                    // If parsing throws, the trace is printed and the purchase, progress and
                    // family-update steps are skipped. The volume is still added to the list
                    // below.
                    GenInAppPurchaseManager.volumeParser(inputStream, volume);

                    volume.setIsPurchased(true);
                    // Progress is computed only after the puzzles have been parsed into the
                    // volume.
                    volume.calculateProgress();

                    // Writes the refreshed volume back into the shared family.
                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			// Added whether or not a reload ran or succeeded.
			builtinVolumes.add(volume);

			// Logs the volume id, its puzzle count and the family's running total of volumes.
			Log.i("volume %s with %d puzzles, total volumes = %d",
					volume.getVolumeId(),
					volume.getPuzzles().size(),
                    GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
		}

		
		//-------------------------------------------
		// VOLUME 1040
		//-------------------------------------------
		
		{ 

			//We use XXX-VolumeName rather than XXX-ProductID as an identifier.
			final String volumeName = "com.valvodex.FillaPix.Vol.1040".toLowerCase(Locale.ROOT);

			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeName);
            needUpdate = true;

			// Same rule as for 1020, with 1040 as the order value that forces a reload.
			if (volume != null && volume.getPuzzlesCount() != 0 && volume.getOrder() != 1040) {
                needUpdate = false;
			} 
			if (!needUpdate && volume.getPuzzleAtIndex(0) == null) {
				needUpdate = true;
            }

            if (needUpdate) {
                if (volume == null) {
                    //NOTE: if the volume exists but hasn't any puzzles, we still need to re-parse it
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeName);
                }

                // Name, puzzle count, images and XML all come from this volume's own resource and
                // asset names.
                volume.setName(res.getString(R.string.FapInternalVolumeName1040).replace(" - ", "\n"));
                volume.setInfoPuzzlesCount(40);

                volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1040 - library.png")));
                volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1040 - puzzles.png")));

                InputStream inputStream = assetManager.open("volumes/FillaPix.Vol.1040 - Basic Logic Intro Pack 2.xml");
                try {
                    GenInAppPurchaseManager.volumeParser(inputStream, volume);

                    volume.setIsPurchased(true);
                    volume.calculateProgress();

                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			builtinVolumes.add(volume);

			Log.i("volume %s with %d puzzles, total volumes = %d",
					volume.getVolumeId(),
					volume.getPuzzles().size(),
                    GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
		}

		//-------------------------------------------
		// VOLUME 1060
		//-------------------------------------------
		
		{ 

			//We use XXX-VolumeName rather than XXX-ProductID as an identifier.
			final String volumeName = "com.valvodex.FillaPix.Vol.1060".toLowerCase(Locale.ROOT);

			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeName);
            needUpdate = true;

			// Same rule again, with 1060 as the order value that forces a reload.
			if (volume != null && volume.getPuzzlesCount() != 0 && volume.getOrder() != 1060) {
                needUpdate = false;
			} 
			if (!needUpdate && volume.getPuzzleAtIndex(0) == null) {
				needUpdate = true;
            }

            if (needUpdate) {
                if (volume == null) {
                    //NOTE: if the volume exists but hasn't any puzzles, we still need to re-parse it
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeName);
                }

                volume.setName(res.getString(R.string.FapInternalVolumeName1060).replace(" - ", "\n"));
                volume.setInfoPuzzlesCount(40);

                volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1060 - library.png")));
                volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/FillaPix.Vol.1060 - puzzles.png")));

                InputStream inputStream = assetManager.open("volumes/FillaPix.Vol.1060 - Basic Logic Intro Pack 3.xml");
                try {
                    GenInAppPurchaseManager.volumeParser(inputStream, volume);

                    volume.setIsPurchased(true);
                    volume.calculateProgress();

                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			builtinVolumes.add(volume);

			Log.i("volume %s with %d puzzles, total volumes = %d",
					volume.getVolumeId(),
					volume.getPuzzles().size(),
                    GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
		}

		//-------------------------------------------
		// VOLUME #Fill-a-Pix Volume 1
		//-------------------------------------------
		
		{ 

			//We use XXX-VolumeName rather than XXX-ProductID as an identifier.
			final String volumeName = "com.valvodex.FillaPix.Vol.1".toLowerCase(Locale.ROOT);

			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeName);
            needUpdate = true;

			// This volume has no order check. It is reloaded only when it is missing, has no
			// puzzles, or has a null first puzzle.
			if (volume != null && volume.getPuzzlesCount() != 0) {
                needUpdate = false;
			} 
			if (!needUpdate && volume.getPuzzleAtIndex(0) == null) {
				needUpdate = true;
            }

            if (needUpdate) {
                if (volume == null) {
                    //NOTE: if the volume exists but hasn't any puzzles, we still need to re-parse it
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeName);
                }

                volume.setName(res.getString(R.string.FapInternalVolumeName1).replace(" - ", "\n"));
                volume.setInfoPuzzlesCount(40);

                volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_01.png")));
                volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_01.png")));

                // The XML and image assets for this volume use a different naming pattern from the
                // three volumes above.
                InputStream inputStream = assetManager.open("volumes/Fill-a-Pix_Vol1.xml");
                try {
                    GenInAppPurchaseManager.volumeParser(inputStream, volume);

                    volume.setIsPurchased(true);
                    volume.calculateProgress();

                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			builtinVolumes.add(volume);

			Log.i("volume %s with %d puzzles, total volumes = %d",
					volume.getVolumeId(),
					volume.getPuzzles().size(),
                    GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
		}
		
		//-------------------------------------------
		// VOLUME #Fill-a-Pix Volume 2
		//-------------------------------------------
		
		{ 

			//We use XXX-VolumeName rather than XXX-ProductID as an identifier.
			final String volumeName = "com.valvodex.FillaPix.Vol.2".toLowerCase(Locale.ROOT);

			volume = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeName);
            needUpdate = true;

			// Same rule as the previous volume: no order check.
			if (volume != null && volume.getPuzzlesCount() != 0) {
                needUpdate = false;
			} 
			if (!needUpdate && volume.getPuzzleAtIndex(0) == null) {
				needUpdate = true;
            }

            if (needUpdate) {
                if (volume == null) {
                    //NOTE: if the volume exists but hasn't any puzzles, we still need to re-parse it
                    volume = GenVolumesManager.getSharedManager().newVolume(volumeName);
                }

                volume.setName(res.getString(R.string.FapInternalVolumeName2).replace(" - ", "\n"));
                volume.setInfoPuzzlesCount(40);

                volume.setSmallThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_library_02.png")));
                volume.setLargeThumbnail(BitmapFactory.decodeStream(assetManager.open("volumes/images/thumbnail_puzzles_02.png")));

                InputStream inputStream = assetManager.open("volumes/Fill-a-Pix_Vol2.xml");
                try {
                    GenInAppPurchaseManager.volumeParser(inputStream, volume);

                    volume.setIsPurchased(true);
                    volume.calculateProgress();

                    GenVolumesManager.getSharedManager().getFamily().updateVolume(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			// Every block adds exactly one volume, so the list ends with five entries.
			builtinVolumes.add(volume);

			Log.i("volume %s with %d puzzles, total volumes = %d",
					volume.getVolumeId(),
					volume.getPuzzles().size(),
                    GenVolumesManager.getSharedManager().getFamily().getVolumes().size());
		}
		
		// The count is stored in the inherited field before orderBuiltinVolumes receives the list.
		builtinVolumesCount = builtinVolumes.size();

        orderBuiltinVolumes(builtinVolumes);
	}
	
}
