/*
 * Reads the bundled config.xml asset into one shared object holding the OEM server list URL, the
 * client version URL, the debug flag and the so-version URL. The getters return their empty
 * defaults until parseXml has run. Unlike AppInfo, it keeps the OEM list as one raw string,
 * decodes the file as UTF-8 and reads the asset again on every call.
 */
package com.zalvidor.shentu.yqwb.db;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
	private static Config instance = null;
	
	private String mOemSvrLstUrl = "";
	private String mClientVersionUrl = "";
	private boolean mDebugMode = false;
	private String mSoVersionUrl="";
	private Config() {
		
	}
	
	public static Config getInstance() {
		if ( instance == null ) {
			instance = new Config();
		}
		
		return instance;
	}
	
	public String getOemSvrLstUrl(){
		return mOemSvrLstUrl;
	}
	
	public String getClientVersionURL() {
		return mClientVersionUrl;
	}
	
	public boolean getDebugMode() {
		return mDebugMode;
	}
	public String getSoVersionURL() {
		return mSoVersionUrl;
	}
	
	/**
	 * Each field is updated when its tag is met, so an error part way through leaves earlier tags
	 * applied and the rest at their previous values; the error is only printed.
	 */
	public void parseXml(Activity activity) {
		try (InputStream inputStream = activity.getAssets().open("config.xml")) {
	        
	        XmlPullParserFactory xmlFactoty = XmlPullParserFactory.newInstance();
			xmlFactoty.setNamespaceAware(true);  
			
			XmlPullParser app = xmlFactoty.newPullParser();
			app.setInput(inputStream, "UTF-8");  
			
			int evenType;  
			
			evenType = app.getEventType();  
			String tag;  
			
			while ( evenType != XmlPullParser.END_DOCUMENT) {
				switch (evenType) {  
					case XmlPullParser.START_DOCUMENT:  
						break;  
					case XmlPullParser.START_TAG:  
						tag = app.getName();
						if ( tag.equals("OEMServerList")) {
							mOemSvrLstUrl = app.nextText(); 
						}
						else if (tag.equals("ClientVersion")) {
							mClientVersionUrl = app.nextText();
						}
						else if ( tag.equals("DebugMode")) {
							// Only the exact text "true" enables debug mode.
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
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}
}
