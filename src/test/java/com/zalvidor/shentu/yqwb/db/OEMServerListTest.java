/*
 * Parses one fixed GB2312 server-list document through the OEMServerList singleton and checks the
 * lookups built from it. These cover groups by id, servers by group position, ip entries by id,
 * config values, and test servers that stay hidden until enabled. The singleton is reset before
 * each test so no parsed state leaks between tests. LIST is public so DataManagerTest can load the
 * same document, and the second test shows that empty or malformed input makes parseXML return
 * false.
 */
package com.zalvidor.shentu.yqwb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.testutil.TestFiles;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OEMServerListTest {
    /**
     * The document has two groups (7 with an app id, 3 with a padded name), one ip entry with two
     * host:port pairs, three regular servers of which one is a divider, a test server with client
     * version 5, and a config block.
     */
    public static final String LIST = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<root>\n"
            + "<group id=\"7\" androidid=\"app7\"><name>一区</name></group>\n"
            + "<group id=\"3\"><name> 二区 </name></group>\n"
            + "<ip id=\"1\">hostA:8000;hostB:8001</ip>\n"
            + "<serverlistv2>\n"
            + "<server id=\"11\" ip=\"1\" groupid=\"3\" clientverno=\"0\" res=\"resource2\">S11</server>\n"
            + "<server id=\"12\" ip=\"1\" groupid=\"3\" clientverno=\"0\" res=\"resource3\">S12</server>\n"
            + "<server id=\"13\" ip=\"1\" groupid=\"7\" clientverno=\"0\" res=\"resource2\">分割线</server>\n"
            + "</serverlistv2>\n<serverlistfortest>\n"
            + "<server id=\"90\" ip=\"1\" groupid=\"7\" clientverno=\"5\" res=\"resource2\">T90</server>\n"
            + "</serverlistfortest>\n"
            + "<config><officialupinfo>https://update.example/u/UpdateInfo.xml</officialupinfo><wxappid>wx1</wxappid></config>\n"
            + "</root>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OEMServerList list;

    @Before
    public void setUp() throws Exception {
        // Drops the cached instance so each test parses into empty maps.
        TestFiles.resetSingletons(OEMServerList.class);
        list = OEMServerList.getInstance();
    }

    @Test
    public void parsesGroupsServersTestServersAndConfig() throws Exception {
        // The file is written in GB2312 to match the declared encoding of the Chinese names.
        assertTrue(list.parseXML(TestFiles.write(tmp.newFile("oem.xml"), LIST, "GB2312")));

        assertEquals(2, list.getServerGroups().size());
        // Group names are trimmed of the surrounding spaces.
        assertEquals("二区", list.getGroupNameByID(3));
        assertEquals("app7", list.getAppIDByGroupID(7));
        // servers are keyed by group position and sorted by area id, highest first; the divider is dropped
        assertEquals(2, list.getServers().size());
        // Position 1 is the second group in file order, group 3, and its list starts with S12.
        assertEquals("S12", list.getSereverListByGroupIndex(1).get(0).getName());
        // Group 7's only regular server is the divider, so position 0 has no list at all.
        assertNull(list.getSereverListByGroupIndex(0));
        assertEquals("hostA:8000;hostB:8001", list.getServerIpById(1).getIpPorts());
        assertEquals("https://update.example/u/UpdateInfo.xml", list.getMapInfo("officialupinfo"));
        // The wxappid config value is also copied into a global.
        assertEquals("wx1", GlobalStatus.WechatAPPID);

        // Test servers cannot be found while they are hidden.
        assertNull(list.getServerById(90));
        list.setShowTestSerever(true);
        // Once shown, server 90 resolves with its clientverno of 5.
        assertEquals(5, list.getServerById(90).getClientNo());
        // The test server fills group 7's previously empty position 0.
        assertEquals("T90", list.getSereverListByGroupIndex(0).get(0).getName());
    }

    @Test
    public void brokenOrEmptyFileReturnsFalse() throws Exception {
        // An empty file fails.
        assertFalse(list.parseXML(tmp.newFile("empty.xml")));
        // A non-numeric server id fails the whole parse instead of skipping that one server.
        assertFalse(list.parseXML(TestFiles.write(tmp.newFile("bad.xml"),
                "<root><serverlistv2><server id=\"x\" ip=\"1\" groupid=\"3\" clientverno=\"0\">S</server></serverlistv2></root>")));
        // A mismatched closing tag fails.
        assertFalse(list.parseXML(TestFiles.write(tmp.newFile("cut.xml"), "<root><group id=\"1\"><name>a</nam></group></root>")));
    }
}
