package com.valvodex.generic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Device, family, server and data directory helpers of the shared code.
 */
public class GenAppUtils {

	private static final String CONFIGURATION_PATH = "configuration.plist";

	public static DisplayMetrics getDisplayMetrics() {
		return GenericApplication.getAppResources().getDisplayMetrics();
	}

	public static float getDeviceDensity() {
		return getDisplayMetrics().density;
	}

	// Agrees with the layout-sw600dp resources.
	public static boolean isDeviceTablet() {
		return GenericApplication.getAppResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isDevicePhone() {
		return !isDeviceTablet();
	}

	public static boolean isRunningOnPCPlatform() {
		return GenericApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC);
	}

	public static boolean getIsDarkTheme(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static int getRId(String type, String name) {
		return GenericApplication.getAppResources().getIdentifier(name, type, GenericApplication.getAppContext().getPackageName());
	}

	/**
	 * The family's code, the last part of the package name; it names the family's storage.
	 */
	public static String getFamilyName() {
		String packageName = GenericApplication.getAppContext().getPackageName();
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public static String getLocalizedFamilyName() {
		return GenericApplication.getAppContext().getString(R.string.app_name);
	}

	/**
	 * A variant's name is the string GenVariant&lt;variant&gt; where the family has one.
	 */
	public static String getLocalizedVariantName(String variant) {
		int id = getRId("string", "GenVariant" + variant);
		return (id != 0) ? GenericApplication.getAppContext().getString(id) : variant;
	}

	public static int getAppVersion() {
		Context context = GenericApplication.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static Locale getAppCurrentLocale() {
		return GenericApplication.getAppResources().getConfiguration().getLocales().get(0);
	}

	public static SimpleDateFormat getDefaultDateFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
	}

	public static String getConfigurationURL() {
		return getFullServerURL(CONFIGURATION_PATH);
	}

	public static String getFullServerURL(String path) {
		return GenericApplication.getAppContext().getString(R.string.GenServerURL) + path;
	}

	/**
	 * The local copy of the mobile news as a file URL; an empty or blank URL is handed on as it is.
	 */
	public static String getMobileNewsURL() {
		String url = GenConfigurationManager.getSharedManager().getMobileNewsURL();
		if (url.length() == 0 || url.equalsIgnoreCase("about:blank")) {
			return url;
		}
		return Uri.fromFile(new File(getDataDirRoot(), url)).toString();
	}

	public static String getDataDirRoot() {
		return GenericApplication.getAppContext().getFilesDir().getAbsolutePath();
	}

	// A path is relative to the data root, unless it is already an absolute path under it.
	private static File getDataDir(String path) {
		return path.startsWith(getDataDirRoot()) ? new File(path) : new File(getDataDirRoot(), path);
	}

	public static File makeDataDir(String path) {
		File dir = getDataDir(path);
		dir.mkdirs();
		return dir;
	}

	public static boolean renameDataDir(String fromPath, String toPath, boolean replace) {
		File to = getDataDir(toPath);
		if (to.exists()) {
			if (!replace) {
				return false;
			}
			removeDataDir(toPath, true);
		}
		return getDataDir(fromPath).renameTo(to);
	}

	/**
	 * Removes a directory under the data root, with its content when recursive, else only when it
	 * is empty. The root itself stays.
	 */
	public static boolean removeDataDir(String path, boolean recursive) {
		File dir = getDataDir(path);
		if (!dir.isDirectory() || dir.getAbsolutePath().equals(getDataDirRoot())) {
			return false;
		}
		if (recursive) {
			removeTree(dir);
		}
		return dir.delete();
	}

	private static void removeTree(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					removeTree(file);
				}
				file.delete();
			}
		}
	}
}
