/*
 * Holds one shared record of the installed app's version and of the server-side version data, and
 * decides whether an upgrade is needed. setClientVersion fills the client fields from the package
 * manager. parseXML fills the server version, download URL, OEM server list, debug flag and
 * so-version URL from a downloaded XML file. isNeedUpgrade compares the two version codes, so both
 * setters must run first; if neither has run, both versions are 0 and no upgrade is reported.
 */
package com.zalvidor.shentu.yqwb.db;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppInfo {
	/**
	 * Created lazily by getInstance; every caller shares this one object and its parsed state.
	 */
	private static AppInfo instance = null;
	
	private int mServerVersion = 0;
	private int mClientVersion = 0;
	private String mClientName = "";
	private boolean mDebugMode = false;
	private String mSoVersionUrl="";
	private String mPackage = "";
	
	private String mAppUrl = "";
	private boolean mIsParsedXml = false;
	private boolean mIsCheckedVersion = false;
	
	private ArrayList<String> mOemSvrLstUrlList = new ArrayList<String>();
	
	private AppInfo() {
		
	}
	
	public static AppInfo getInstance() {
		if ( instance == null) {
			instance = new AppInfo();
		}
		
		return instance;
	}
	
	public int getVersion() {
		return mServerVersion;
	}
	
	public String getAppUrl() {
		return mAppUrl;
	}
	
	/**
	 * An index at or past the end returns an empty string instead of throwing, so callers can loop
	 * up to getOemUrlNum.
	 */
	public String getOemSvrLstUrl(int index) {
		if( index < mOemSvrLstUrlList.size()){
			return mOemSvrLstUrlList.get(index);
		}
		return "";
	}
	
	public int getOemUrlNum() {
		return mOemSvrLstUrlList.size();
	}
	
	public boolean getDebugMode() {
		return mDebugMode;
	}
	
	public String getSoVersionURL() {
		return mSoVersionUrl;
	}
	
	public String getPackage() {
		return mPackage;
	}
	
	/**
	 * If the package lookup throws, the exception is printed and the client fields keep their
	 * previous values (0 and empty strings at first).
	 */
	public void setClientVersion(Activity activity) {
		try {
			PackageManager manager = activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			mClientVersion = info.versionCode;
			mClientName = info.versionName;
			mPackage = info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getVersionName(){
		return mClientName;
	}

	public int getClientVersion() {
		return mClientVersion;
	}
	
	public int getServerVersion() {
		return mServerVersion;
	}
	
	/**
	 * True only when the installed version code is strictly lower: client 5 and server 6 gives
	 * true, while 6 and 6 gives false.
	 */
	public boolean isNeedUpgrade() {
		mIsCheckedVersion = true;

		Tools.log("client version = " + mClientVersion);
		Tools.log("server version = " + mServerVersion);
		
		return getClientVersion() < getServerVersion();
	}
	
	public void parseXML (File xmlFile) { 
		// The flag is set only after the whole document has been read, so a failed parse leaves it
		// false and a later call parses the file again.
		if (!mIsParsedXml) {
		
			try (InputStream inputStream = new FileInputStream(xmlFile)) {
		        
		        XmlPullParserFactory xmlFactoty = XmlPullParserFactory.newInstance();
				xmlFactoty.setNamespaceAware(true);  
				
				XmlPullParser app = xmlFactoty.newPullParser();
				app.setInput(inputStream, "GB2312");  
				
				int evenType = app.getEventType();  
				
				String tag;  
				
				while ( evenType != XmlPullParser.END_DOCUMENT) {
					switch (evenType) {  
						case XmlPullParser.START_DOCUMENT:  
							break;  
						case XmlPullParser.START_TAG:  
							tag = app.getName();
							// nextText moves the parser onto the element's end tag, so the next()
							// at the bottom of the loop steps past it.
							if (tag.equals("ver")) {
								mServerVersion = Integer.parseInt(app.nextText());
							}
							else if (tag.equals("url")) {
								mAppUrl = app.nextText();
							}
							else if ( tag.equals("OEMServerList")) {
								// split drops trailing empty pieces, so "a;b;" yields two URLs,
								// but empty element text yields one empty string, which is still
								// added.
								String[] oemSvrLstUrlArr = app.nextText().split(";");
								if ( oemSvrLstUrlArr.length > 0 ) {
									for(int i=0; i < oemSvrLstUrlArr.length; i++) {
										mOemSvrLstUrlList.add(oemSvrLstUrlArr[i]);
									}
								}
							}
							else if ( tag.equals("DebugMode")) {
								// Only the exact text "true" turns debug mode on; "True" or "
								// true" leave it off.
								if ( app.nextText().equals("true")) {
									mDebugMode = true;
								}
								else {
									mDebugMode = false;
								}
							}
							else if ( tag.equals("SoVersion")){
								mSoVersionUrl=app.nextText();
							}

							break;  
						case XmlPullParser.END_TAG:  
							break;  
					}  
					evenType = app.next();
				}
				
				mIsParsedXml = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				// An empty or non-numeric <ver> fails the parse like malformed XML.
				e.printStackTrace();
			}  
		}
	}
	
}
