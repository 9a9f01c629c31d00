/*
 * Keeps an in-memory, most-recent-first list of servers the user logged into and stores it as an
 * XML file under the writable path. Each entry is a map keyed by GameID, GroupName, StartTime,
 * GroupDir, OEMUrl, ServerID, ServerName, Res and AppID. parseXml loads the file into
 * mGameArrayList, and the getters and lookups read that list with index 0 as the latest entry.
 * addMap, updateMap, deleteMap and AdjustIndexToFirst change only the in-memory list, and saveXml
 * writes the whole list back. getInstance creates one shared instance lazily.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RecentLoginServerList {

	/**
	 * Created lazily by getInstance; every caller shares this one list.
	 */
	private static RecentLoginServerList instance = null;
	/**
	 * Index 0 is the most recent entry; addMap and AdjustIndexToFirst put entries there.
	 */
	ArrayList<Map<String, String>> mGameArrayList;
	/**
	 * Set only after a full parse of an existing file, so a missing file or a failed parse leaves
	 * it false and the next parseXml call tries again.
	 */
	private boolean mIsParsedXml;
	
	private RecentLoginServerList() {
		mGameArrayList = new ArrayList<Map<String, String>>();	
		mIsParsedXml = false;
	}
	
	public static RecentLoginServerList getInstance() {
		if (instance == null) {
			instance = new RecentLoginServerList();
		}
		return instance;
	}
	
	public ArrayList<Map<String, String>> getArrayList() {
		return mGameArrayList;
	}
	
	public String getAgentOemUrl(int index) {
		
		// Only the upper bound is checked: an index past the end gives "", but a negative index
		// makes get throw.
		return (index < mGameArrayList.size()) ? mGameArrayList.get(index).get("OEMUrl") : "";
	}
	
	public String getGameID(int index) {
		return (index < mGameArrayList.size()) ? mGameArrayList.get(index).get("GameID") : "";
	}
	
	public int getServerIndex(String serverID) {
		// Returns -1 when no entry has this ServerID; entries without the key are skipped.
		int index = -1;
		for (int i=0; i<mGameArrayList.size(); i++) {
			if (mGameArrayList.get(i).containsKey("ServerID") && 
					mGameArrayList.get(i).get("ServerID").equals(serverID)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Moves entry i to the front and keeps the others in order, e.g. [A,B,C] with i=2 becomes
	 * [C,A,B]; i must be a valid index.
	 */
	public void AdjustIndexToFirst(int i) {
		Map<String, String> tempMap = mGameArrayList.get(i);
		mGameArrayList.remove(i);
		mGameArrayList.add(0, tempMap);
	}
	
	public String getLatestGroupName() {
		// These latest-entry getters return "" for an empty list, but return null when the front
		// entry was parsed without that attribute.
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("GroupName") : "";
	}
	
	public String getLatestSeverName() {
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("ServerName") : "";
	}
	
	public String getLatestResType() {
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("Res") : "";
	}
	
	public String getLatestGroupDir() {
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("GroupDir") : "";
	}
	
	
	public String getLatestOEMSeverList() {
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("OEMUrl") : "";
	}
	
	public String getLatestServerID() {
		return (mGameArrayList.size() > 0) ? mGameArrayList.get(0).get("ServerID") : "";
	}
	
	public void deleteMap(int index) {
		// Indices at or past the end are ignored instead of throwing.
		if (mGameArrayList.size() > index) {
			mGameArrayList.remove(index);
		}
	}
	
	public void updateMap(String selectGameID, String groupName, String startTime, String groupDir, 
			String oemUrl, String serverID, String serverName, String serverRes, String appID) {

		// Unlike getServerIndex this loop does not test containsKey, so it relies on every entry
		// holding a ServerID value.
		int index = -1;
		for (int i=0; i<mGameArrayList.size(); i++) {
			if (mGameArrayList.get(i).get("ServerID").equals(serverID)) {
				index = i;
				break;
			}
		}
		
		// Updates the entry in place without moving it to the front; if no entry has serverID,
		// nothing is added.
		if (index != -1) {
			Map<String, String> tmpMap = mGameArrayList.get(index);
			tmpMap.put("GameID", selectGameID);
			tmpMap.put("GroupName", groupName);
			tmpMap.put("StartTime", startTime);
			tmpMap.put("GroupDir", groupDir);
			tmpMap.put("OEMUrl", oemUrl);
			tmpMap.put("ServerID", serverID);
			tmpMap.put("ServerName", serverName);
			tmpMap.put("Res", serverRes);
			tmpMap.put("AppID", appID);
		}
	}
	
	public void addMap(String selectGameID, String groupName, String startTime, String groupDir, 
			String oemUrl, String serverID, String serverName, String serverRes, String appID) {
		
		// With 11 entries, index 10 is removed, leaving 10, and the new entry makes 11 again; with
		// 10 or fewer nothing is removed, so this method never grows the list past 11.
		if (mGameArrayList.size() > 10 ) {
			mGameArrayList.remove(10);
		}
		
		// There is no check for an existing entry with the same ServerID, so calling this for a
		// known server adds a second entry for it.
		Map<String, String> latestMap = new HashMap<String, String>();
		latestMap.put("GameID",selectGameID);
		latestMap.put("GroupName", groupName);
		latestMap.put("StartTime", startTime);
		latestMap.put("GroupDir", groupDir);
		latestMap.put("OEMUrl", oemUrl);
		latestMap.put("ServerID", serverID);
		latestMap.put("ServerName", serverName);
		latestMap.put("Res", serverRes);
		latestMap.put("AppID", appID);
		
		mGameArrayList.add(0, latestMap);
	}
	
	public String getPath() {
		return MainApplication.getInstance().getWritablePath() + "/RecentLoginAgentList.xml";
	}
	
	public boolean isFileExist() {
		String path = getPath();
		File f = new File(path);
		return f.exists();	
	}
	
	public boolean hasRecentAgent() {
		boolean hasAgent = false;
		if (isFileExist()) {
			// Parsing happens as a side effect, so the list is filled once this returns true.
			parseXml();
			if (mGameArrayList.size() > 0) {
				hasAgent = true;
			}
		}
		return hasAgent;	
	}
	
	public ArrayList<String> getGroupNameList() {
		ArrayList<String> groupList = new ArrayList<String>();
		
		for (int i=0; i<mGameArrayList.size(); i++) {
			String name = mGameArrayList.get(i).get("GroupName");
			
			// Keeps distinct group names in first-seen order, which is most recent first.
			if (!groupList.contains(name)) {
				groupList.add(mGameArrayList.get(i).get("GroupName"));
			}
		}
		return groupList;
	}
	
	public ArrayList<String> getServerList(String groupName) {
		ArrayList<String> serverList = new ArrayList<String>();
		
		for (int i=0; i<mGameArrayList.size(); i++) {
			if (mGameArrayList.get(i).get("GroupName").equals(groupName)) {
				// Server names come out in list order, most recent first.
				serverList.add(mGameArrayList.get(i).get("ServerName"));
			}
		}
		return serverList;
	}
	
	public ArrayList<String> getAllServerList() {
		ArrayList<String> serverList = new ArrayList<String>();
		
		for (int i=0; i<mGameArrayList.size(); i++) {
			serverList.add(mGameArrayList.get(i).get("ServerName"));
		}
		
		return serverList;
	}
	
	public String getServerIDByServerName(String serverName) {
		// Returns the ID of the first, most recent, entry with this name, or "" if none matches.
		String serverID = "";
		for (int i=0; i<mGameArrayList.size(); i++) {
			if (mGameArrayList.get(i).get("ServerName").equals(serverName)) {
				serverID = mGameArrayList.get(i).get("ServerID");
				break;
			}
		}
		return serverID;
	}
	
	public void parseXml() {
		// After one successful parse, later calls return at once and never reread the file.
		if (!mIsParsedXml) {
			InputStream inputStream = null;
			try {
				File file = new File(getPath());
				if (file.exists()) {
					inputStream = new FileInputStream(file);
			
					XmlPullParserFactory xmlFactoty = XmlPullParserFactory.newInstance();
					xmlFactoty.setNamespaceAware(true);
					XmlPullParser parser = xmlFactoty.newPullParser();
			
					// Read as GB2312, the same encoding saveXml writes, so non-ASCII names survive
					// the round trip.
					parser.setInput(inputStream, "GB2312");
					int evenType = parser.getEventType();
    		
					// Cleared only once the file is open and the parser is ready, so entries added
					// in memory before the first parse are replaced by the file's contents.
					mGameArrayList.clear();
					Map<String, String> latestMap;
					while (evenType != XmlPullParser.END_DOCUMENT) {
						switch (evenType) {
						case XmlPullParser.START_TAG:
							// Every item tag is taken, whatever group it sits in; an absent
							// attribute becomes a null value in the map.
							if (parser.getName().equals("item")) {
								latestMap = new HashMap<String, String>();
								latestMap.put("GameID", parser.getAttributeValue(null, "GameID"));
								latestMap.put("GroupName", parser.getAttributeValue(null, "GroupName"));
								latestMap.put("StartTime", parser.getAttributeValue(null, "StartTime"));
								latestMap.put("GroupDir", parser.getAttributeValue(null, "GroupDir"));
								latestMap.put("OEMUrl", parser.getAttributeValue(null, "OEMUrl"));
								latestMap.put("ServerID", parser.getAttributeValue(null, "ServerID"));
								latestMap.put("ServerName", parser.getAttributeValue(null, "ServerName"));
								latestMap.put("Res", parser.getAttributeValue(null, "Res"));
								latestMap.put("AppID", parser.getAttributeValue(null, "AppID"));
								mGameArrayList.add(latestMap);
							}
							break;
						}
						evenType = parser.next();
					}
					// Skipped when an exception is thrown, which leaves the flag false and the
					// list possibly half filled.
					mIsParsedXml = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(inputStream);
			}
		}
	}
	
	
	public void saveXml() {
		FileOutputStream os = null;
		try {
			String path = getPath();
			// The file is rewritten in full from mGameArrayList on every save.
			File f = FileUtil.createFile(path);
    	
			os = new FileOutputStream(f);
    	
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(os, "GB2312");
			// The true argument declares the document standalone.
			xmlSerializer.startDocument("GB2312", true);
			
			xmlSerializer.startTag(null, "root");
				xmlSerializer.attribute("", "desc", "最近登录列表");
				xmlSerializer.attribute("", "ver", "1");
			
				// 只有一个group
				xmlSerializer.startTag(null, "group");
				xmlSerializer.attribute("", "name", "RecentAgentlist");
				xmlSerializer.attribute("", "desc", "");
			
					for (int i=0; i<mGameArrayList.size(); i++) {
					
						Map<String, String> latestMap;
						latestMap = mGameArrayList.get(i);
						xmlSerializer.startTag(null, "item");
					
						xmlSerializer.attribute("", "GameID", latestMap.get("GameID"));
						xmlSerializer.attribute("", "GroupName", latestMap.get("GroupName"));
						xmlSerializer.attribute("", "StartTime", latestMap.get("StartTime"));
						xmlSerializer.attribute("", "GroupDir", latestMap.get("GroupDir"));
						xmlSerializer.attribute("", "OEMUrl", latestMap.get("OEMUrl"));
						xmlSerializer.attribute("", "ServerID", latestMap.get("ServerID"));
						xmlSerializer.attribute("", "ServerName", latestMap.get("ServerName"));
						xmlSerializer.attribute("", "Res", latestMap.get("Res"));
						// An entry read from a file without an AppID attribute holds null here, so
						// it is written as an empty string.
						xmlSerializer.attribute("", "AppID", latestMap.get("AppID") == null ? "" : latestMap.get("AppID"));
					
						xmlSerializer.endTag(null, "item");
					}
				xmlSerializer.endTag(null, "group");	
			xmlSerializer.endTag(null, "root");
			xmlSerializer.endDocument();
			os.flush();
			os.close();
		} catch (Exception e) {
			// Any failure is printed and swallowed, so callers get no sign that the save failed.
			e.printStackTrace();
		} finally {
			FileUtil.close(os);
		}
	}
}
