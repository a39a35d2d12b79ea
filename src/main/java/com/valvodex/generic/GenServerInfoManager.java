/*
 * Keeps one lazily created manager that downloads an XML document from the server, reads the
 * currentUtcTime attribute of its serverInfo element and stores local time minus server time, in
 * milliseconds, in shared preferences. infoConnection serves as an in-flight marker: it is set
 * when a download starts and cleared in the callback, so no second request begins while one is
 * pending. getTimeOffset and getServerDate read the stored offset, which defaults to zero, and
 * subtract it from the local clock. A notification is posted after each stored update.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GenServerInfoManager
{
	private static final String CONNECTION_ID = "server info";
	private static GenServerInfoManager sharedManager = null;
	private GenURLConnection infoConnection;

	private static final String configName = "info";
	private static final String TIME_OFFSET="Time offset";

	public static GenServerInfoManager getSharedManager()
	{
		if(sharedManager == null)
		{
			sharedManager = new GenServerInfoManager();
			// Creating the manager immediately starts the first download through init.
			sharedManager.init();
		}
		return sharedManager;
	}
	
	/////////////////// METHODS ////////////////////////////////////////////////////////////////////////////
	private GenServerInfoManager()
	{
		infoConnection = null;
	}
	
	private void init()
	{
		infoConnection = null;
		performTimedActions();
	}

	public void performTimedActions()
	{
		Log.i("Server Info Manager: performTimedActions. infoConnection is %s.", infoConnection == null ? "null" : "not null");
		if( infoConnection == null ) {
			downloadInfo();
		}
	}
	
	/////////////////// DOWNLOAD INFO //////////////////////////////////////////////
	public void downloadInfo()
	{
		if( infoConnection != null ) {
			return;
		}

		final String fullURL = GenAppUtils.getFullServerURL("serverinfo.aspx");
		Log.i("Server Info Manager: download info from URL: %s", fullURL);
		// The callback clears infoConnection on both failure and success, so a later
		// performTimedActions call can start a new download.
		infoConnection = new GenURLConnection(CONNECTION_ID, (url, success, data) -> {
			if (!success) {
				Log.w("Server Info Manager: download error (URL:%s)", fullURL);
				infoConnection = null;
				return;
			}
			Log.i("Server Info Manager: download success");
			buildInfoDictionary(data);
			infoConnection = null;
		});

		infoConnection.execute(fullURL);
	}
	 
 
    protected void buildInfoDictionary(byte[] dataFile) {
        try {
            String infoString;
            // Strips a UTF-8 byte order mark (bytes EF BB BF) before parsing, if one is present.
            if(               dataFile.length < 3
                    || (dataFile[0] & 0x00ff) != 239
                    || (dataFile[1] & 0x00ff) != 187
                    || (dataFile[2] & 0x00ff) != 191) {
                infoString = new String(dataFile, StandardCharsets.UTF_8);
            } else {
                infoString = new String(dataFile, 3, dataFile.length - 3, StandardCharsets.UTF_8);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader(infoString ));
            int eventType = xpp.getEventType();

            // Page through the elements until we find the serverInfo one
            while ( eventType != XmlPullParser.END_DOCUMENT ) {
                if(eventType == XmlPullParser.START_TAG && "serverInfo".equals(xpp.getName())) {
                    Date curDate = new Date();
                    OffsetDateTime od = OffsetDateTime.parse(xpp.getAttributeValue(null, "currentUtcTime"));
                    Date serverUtcTime = Date.from(od.toInstant());
                    // Example: local time 10:00:05 and server time 10:00:00 store "5000", and
                    // getServerDate then subtracts 5000 ms from the local clock.
                    String timeOffset = Long.toString(curDate.getTime() - serverUtcTime.getTime());
                    Log.i("Server Info Manager: new offset %s", timeOffset);
                    SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(TIME_OFFSET, timeOffset);
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                    GenNotificationCenter.getSharedCenter().postNotification("systemServerInfoUpdated", this, null);
                    break;
                }
                eventType = xpp.next();
            }
        } catch(Exception e) {
            // A missing attribute, a malformed date or bad XML lands here, and the previously
            // stored offset is kept.
            Log.e("Server Info Manager: unable to parse server data. exception %s", e.toString());
        }
    }

	public long getTimeOffset()
	{
		SharedPreferences preferences = GenericApplication.getAppContext().getSharedPreferences(configName, Context.MODE_PRIVATE);
		// Before any successful download, the default "0" makes getServerDate return the local
		// time.
		return Long.parseLong(preferences.getString(TIME_OFFSET, "0"));
	}

	public Date getServerDate() {
	    return new Date(new Date().getTime() - getTimeOffset());
    }
}
