/*
 * Holds a server list read from one XML file in a lazily created shared object: server groups,
 * production and test servers, server address entries and a flat map of config values. parseXML
 * clears all of that, walks the pull-parser events once, uses flags set by section start tags to
 * decide where a server element goes, and on success sorts each group's production servers by area
 * id, highest first. Lookups then read these lists; getServerById and getSereverListByGroupIndex
 * choose test or production data by the isShowTestSerever flag, which can be switched at any time
 * without parsing again.
 */
package com.zalvidor.shentu.yqwb.db;

import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.model.Server;
import com.zalvidor.shentu.yqwb.model.ServerGroup;
import com.zalvidor.shentu.yqwb.model.ServerIP;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OEMServerList {
	private static OEMServerList instance = null;
	private Map<String, String> mConfigMap = new HashMap<String, String>();
	/**
	 * Picks which of the two server sets the lookups use; false by default, so production servers
	 * are returned until setShowTestSerever(true) is called.
	 */
	private boolean isShowTestSerever = false;
	private int mVersion ;
	private String mMD5;
	private String mUrl ;
	private ArrayList<ServerGroup> mServerGroups = new ArrayList<ServerGroup>();
	private ArrayList<Server> mServers = new ArrayList<Server>();
	private ArrayList<Server> mTestServers = new ArrayList<Server>();	
	private ArrayList<ServerIP> mServerIPs = new ArrayList<ServerIP>();
	
	/**
	 * Keyed by a group's position in mServerGroups, not by its id. Example: groups with ids 7 then
	 * 3 give keys 0 and 1, so a server with groupid 3 is stored under key 1.
	 */
	private Map<Integer, List<Server>> mGroupMap = new HashMap<Integer, List<Server>>();
	/**
	 * Same keying as mGroupMap but for test servers; sortServersDescByIDInGroupMap does not
	 * reorder these lists, so they keep file order.
	 */
	private Map<Integer, List<Server>> mTestGroupMap = new HashMap<Integer, List<Server>>();	
	
	private OEMServerList(){
	}
		
	public static OEMServerList getInstance(){
		if(instance == null)
			instance = new OEMServerList();	
		return instance;
	}
	public void setShowTestSerever(boolean isShowTestServer){
		this.isShowTestSerever = isShowTestServer;
	}
	public boolean getShowTestSerever(){
		return isShowTestSerever;
	}
	
	/**
	 * Returns the live lists rather than copies; a caller that edits them changes what every
	 * lookup here sees, and the next parseXML clears the same list objects.
	 */
	public ArrayList<ServerGroup> getServerGroups(){
		return mServerGroups;
	}
	public ArrayList<Server>getServers(){
		return mServers;
	}
	public ArrayList<ServerIP>getServerIPs(){
		return mServerIPs;
	}
	
	/**
	 * Linear scan in parse order; returns an empty string rather than null when no group has the
	 * id, and the first match if ids repeat.
	 */
	public String getGroupNameByID( int groupID){
		String groupName ="";
		for (int i = 0; i < mServerGroups.size(); i++) {					
			if ( mServerGroups.get(i).getId() == groupID) {
				groupName = mServerGroups.get(i).getName();
				break;
			}
		}		
		return groupName;
	}
	
	public String getAppIDByGroupID( int groupID){
		String appID ="";
		for (int i = 0; i < mServerGroups.size(); i++) {					
			if ( mServerGroups.get(i).getId() == groupID) {
				appID = mServerGroups.get(i).getAppID();
				break;
			}
		}		
		return appID;
	}
	/**
	 * ID = 区域编号
	 */
	public Server getServerById(int id){
		Server server =  null;
		
		// Matches on area id; only the set chosen by isShowTestSerever is searched, so a test
		// server is not found while the flag is false, and null comes back when nothing matches.
		if( isShowTestSerever ){
			for (int i = 0; i < mTestServers.size(); i++) {			
				if (mTestServers.get(i).getAreaId() == id) {				
					server = mTestServers.get(i);
					return server;
				}
			}
		}else {
			for (int i = 0; i < mServers.size(); i++) {			
				if (mServers.get(i).getAreaId() == id) {				
					server = mServers.get(i);
					return server;
				}
			}		
		}
		
		
		return null;
		
	}
	/**
	 * ID = 服务器id
	 */
	public ServerIP getServerIpById(int id){
		// Matches the ids parsed from ip elements' id attribute; the first match wins and null
		// means none.
		for (int i = 0; i < mServerIPs.size(); i++) {
			if(  mServerIPs.get(i).getId() ==  id){
				return mServerIPs.get(i);
			}
		}
		return null;
	}
	/**
	 * Replaces the list object itself, so a list obtained earlier from getServerIPs is no longer
	 * the one in use; the next parseXML clears and refills the list passed here.
	 */
	public void setServerIPs( ArrayList<ServerIP> serverIps ){
		mServerIPs = serverIps;
	}

	/**
	 * Keys are the child tag names found inside config; null when that tag was absent.
	 */
	public String getMapInfo(String key){
		return mConfigMap.get(key);
	}
	
	public Map<String ,String> getMap(){
		return mConfigMap;
	}
	public int getVersion(){
		return mVersion;
	}
	
	
	/**
	 * The index is a position in mServerGroups, as used for the group map keys; a group with no
	 * servers in the chosen set gives null, not an empty list.
	 */
	public List<Server> getSereverListByGroupIndex(int index) {
		if(isShowTestSerever){
			if ( mTestGroupMap.containsKey(index)) {
				return mTestGroupMap.get(index);
			}
		}else{
			if ( mGroupMap.containsKey(index)) {
				return mGroupMap.get(index);
			}
		}
		
		return null;
	}
	
	public ServerGroup getServerGroupByName(String name) {
		ServerGroup serverGroup = null;

		for (int i = 0; i < mServerGroups.size(); i++) {
			serverGroup = mServerGroups.get(i);
			// Exact, case-sensitive match; the first group with that name wins.
			if (serverGroup.getName().equals(name)) {
				return serverGroup;
			}
		}
		return null;
	}
	
	public ServerGroup getServerGroupByID(int groupID) {
		ServerGroup serverGroup = null;

		for (int i = 0; i < mServerGroups.size(); i++) {
			serverGroup = mServerGroups.get(i);
			if (serverGroup.getId() == groupID) {
				return serverGroup;
			}
		}
		return null;
	}
	
    /**
     * Files a production server under its group's index in mServerGroups. A group enters that list
     * only when its end tag is parsed, so a server is grouped only if its group came earlier in
     * the file; a server with an unknown groupid stays in mServers but in no group list.
     */
    private void  updateGroupMap( Server server) {
    	int groupId = server.getGroupId() ;
    	int groupIndex = -1 ;
    	for (int i = 0; i < mServerGroups.size(); i++) {					
			if ( mServerGroups.get(i).getId() == groupId) {
				groupIndex = i;
				break;
			}
		}
    	
    	if( groupIndex != -1){
    		if (mGroupMap.containsKey(groupIndex)) {
        		List<Server> tmpList = mGroupMap.get(groupIndex);
        		tmpList.add(server);
            } else {
            	List<Server> tmpList = new ArrayList<Server>();
        		tmpList.add(server);    			
        		mGroupMap.put(groupIndex, tmpList);
            }  
    	}
	}
    
    /**
     * Same steps as updateGroupMap, but the server goes into mTestGroupMap.
     */
    private void  updateTestGroupMap( Server server ) {    	
    	int groupId = server.getGroupId() ;
    	int groupIndex = -1 ;
    	for (int i = 0; i < mServerGroups.size(); i++) {					
			if ( mServerGroups.get(i).getId() == groupId) {
				groupIndex = i;
				break;
			}
		}
    	
    	if( groupIndex != -1){
    		if (mTestGroupMap.containsKey(groupIndex)) {
        		List<Server> tmpList = mTestGroupMap.get(groupIndex);
        		tmpList.add(server);
            } else {
            	List<Server> tmpList = new ArrayList<Server>();
        		tmpList.add(server);    			
        		mTestGroupMap.put(groupIndex, tmpList);
            }  
    	}
	}
    
    /**
     * Sorts each production group list in place, highest area id first, so area ids 3, 10, 7
     * become 10, 7, 3; mServers keeps file order and the test map is not touched.
     */
    public void sortServersDescByIDInGroupMap(){
    	
		for (int key : mGroupMap.keySet()) {
			List<Server> tmpList = mGroupMap.get(key);				
			Collections.sort(tmpList, new Comparator<Server>(){  
		        @Override  
		        public int compare(Server o1, Server o2) {  		            
		            // Equal area ids compare as 0, as the sort's contract asks.
		            return Integer.compare(o2.getAreaId(), o1.getAreaId());  
		        }  
		    });  		
		}
	}
    
    public String getMd5(){
    	return mMD5;
    }
    
    public String getUrl(){
        return mUrl;
    }
	
	/**
	 * A missing or empty file has length 0 and returns false before anything is cleared, so the
	 * previous data stays usable. Past that point all collections are cleared first, so a later
	 * failure returns false with only what was parsed so far.
	 */
	public boolean parseXML(File file ) {	
		if( file.length() == 0)
			return false;		
		try (InputStream inputStream = new FileInputStream(file)) {
			XmlPullParserFactory XmlFactoty = XmlPullParserFactory
					.newInstance();
			XmlFactoty.setNamespaceAware(true);
			XmlPullParser parser = XmlFactoty.newPullParser();
			parser.setInput(inputStream, "GB2312");
			int evenType = parser.getEventType();
			
			// The group whose start tag has been seen but not its end tag; name elements are
			// applied only while one is open.
			ServerGroup serverGroup = null;		
			
			mConfigMap.clear();
			mServerGroups.clear();
			mServers.clear();
			mTestServers.clear();
			mServerIPs.clear();
			mGroupMap.clear();
			mTestGroupMap.clear();
			
			// isShowServer is on inside serverlistv2, isTestServer from the start of
			// serverlistfortest, isConfig inside config; together they decide how a server tag or
			// an otherwise unknown tag is read.
			boolean isShowServer =false;
			boolean isConfig = false;
			boolean isTestServer = false;
			while (evenType != XmlPullParser.END_DOCUMENT) {
				switch (evenType){
				case XmlPullParser.START_TAG:
					String tag = parser.getName().trim();					
					// A group id that is not a number makes Integer.parseInt throw, and the
					// general catch turns that into a false return.
					if (tag.equals("group")) {
						serverGroup = new ServerGroup();
						String id = parser.getAttributeValue(null, "id");					
						serverGroup.setId(Integer.parseInt(Tools.trimString(id)));
						
						String appID = parser.getAttributeValue(null, "androidid");							
						if( null != appID){
							appID = Tools.trimString(appID);
							serverGroup.setAppID(appID);
						}
					}else if (tag.equals("name") && serverGroup != null) {						
						// nextText reads the element's text and stops on its end tag, so the
						// END_TAG case never sees name, ip or server elements read this way.
						String name = Tools.trimString(parser.nextText());
						serverGroup.setName(name);
					} else if( tag.equals("ip")){
						ServerIP serverIP = new ServerIP();						
						serverIP.setId( Integer.parseInt(Tools.trimString(parser.getAttributeValue(null, "id"))));
						String ipports = Tools.trimString(parser.nextText()); //解析全部"255.255.255.255:13579,..."
						serverIP.setIpPorts(ipports);
						mServerIPs.add(serverIP);
					} else if( tag.equals("serverlistfortest")){
						// Opening the test section switches production off, so the order of the
						// sections in the file decides which flag is set.
						isShowServer = false;
						isTestServer = true;
					} else if (tag.equals("serverlistv2")) {						
						isShowServer = true;
					}  
					else if( isShowServer && tag.equals("server") ){
							int areadId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"id")));
							int ipId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"ip")));
							int groupId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"groupid")));
							int clientNo = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"clientverno")));
							String resType = Tools.trimString(parser
									.getAttributeValue(null, "res"));
							String name = Tools.trimString(parser.nextText());
							// A server whose trimmed name equals this marker text is read but kept
							// in neither the server list nor a group.
							if (!name.equals("分割线")) {
								Server server = new Server(ipId, areadId,
										groupId, name, resType, clientNo);
								updateGroupMap(server);// 优化分组select
								mServers.add(server);
							}							
					} else if (isTestServer && tag.equals("server") ) { // 测试服务器							
							int areadId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"id")));
							int ipId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"ip")));
							int groupId = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"groupid")));
							int clientNo = Integer.parseInt(Tools
									.trimString(parser.getAttributeValue(null,
											"clientverno")));
							String resType = Tools.trimString(parser
									.getAttributeValue(null, "res"));
							String name = Tools.trimString(parser.nextText());
							if (!name.equals("分割线")) {
								Server server = new Server(ipId, areadId,
										groupId, name, resType, clientNo);
								updateTestGroupMap(server);// 优化分组select
								mTestServers.add(server);
							}
						Tools.log("test server name = "+name);
					} else if ( tag.equals("config")) {
						isConfig = true;
					} else if ( isConfig ){
						String co = Tools.trimString(parser.nextText());
						if(  tag.equals("wxappid") && co != null ){							
							 Tools.log("tag = "+tag + "  con = "+co);
							 GlobalStatus.WechatAPPID = co;
						}
						if( tag.equals("officialupinfo") || tag.equals("updateserver") ){
							Tools.log("tag = "+tag + "  con = "+co);
							
						}
						mConfigMap.put(tag, co);					
					}
					else if( tag.equals("ver") ){		
					}
					else if ( tag.equals("md5") ){	
					}else if ( tag.equals("url")){	
					}
					
					break;
				case XmlPullParser.END_TAG:
					if((parser.getName().equalsIgnoreCase("group"))
							&& serverGroup != null) {						
						// Groups enter mServerGroups in the order their end tags appear, which
						// fixes the indices used as keys in both group maps.
						mServerGroups.add(serverGroup);
						serverGroup = null;
					} else if ( parser.getName().equalsIgnoreCase("config") && isConfig){
						isConfig = false;
					} else if( (parser.getName().equalsIgnoreCase("serverlistv2"))){
						isShowServer = false;
					}
					break;
				}
				// The advance stays outside the switch so text, comment and other events also move
				// the parser on.
				evenType = parser.next();
			}
		} catch (IOException e) { 
			e.printStackTrace();
			Tools.log("oem IOException");
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Tools.log("oem XmlPullParserException");
			return false;
		} catch (Exception e) {			
			Tools.log("oem Exception");
			return false;
		}
		// Runs only after the whole document has parsed without an exception.
		sortServersDescByIDInGroupMap();
		return true;
	}
	
	
}
