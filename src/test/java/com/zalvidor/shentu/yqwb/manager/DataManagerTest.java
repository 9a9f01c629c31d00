/*
 * Tests DataManager writing the selected server into ServerList.xml and into the recent-login
 * list, and its decision on whether the game library must be fetched again. Each test resets the
 * list singletons and loads OEMServerListTest's document from the app's writable path, so servers
 * 11 and 12 of group 3 exist. GlobalStatus.sServerID and sGroupAppID carry the selection into
 * DataManager. Each saved file is then re-read through a freshly reset singleton to show that it
 * persisted.
 */
package com.zalvidor.shentu.yqwb.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.RecentLoginServerList;
import com.zalvidor.shentu.yqwb.db.ServerList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.testutil.TestFiles;
import com.zalvidor.shentu.yqwb.util.MD5Util;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private String writable;

    @Before
    public void setUp() throws Exception {
        // Resets the cached singletons so each test reads only what is on disk.
        TestFiles.resetSingletons(OEMServerList.class, ServerList.class, RecentLoginServerList.class, SoInfo.class);
        writable = MainApplication.getInstance().getWritablePath();
    }

    private void loadServers() throws Exception {
        // Reuses the other test's document so the server ids here match its servers.
        String oem = com.zalvidor.shentu.yqwb.db.OEMServerListTest.LIST;
        OEMServerList.getInstance().parseXML(TestFiles.write(new File(writable, "temp/oem.xml"), oem, "GB2312"));
    }

    @Test
    public void serverListSaveKeepsOtherEntriesAndReplacesAddresses() throws Exception {
        loadServers();
        // An existing file holding an unrelated entry and an old address entry.
        TestFiles.write(new File(writable, "res/ServerList.xml"),
                "<root><group><data name=\"m_Keep\" value=\"kept\"/><data name=\"m_SerInfo\" value=\"old|h|1|1\"/></group></root>");
        GlobalStatus.sServerID = 12;

        // Server 12 is found, so its area, group and addresses replace the old values.
        assertTrue(DataManager.getInstance().saveServerList());

        // Resets and re-parses so the values are read back from disk, not from memory.
        TestFiles.resetSingletons(ServerList.class);
        ServerList list = ServerList.getInstance();
        list.parseXml();
        assertEquals("kept", list.getMapValue("m_Keep"));
        assertEquals("12", list.getMapValue("m_AreaID"));
        // Group 3 is the group of server 12 in the document.
        assertEquals("3", list.getMapValue("m_GroupID"));
        String xml = TestFiles.read(new File(list.getPath()));
        // One m_SerInfo line is written per host:port pair of ip 1, as name|host|port|area;
        // hostA:8000 becomes S12|hostA|8000|12.
        assertTrue(xml.contains("S12|hostA|8000|12") && xml.contains("S12|hostB|8001|12"));
        assertFalse(xml.contains("old|h"));

        GlobalStatus.sServerID = 999;
        // An id that is not in the server list saves nothing and returns false.
        assertFalse(DataManager.getInstance().saveServerList());
    }

    @Test
    public void recentLoginListAddsUpdatesMovesAndRoundTrips() throws Exception {
        loadServers();
        RecentLoginServerList recent = RecentLoginServerList.getInstance();
        GlobalStatus.sServerID = 11;
        DataManager.getInstance().saveRecentServerList();
        GlobalStatus.sServerID = 12;
        GlobalStatus.sGroupAppID = "app3";
        // Saving 11 and then 12 puts 12 in front.
        DataManager.getInstance().saveRecentServerList();
        assertEquals("12", recent.getLatestServerID());

        GlobalStatus.sServerID = 11;
        GlobalStatus.sGroupAppID = null;
        // Saving 11 again brings it back to the front without adding a duplicate, so the list
        // still holds two entries.
        DataManager.getInstance().saveRecentServerList();
        assertEquals(2, recent.getArrayList().size());
        assertEquals("S11", recent.getLatestSeverName());

        // Re-reads the saved file through a new instance.
        TestFiles.resetSingletons(RecentLoginServerList.class);
        RecentLoginServerList reread = RecentLoginServerList.getInstance();
        assertTrue(reread.hasRecentAgent());
        assertEquals("S11", reread.getLatestSeverName());
        // Index 1 is server 12, saved with its resource type and the app id set at that time.
        assertEquals("resource3", reread.getArrayList().get(1).get("Res"));
        assertEquals("app3", reread.getArrayList().get(1).get("AppID"));
        // Server 11 was saved last with a null app id, which reads back as "".
        assertEquals("", reread.getArrayList().get(0).get("AppID"));

        // a server gone from the list is dropped from the recent list
        GlobalStatus.sServerID = 11;
        OEMServerList.getInstance().getServers().clear();
        DataManager.getInstance().saveRecentServerList();
        // With 11 removed, 12 is left as the latest entry.
        assertEquals("12", reread.getLatestServerID());
    }

    @Test
    public void soIsUpgradedUnlessPresentCurrentAndMatching() throws Exception {
        // A real Activity supplies the Context that SharedPreference needs.
        Activity activity = Robolectric.setupActivity(Activity.class);
        DataManager dm = DataManager.getInstance();
        File so = new File(SoInfo.getInstance().getSoPath());
        // With no library file, an upgrade is needed.
        so.delete();
        assertTrue(dm.isUpgradeSo(activity));

        TestFiles.write(so, "game library");
        String md5 = MD5Util.getFileMD5(so);
        // The parsed md5 matches the file just written, but no library version has been stored
        // yet.
        SoInfo.getInstance().parseXML(TestFiles.write(new File(writable, "temp/so.xml"),
                "<so><soVerCode>5</soVerCode><info><armeabi-v7a size=\"12\" md5=\"" + md5 + "\"/></info></so>"));
        // Still true, because no version is stored.
        assertTrue(dm.isUpgradeSo(activity));

        SharedPreference.getInstance().setSoVersion(activity, "4");
        // A stored version of 4, below the parsed 5, still needs an upgrade.
        assertTrue(dm.isUpgradeSo(activity));
        SharedPreference.getInstance().setSoVersion(activity, "5");
        // The upgrade is skipped once the file is present, its md5 matches and the stored version
        // equals the parsed one.
        assertFalse(dm.isUpgradeSo(activity));

        TestFiles.write(so, "changed library");
        // New content breaks the md5 match, so an upgrade is needed again.
        assertTrue(dm.isUpgradeSo(activity));
    }
}
