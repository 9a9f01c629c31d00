/*
 * Keeps the game's start-up settings in one lazily created shared object and moves them to and
 * from an XML file under res in the application's writable path. parse reads that file if it
 * exists and overwrites a field for each data element whose name attribute it recognises, so
 * defaults stay for anything absent. save rebuilds the whole file with a fixed layout of root,
 * global, class and group elements, and both methods use the same path and the same m_ prefixed
 * names, so every data value save writes is read back by the next parse. Setters change memory
 * only; nothing reaches disk until save is called.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class GameStartSetting {
	/**
	 * Set on the first getInstance call and reused after that; nothing here resets it.
	 */
	private static GameStartSetting instance = null;
	
	/**
	 * Defaults stay until parse finds a matching data element; the boolean-like settings are held
	 * as strings such as "true" and copied from the file as written, while the int ones go through
	 * Integer.parseInt.
	 */
	private int  mResourceType = 0;
	private String mSaveLoginName = "true";
	private String mLoginName = "";
	private String mIsFullScreen = "true";
	private int mScreenSizeIndex = 2;
	private String mUseSkinFrame = "true";
	private int mTerrainWidth = 2;
	private int mTerrainHeight = 4;
	/**
	 * setGridWidth overrides this in memory, and the new value reaches the file only on a later
	 * save.
	 */
	private int mGridWidth = 48;
	private String mPackage= "com.zalvidor.shentu";
	
	private GameStartSetting(){
	}

	/**
	 * Builds the single instance on first call; later calls return the same object, so every
	 * caller shares one set of fields.
	 */
	public static GameStartSetting getInstance(){
		if (instance == null) {  
            instance =new  GameStartSetting();
        }
        return instance;
	}	
	public String getLoginName(){
		return mLoginName;
	}
	
	public void setGridWidth(int width){
		mGridWidth = width;
	}

	public void setPackageName( String p ){
		mPackage = p;
	}
	
	/**
	 * Does nothing if the file is missing, so the defaults stay. Otherwise it walks pull-parser
	 * events to END_DOCUMENT and acts only on START_TAG events for elements named data; root,
	 * global, class and group tags are passed over. Fields change in file order, so if a name
	 * appears twice the later value wins.
	 */
	public void parse(){
		InputStream inputStream = null;
		try {
			// Same path save writes to; both build it from getWritablePath plus
			// /res/GameStartSetting.xml, so changing one without the other breaks the round trip.
			String localPath = MainApplication.getInstance().getWritablePath()+"/res/" +"GameStartSetting"+".xml";		
			File  file = new File(localPath);
			if( file.exists() ) {
				inputStream = new FileInputStream(file);
				XmlPullParserFactory XmlFactoty = XmlPullParserFactory.newInstance();
				XmlFactoty.setNamespaceAware(true);
				XmlPullParser parser = XmlFactoty.newPullParser();
				// Input is decoded as UTF-8, matching the encoding save hands to setOutput.
				parser.setInput(inputStream, "UTF-8");
				int evenType = parser.getEventType();
				while (evenType != XmlPullParser.END_DOCUMENT) {
					switch (evenType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag.equals("data")) {
							
							// A null namespace argument matches the attribute by local name alone,
							// which finds the unprefixed attributes save writes.
							String name = parser.getAttributeValue(null, "name");
							String value  = parser.getAttributeValue(null, "value");
							// Matching is exact and case-sensitive, and unknown names are ignored.
							// Example: name="m_GridWidth" value="64" sets mGridWidth to 64, while
							// a value of "64px" makes parseInt throw NumberFormatException, which
							// neither catch handles, so it leaves parse after the finally closes
							// the stream.
							if( name.equals("m_ResourceType") ){
								mResourceType = Integer.parseInt(value);
							}else if ( name.equals("m_SaveLoginName")  ) {
								mSaveLoginName = value;
							} else if ( name.equals("m_LoginName") ) {
								mLoginName = value;
							} else if ( name.equals("m_ScreenSizeIndex") ) {
								mScreenSizeIndex = Integer.parseInt(value);
							} else if ( name.equals("m_IsFullScreen") ) {
								mIsFullScreen = value;
							} else if( name.equals("m_UseSkinFrame") ){
								mUseSkinFrame = value;
							} else if( name.equals("m_TerrainWidth") ){
								mTerrainWidth = Integer.parseInt(value);
							} else if( name.equals("m_TerrainHeight") ){
								mTerrainHeight = Integer.parseInt(value);
							} else if( name.equals("m_GridWidth") ){
								mGridWidth = Integer.parseInt(value);
							} else if( name.equals("m_Package") ){
								mPackage = value;
							}
						} 
						break;
					}
					// The advance sits outside the switch so every event type, not only START_TAG,
					// moves the parser forward; without it the loop would repeat the same event.
					evenType = parser.next();
				} 				
			}
		} catch (IOException  e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {	
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the no-file case where inputStream is still null.
			FileUtil.close(inputStream);
		}
	}
	
	/**
	 * Returns true when the whole document was written and false if any exception was thrown on
	 * the way; the file is rebuilt each time, so elements not emitted here do not survive a save.
	 */
	public boolean save(){
		boolean ret = true;
		FileOutputStream os = null;
		try{
			String localPath= MainApplication.getInstance().getWritablePath()+"/res/" +"GameStartSetting"+".xml";		
			File newxmlfile = FileUtil.createFile(localPath);
			os = new FileOutputStream(newxmlfile);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer serializer =  factory.newSerializer();
			serializer.setOutput(os,"utf-8");
			
			// The XML declaration names encoding "UTF8" and standalone true, while the stream
			// itself was set to "utf-8" just above.
			serializer.startDocument("UTF8", true); 
			serializer.startTag(null, "root");
			serializer.attribute("", "desc", "游戏初始化");
			serializer.attribute("", "ver", "1");
			
			// parse reads none of the global, class or group wrappers or their type and desc
			// attributes; only each data element's name and value matter to it.
			serializer.startTag(null, "global");
			    serializer.startTag(null, "data");
			    serializer.attribute("", "type", "include");
			    serializer.attribute("", "name", "wtypes.h");
			    serializer.attribute("", "desc", "");
			    serializer.endTag(null, "data");
			    serializer.startTag(null, "data");
			    serializer.attribute("", "type", "include");
			    serializer.attribute("", "name", "ClassInfo.h");
			    serializer.attribute("", "desc", "类自生成所需");
			    serializer.endTag(null, "data");
			    serializer.startTag(null, "data");
			    serializer.attribute("", "type", "includestd");
			    serializer.attribute("", "name", "string");
			    serializer.attribute("", "desc", "");
			    serializer.endTag(null, "data");
			    serializer.startTag(null, "data");
			    serializer.attribute("", "type", "using");
			    serializer.attribute("", "name", "std::string");
			    serializer.attribute("", "desc", "使用std中的名字string");
			    serializer.endTag(null, "data");
			serializer.endTag(null, "global");
	
			serializer.startTag(null, "class");
			    serializer.attribute("", "classfile", "GameStartSetting.h");
			    serializer.attribute("", "name", "GameStartSetting");
			    serializer.attribute("", "desc", "");
				    serializer.startTag(null, "group");
				    serializer.attribute("", "name", "StartSetting");
					serializer.attribute("", "desc", "");
					    // Each setting becomes one data element with type, name, value and desc;
					    // parse keys on name and takes value, so these name strings must match the
					    // ones in parse exactly.
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "int");
					    serializer.attribute("", "name", "m_ResourceType");
					    serializer.attribute("", "value", String.valueOf(mResourceType));
					    serializer.attribute("", "desc", "读取方式");
					    serializer.endTag(null, "data");
						    serializer.startTag(null, "data");
						    serializer.attribute("", "type", "bool");
						    serializer.attribute("", "name", "m_SaveLoginName");
						    serializer.attribute("", "value", String.valueOf(mSaveLoginName));
						    serializer.attribute("", "desc", "保存登录名");
						    serializer.endTag(null, "data");
						    serializer.startTag(null, "data");
						    serializer.attribute("", "type", "string");
						    serializer.attribute("", "name", "m_LoginName");
						    serializer.attribute("", "value", String.valueOf(mLoginName));
						    serializer.attribute("", "desc", "保存登录名");
						    serializer.endTag(null, "data");
			
		    	    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "int");
					    serializer.attribute("", "name", "m_ScreenSizeIndex");
					    serializer.attribute("", "value", "0");
					    serializer.attribute("", "desc", "分辨率");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "bool");
					    serializer.attribute("", "name", "m_IsFullScreen");
					    serializer.attribute("", "value", "true");
					    serializer.attribute("", "desc", "是否全屏");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "bool");
					    serializer.attribute("", "name", "m_UseSkinFrame");
					    serializer.attribute("", "value", "true");
					    serializer.attribute("", "desc", "");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "int");
					    serializer.attribute("", "name", "m_TerrainWidth");
					    serializer.attribute("", "value", String.valueOf(mTerrainWidth));
					    serializer.attribute("", "desc", "");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "int");
					    serializer.attribute("", "name", "m_TerrainHeight");
					    serializer.attribute("", "value", String.valueOf(mTerrainHeight));
					    serializer.attribute("", "desc", "");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "int");
					    serializer.attribute("", "name", "m_GridWidth");
					    serializer.attribute("", "value", String.valueOf(mGridWidth));
					    serializer.attribute("", "desc", "");
					    serializer.endTag(null, "data");
					    serializer.startTag(null, "data");
					    serializer.attribute("", "type", "string");
					    serializer.attribute("", "name", "m_Package");
					    serializer.attribute("", "value", mPackage);
					    serializer.attribute("", "desc", "保存登录名");
					    serializer.endTag(null, "data");  
					    
					serializer.endTag(null, "group");   
			serializer.endTag(null, "class");   
			serializer.endTag(null, "root");   
			serializer.endDocument();
			// Flushing and closing here, before the true return, pushes all serializer output into
			// the file.
			os.flush();
			os.close();
		} catch(Exception e){
			e.printStackTrace();
			ret = false;
		} finally {
			// Closed on every path, a failed write included.
			FileUtil.close(os);
		}	
		return ret;
	}
	
	@Override
	public String toString() {
		return "GameStartSetting [mResourceType=" + mResourceType
				+ ", mSaveLoginName=" + mSaveLoginName + ", mLoginName="
				+ mLoginName + ", mIsFullScreen=" + mIsFullScreen
				+ ", mScreenSizeIndex=" + mScreenSizeIndex + ", mUseSkinFrame="
				+ mUseSkinFrame + ", mTerrainWidth=" + mTerrainWidth
				+ ", mTerrainHeight=" + mTerrainHeight + ", mGridWidth="
				+ mGridWidth + "]";
	}

}
