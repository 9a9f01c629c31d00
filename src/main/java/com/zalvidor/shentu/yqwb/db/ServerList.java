/*
 * Loads ServerList.xml into two in-memory parts: an ordered name-to-value map of settings, and a
 * list of m_SerInfo values. Callers can change both and then write them back. parseXml empties
 * both parts first, so the working order is load, then edit through changeMapValue, clearSerInfo
 * and setServerInfos, then saveXml. Calling saveXml before any load writes only what was set
 * since. Both reading and writing use UTF-8, and the saved file lists every setting ahead of every
 * server entry.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The game's server address table, kept as <writable path>/res/ServerList.xml: each
 * <data name=".." value=".."/> is a setting, and each data named m_SerInfo is one server address
 * "name|host|port|areaId".
 */
public class ServerList {
	private static ServerList instance = null;

	/**
	 * Data tags with this name go to mSerInfos instead of mMap, so the file can hold several of
	 * them; a map would keep only the last.
	 */
	private static final String SER_INFO = "m_SerInfo";

	/**
	 * LinkedHashMap keeps insertion order, so saveXml writes settings in the order they were read
	 * or first added, and putting an existing key keeps its place.
	 */
	private Map<String, String> mMap = new LinkedHashMap<String, String>();
	private ArrayList<String> mSerInfos = new ArrayList<String>();

	private ServerList() {
	}

	public static ServerList getInstance() {
		if (instance == null) {
			instance = new ServerList();
		}
		return instance;
	}

	public String getPath() {
		return MainApplication.getInstance().getWritablePath() + "/res/ServerList.xml";
	}

	/**
	 * Loads whatever the file holds; a missing file leaves the table empty.
	 */
	public void parseXml() {
		mMap.clear();
		mSerInfos.clear();
		File file = new File(getPath());
		if (!file.exists()) {
			return;
		}
		try (InputStream inputStream = new FileInputStream(file)) {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, "UTF-8");
			int evenType = parser.getEventType();
			while (evenType != XmlPullParser.END_DOCUMENT) {
				if (evenType == XmlPullParser.START_TAG && parser.getName().equals("data")) {
					String name = parser.getAttributeValue(null, "name");
					String value = parser.getAttributeValue(null, "value");
					if (SER_INFO.equals(name)) {
						mSerInfos.add(value);
					} else if (name != null) {
						mMap.put(name, value);
					}
				}
				evenType = parser.next();
			}
		} catch (Exception e) {
			// An error partway through the file keeps the entries read before it, since the catch
			// only prints.
			e.printStackTrace();
		}
	}

	public void clearSerInfo() {
		mSerInfos.clear();
	}

	public void setServerInfos(List<String> serverInfos) {
		// Appends rather than replaces, so call clearSerInfo first to swap the whole list.
		mSerInfos.addAll(serverInfos);
	}

	public void changeMapValue(String key, String value) {
		mMap.put(key, value);
	}

	public String getMapValue(String key) {
		return mMap.get(key);
	}

	public boolean saveXml() {
		try {
			// createFile also makes the res folder. If it returns null, the FileOutputStream
			// constructor throws, the catch takes it and the method returns false.
			File file = FileUtil.createFile(getPath());
			FileOutputStream os = new FileOutputStream(file);
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			serializer.setOutput(os, "utf-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "root");
			serializer.attribute("", "desc", "服务器地址表");
			serializer.attribute("", "ver", "1");
			serializer.startTag(null, "group");
			serializer.attribute("", "name", "ServerList");
			for (Map.Entry<String, String> entry : mMap.entrySet()) {
				writeData(serializer, entry.getKey(), entry.getValue());
			}
			for (String info : mSerInfos) {
				writeData(serializer, SER_INFO, info);
			}
			serializer.endTag(null, "group");
			serializer.endTag(null, "root");
			serializer.endDocument();
			os.flush();
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void writeData(XmlSerializer serializer, String name, String value) throws Exception {
		serializer.startTag(null, "data");
		serializer.attribute("", "name", name);
		serializer.attribute("", "value", value == null ? "" : value);
		serializer.endTag(null, "data");
	}
}
