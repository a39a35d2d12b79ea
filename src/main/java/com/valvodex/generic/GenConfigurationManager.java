/*
 * Keeps a downloaded configuration in the private preferences file named config and acts on it.
 * getSharedManager creates the one instance and runs performTimedActions, which starts a
 * configuration download once the stored next-download time has passed and a news reload once the
 * news cache date is a day old. A successfully parsed property list has every entry stored as a
 * string, and the next download is then scheduled a day or an hour later. The news reload fetches
 * an XML resource list and writes each resource into a temporary data directory; after the last
 * one, it renames that directory into place and saves the root file path. Changes are announced
 * with the systemConfigUpdated notification, and enforceVersion turns the stored versions into
 * update or message dialogs.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Xml;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class GenConfigurationManager implements GenURLConnection.OnDownloadCompleteListener {

    private final static String configName = "config";
    /**
     * Written as the next-download time just before a download starts, so calls to
     * performTimedActions within five minutes don't start another; onDownloadComplete then
     * replaces it with the success or failure delay.
     */
    private static final int WAIT_RECHECK_TIME = 300000;     // 5 minutes
    private static final int SUCCESS_RECHECK_TIME = 86400000;  // 24 hours
    private static final int FAILURE_RECHECK_TIME = 3600000;   // 1 hour

    private static GenConfigurationManager sharedManager = null;
    /**
     * Entries of the downloaded property list are stored under their own keys, so the update,
     * message, catalog and news keys here must equal the keys the server sends.
     */
    private static final String NEXT_DOWNLOAD = "Next download time";
    private static final String UPDATE_VERSION = "Update version";
    private static final String UPDATE_URL = "Update URL";
    private static final String MESSAGE_VERSION = "Message version";
    private static final String MESSAGE_TITLE = "Message title";
    private static final String MESSAGE_BODY = "Message body";
    private static final String MESSAGE_URL = "Message URL";
    private static final String DISMISSED_MESSAGE_VERSION = "Dismissed message version";
    private static final String CATALOG_URL = "Catalog URL";
    private static final String NEWS_CACHE_DATE = "Mobile News cache date";
    private static final String NEWS_URL = "Mobile News Resources URL";
    private static final String NEWS_LOCAL_URL = "Mobile News local URL";

    /**
     * Resources are written under the -tmp directory, which is renamed to the final name only
     * after every listed resource has been written, so a partial list leaves the previous news in
     * place.
     */
    private static final String MOBILE_NEWS_LOCAL = "mobilenews";
    private static final String MOBILE_NEWS_LOCAL_TMP = "mobilenews-tmp";

    private static final String MOBILE_NEWS_RES_SERVER_URL = "serverUrl";
    private static final String MOBILE_NEWS_RES_LOCAL_URL = "localUrl";
    private static final String MOBILE_NEWS_RES_LOAD = "load";

    private static final int MOBILE_NEWS_REFRESH_TIMEOUT = 86400000;    // 24 hours in milliseconds
    private static final int MOBILE_NEWS_LOCK_TIMEOUT = (30 * 5 * 1000);// 2.5 minutes in milliseconds

    /**
     * Handles the downloaded resource list. Its fields track one list: resource elements found,
     * resources written, whether any failed, and the root file to load. The accessor methods exist
     * only on this anonymous class, so they serve the per-resource listeners created inside
     * onDownloadComplete.
     */
    private GenURLConnection.OnDownloadCompleteListener downloadMobileNewsCompleted = new GenURLConnection.OnDownloadCompleteListener() {

        boolean error = false;
        int count = 0;
        int total = 0;
        String rootLocalPath = null;

        public boolean isError(){
            return error;
        }

        public void setError(boolean error){
            this.error = error;
        }

        public int getTotal(){
            return total;
        }

        public int  getCount(){
            return count;
        }

        public void advanceCount(){
            ++count;
        }

        public String getRootLocalPath() {
            return rootLocalPath;
        }

        public void setRootLocalPath(String path) {
            rootLocalPath = path;
        }

        @Override
        public void onDownloadComplete(String urlServer, boolean success, byte[] data) {
            // A failed list download changes nothing stored. When the reload came from
            // performTimedActions, the backdated cache date makes it due again about 2.5 minutes
            // later.
            if (!success) {
                Log.e("GenConfigurationManager: Mobile news data download error");
                return;
            }

            Log.d("CPConfigurationManager: Mobile news data download success");
            // A new resources list starts clean, whatever became of the last one.
            error = false;
            count = 0;
            total = 0;

            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(new ByteArrayInputStream(data), "UTF-8");
                for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("resource")) {
                        // total counts resource elements as they are read, and the download for
                        // each one is started right away.
                        ++total;
                        String serverUrl = parser.getAttributeValue(null, MOBILE_NEWS_RES_SERVER_URL);
                        String localUrl = parser.getAttributeValue(null, MOBILE_NEWS_RES_LOCAL_URL);
                        String load = parser.getAttributeValue(null, MOBILE_NEWS_RES_LOAD);

                        // A relative serverUrl is resolved against the list's own URL: scheme and
                        // host come from the list, path and query from the attribute. So a path
                        // /img/a.png becomes that path on the list's server.
                        Uri serverUri = Uri.parse(serverUrl);
                        if (serverUri.isRelative()) {
                            Uri.Builder b = Uri.parse(urlServer).buildUpon();
                            b.path(serverUri.getPath()).query(serverUri.getQuery());
                            serverUri = b.build();
                        }
                        final String name = URLDecoder.decode(serverUri.toString(), "UTF-8");
                        final GenURLConnection con = new GenURLConnection("", new GenURLConnection.OnDownloadCompleteListener() {
                            @Override
                            public void onDownloadComplete(String url, boolean success, byte[] data) {
                                // One failure sets the shared error flag. Later resources then
                                // skip writing and counting, so count stays below total and the
                                // temporary directory is not renamed for this list.
                                if (!success) {
                                    Log.e("GenConfigurationManager: Mobile news resource download error for URL:%s)", name);
                                    setError(true);
                                }
                                else if (!isError()) {
                                    // write to local file
                                    Uri.Builder builder = new Uri.Builder();
                                    builder.scheme("file");
                                    builder.appendPath(GenAppUtils.getDataDirRoot()).appendPath(MOBILE_NEWS_LOCAL_TMP);
                                    File baseDir = new File(builder.build().getPath());
                                    builder.appendPath(localUrl);
                                    File file = new File(builder.build().getPath());
                                    // localUrl comes from the downloaded list, so its canonical
                                    // path must stay inside the temporary directory. One that
                                    // resolves elsewhere, for example through .. segments, marks
                                    // the list as failed and nothing is written.
                                    if (!isWithinDir(baseDir, file)) {
                                        Log.e("GenConfigurationManager: Mobile news failed to write file: %s", file.toString());
                                        setError(true);
                                        return;
                                    }
                                    try {
                                        // Parent directories are made first so a localUrl with
                                        // subfolders can be written.
                                        GenAppUtils.makeDataDir(file.getParentFile().getAbsolutePath());

                                        // this should create the file
                                        if (!file.exists())
                                            file.createNewFile();

                                        try (FileOutputStream fos = new FileOutputStream(file)) {
                                            fos.write(data);
                                        }

                                    } catch (Exception e) {
                                        Log.e("GenConfigurationManager: Mobile news failed to write file: %s", file.toString());
                                        setError(true);
                                        return;
                                    }

                                    // is this the root?
                                    if (Boolean.parseBoolean(load)) {
                                        String loadfile = new File(MOBILE_NEWS_LOCAL, localUrl).getPath();
                                        setRootLocalPath(loadfile);
                                    }

                                    // check for completion
                                    advanceCount();
                                    // The last written resource completes the list: the temporary
                                    // directory replaces the final one and the root path is saved.
                                    // If no resource had load set, the root path is null, which
                                    // removes the key, and getMobileNewsURL then returns an empty
                                    // string.
                                    if (getCount() == getTotal()) {
                                        GenAppUtils.renameDataDir(MOBILE_NEWS_LOCAL_TMP, MOBILE_NEWS_LOCAL, true);

                                        SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString(NEWS_LOCAL_URL, getRootLocalPath());
                                        // Only a positive cache date is moved to now. A date of 0
                                        // stays 0, so the next performTimedActions finds the news
                                        // due again.
                                        long cacheDate = settings.getLong(NEWS_CACHE_DATE, 0);

                                        // if not "blank" or empty, update timestamp
                                        if (cacheDate > 0)
                                            editor.putLong(NEWS_CACHE_DATE, new Date().getTime());

                                        editor.commit();
                                        GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
                                    }
                                }
                            }
                        });

                        con.setUseCaches(false);
                        con.execute(name);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A list cut short must not finish with the resources read so far.
                setError(true);
            }
        }
    };

    /**
     * Creating the instance also runs performTimedActions once, so the first access may start
     * downloads; later calls just return the same instance.
     */
    public static GenConfigurationManager getSharedManager() {
        if (sharedManager == null) {
            sharedManager = new GenConfigurationManager();
            sharedManager.performTimedActions();
        }

        return sharedManager;
    }

    private GenConfigurationManager() {
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Appending a
     * separator keeps a sibling such as mobilenews-tmp2 from matching as a prefix. The directory
     * itself does not count as inside, and an IOException counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void performTimedActions() {
        Log.d("Configuration Manager: performTimedActions");
        SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        long nextDownloadTime = settings.getLong(NEXT_DOWNLOAD, 0);
        long currentTime = new Date().getTime();

        if (currentTime >= nextDownloadTime) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(NEXT_DOWNLOAD, currentTime + WAIT_RECHECK_TIME);
            editor.apply();

            downloadConfiguration();

        } else {
            Log.i("Configuration Manager: next config download in %d seconds", (int) (nextDownloadTime - currentTime) / 1000);
        }

        // check for mobile news expiration
        long mobileNewsDate = settings.getLong(NEWS_CACHE_DATE, 0);
        // With no stored cache date the due time is 24 hours after 0, so news is due on the first
        // run.
        mobileNewsDate += MOBILE_NEWS_REFRESH_TIMEOUT;

        if (isLoaded() && currentTime >= mobileNewsDate) {
            SharedPreferences.Editor editor = settings.edit();
            // Backdates the cache date so the news falls due 2.5 minutes from now: now - (24 h -
            // 2.5 min) + 24 h = now + 2.5 min. A completed reload moves the date to now, pushing
            // the next refresh a full day out; otherwise the reload is retried after that delay.
            editor.putLong(NEWS_CACHE_DATE, currentTime - (MOBILE_NEWS_REFRESH_TIMEOUT - MOBILE_NEWS_LOCK_TIMEOUT));
            editor.commit();
            GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
            reloadMobileNewsData();
        }
    }

    /**
     * Only checks that the preferences object was obtained, not that a configuration has been
     * downloaded.
     */
    public boolean isLoaded() {
        SharedPreferences configuration = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        return (configuration != null);
    }

    public void downloadConfiguration() {
        Log.d("Configuration Manager: downloadConfiguration");

        String urlString = GenAppUtils.getConfigurationURL();
        Log.d("Configuration Manager: configuration URL: %s", urlString);

        new GenURLConnection("configuration", this).execute(urlString);
    }

    @Override
    public void onDownloadComplete(String url, boolean success, byte[] data) {
        if (!success) {
            Log.w("Configuration Manager: configuration download error");
            SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(NEXT_DOWNLOAD, new Date().getTime() + FAILURE_RECHECK_TIME);
            editor.apply();
            return;
        }

        Log.d("Configuration Manager: Configuration download success");
        boolean stored = this.buildConfigurationDictionary(data);

        SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Data that can't be stored is treated like a failed download. Example: a parse failure at
        // noon puts the next attempt at 1 pm instead of noon the next day.
        editor.putLong(NEXT_DOWNLOAD, (stored) ? new Date().getTime() + SUCCESS_RECHECK_TIME : FAILURE_RECHECK_TIME + new Date().getTime());
        editor.apply();

        if (stored)
            GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
    }

    private boolean buildConfigurationDictionary(byte[] data) {
        try {
            // A root that is not a dictionary, or any other parse error, throws into the catch
            // below, so nothing is committed and false is returned.
            NSDictionary dictionary = (NSDictionary) PropertyListParser.parse(data);
            SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Every value is stored as its toString text, so numbers come back as strings that
            // enforceVersion parses. This loop adds or overwrites but never removes, so a key the
            // server drops keeps its last value.
            for (Map.Entry<String, NSObject> entry : dictionary.entrySet()) {
                Log.d("Configuration Manager: %s: %s", entry.getKey(), entry.getValue().toString());
                editor.putString(entry.getKey(), entry.getValue().toString());
            }
            NSObject nurlObject = dictionary.get(NEWS_URL);
            String nurl = (nurlObject != null) ? nurlObject.toString() : null;
            // The editor isn't committed yet, so purl is still the news URL from the previous
            // configuration.
            String purl = settings.getString(NEWS_URL, "");
            // Example: a blank previous URL with a new one set resets the date to 0. The same
            // non-blank URL in both keeps the date. A configuration without the news key keeps it
            // whatever the previous URL was.
            boolean npData = (nurl != null);
            boolean npBlank = ((purl == null) || (purl.length() == 0) || purl.equalsIgnoreCase("about:blank"));
            boolean nBlank = ((nurl == null) || (nurl.length() == 0) || nurl.equalsIgnoreCase("about:blank"));
            boolean urlmatch = ((purl != null) && purl.equalsIgnoreCase(nurl));

            // reset cache date if the URL is changed or transition to or from a blank URL with data
            if (npData && ((npBlank != nBlank) || (!npBlank && !urlmatch)))
                editor.putLong(NEWS_CACHE_DATE, 0L);

            // commit to preferences
            editor.commit();

            GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    public void enforceVersion() {
        if (isLoaded() && (GenericApplication.getCurrentActivity() != null)) {
            SharedPreferences settings = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
            // Versions are stored as strings and parsed here; a value that isn't an integer makes
            // parseInt throw NumberFormatException out of this method. Without a current activity
            // no dialog can be built, so nothing is checked.
            int updateVersion = Integer.parseInt(settings.getString(UPDATE_VERSION, "0"));
            int messageVersion = Integer.parseInt(settings.getString(MESSAGE_VERSION, "0"));
            int curVersion = GenAppUtils.getAppVersion();
            int dismissedVersion = settings.getInt(DISMISSED_MESSAGE_VERSION, 0);
            long waitTime = settings.getLong(NEXT_DOWNLOAD, new Date().getTime()) - new Date().getTime();
            Log.d("Configuration Manager: enforceVersion: min=%d war=%d cur=%d dis=%d", updateVersion, messageVersion, curVersion, dismissedVersion);
            Log.i("Configuration Manager: next config download in %d seconds", waitTime / 1000L);
            // A required update takes precedence and returns, so the message dialog never appears
            // in the same call. The dialog cannot be cancelled; with no update URL it offers only
            // Exit, otherwise Update as well.
            if (curVersion < updateVersion) {
                final boolean enforced = settings.getString(UPDATE_URL, "").equals("");
                AlertDialog.Builder builder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
                builder.setTitle(R.string.GenGameUpdateRequiredAlertTitle).setMessage(R.string.GenGameUpdateRequiredAlertMessage).setCancelable(false).setNegativeButton(R.string.GenButtonTitleExit, (dialog, id) -> System.exit(0));
                if (!enforced) {
                    builder.setPositiveButton(R.string.GenButtonTitleUpdate, (dialog, id) -> {
                        Uri uri = Uri.parse(settings.getString(UPDATE_URL, ""));
                        GenericApplication.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // Within this branch the condition always holds, so opening the update URL
                        // also exits the app.
                        if (curVersion < updateVersion) {
                            System.exit(0);
                        }

                    });
                }
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Example: current 10, message 12 and dismissed 0 shows the message; Close stores 12
            // as dismissed and hides it until a message version above 12 arrives. Opening the URL
            // records no dismissal, so the message returns on the next call.
            if (curVersion < messageVersion && dismissedVersion < messageVersion) {
                final boolean enforced = settings.getString(MESSAGE_URL, "").equals("");
                AlertDialog.Builder builder = new AlertDialog.Builder(GenericApplication.getCurrentActivity());
                builder.setTitle(settings.getString(MESSAGE_TITLE, "")).setMessage(settings.getString(MESSAGE_BODY, "")).setCancelable(false).setNegativeButton(R.string.GenButtonTitleClose, (dialog, id) -> {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(DISMISSED_MESSAGE_VERSION, messageVersion);
                    editor.apply();
                });
                if (!enforced) {
                    builder.setPositiveButton(R.string.GenButtonTitleUpdate, (dialog, id) -> {
                        Uri uri = Uri.parse(settings.getString(MESSAGE_URL, ""));
                        GenericApplication.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // After the message URL is opened, the app exits only when the version is
                        // also below the required update version.
                        if (curVersion < updateVersion) {
                            System.exit(0);
                        }

                    });
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

    public String getCatalogURL() {
        SharedPreferences configuration = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        return configuration.getString(CATALOG_URL, "");
    }

    public String getMobileNewsURL() {
        SharedPreferences configuration = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        // Holds the root path saved after a complete news download. When the configured news URL
        // is empty or about:blank, it holds that value as written by reloadMobileNewsData, and it
        // is empty when neither has happened.
        return configuration.getString(NEWS_LOCAL_URL, "");
    }

    /**
     * This method downloads Mobile News URL resources locally
     */
    public void reloadMobileNewsData() {
        // Clearing the temporary directory first keeps files from an earlier unfinished list out
        // of the directory that will be renamed into place.
        Log.d("GenConfigurationManager: reloadMobileNewsData");

        // remove temporary
        GenAppUtils.removeDataDir(MOBILE_NEWS_LOCAL_TMP, true);

        SharedPreferences configuration = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configuration.edit();
        String urlString = configuration.getString(NEWS_URL, "");

        if ((urlString.length() != 0) && !urlString.equalsIgnoreCase("about:blank")) {

            // append language to URL string
            String lang = GenAppUtils.getAppCurrentLocale().getLanguage();
            // For any language but English a language parameter is appended, for example
            // language=fr. If decoding the result throws, about:blank is fetched instead.
            if (!lang.equals((new Locale("en")).getLanguage())) {
                Uri.Builder b = Uri.parse(urlString).buildUpon();
                b.appendQueryParameter("language", lang);
                urlString = "about:blank";
                try{
                    urlString = URLDecoder.decode(b.build().toString(), "UTF-8");
                }catch(UnsupportedEncodingException e){
                    // no op
                }
            }

            Log.d("Mobile News URL: %s", urlString);
            // The list is handled by downloadMobileNewsCompleted, which resets its counters and
            // downloads each resource.
            new GenURLConnection(urlString, this.downloadMobileNewsCompleted).execute(urlString);

        } else {
            Log.d("Mobile News no data");
            // With no news URL, the empty or blank value itself becomes the local URL, and a
            // positive cache date moves to now, as after a successful download.
            editor.putString(NEWS_LOCAL_URL, urlString);
            long mobileNewsDate = configuration.getLong(NEWS_CACHE_DATE, 0L);
            if (mobileNewsDate > 0L)
                editor.putLong(NEWS_CACHE_DATE, new Date().getTime());

            editor.commit();
            GenNotificationCenter.getSharedCenter().postNotification("systemConfigUpdated", this, null);
        }

    }
}
