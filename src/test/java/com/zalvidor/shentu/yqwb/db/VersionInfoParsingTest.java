/*
 * Checks the two version parsers. SoInfo reads the game library's version code and name, a test
 * address, and a size and md5 for each CPU type. AppInfo reads the client version file with its
 * package, server-list and library addresses. Both are singletons reset before each test, and
 * AppInfo.isNeedUpgrade turns true here only after a server version above the client's own has
 * been parsed.
 */
package com.zalvidor.shentu.yqwb.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvidor.shentu.yqwb.testutil.TestFiles;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SoVersion.xml and the client version file. */
@RunWith(RobolectricTestRunner.class)
public class VersionInfoParsingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestFiles.resetSingletons(SoInfo.class, AppInfo.class);
    }

    @Test
    public void soInfoReadsVersionAndPerCpuSizeAndMd5() throws Exception {
        SoInfo so = SoInfo.getInstance();
        // Truncated XML fails.
        assertFalse(so.parseXML(TestFiles.write(tmp.newFile("bad.xml"), "<so><soVerCode>3")));
        // A version code that is not a number also fails.
        assertFalse(so.parseXML(TestFiles.write(tmp.newFile("nan.xml"), "<so><soVerCode>x</soVerCode></so>")));
        assertTrue(so.parseXML(TestFiles.write(tmp.newFile("so.xml"),
                "<so><soVerCode>7</soVerCode><soVerName>v7</soVerName><testUrl>https://update.example/t/</testUrl>"
                        + "<info><armeabi-v7a size=\"123\" md5=\"abc\"/><arm64-v8a size=\"9\" md5=\"def\"/></info></so>")));
        assertEquals(7, so.getVersion());
        assertEquals("v7", so.getName());
        assertEquals(123, so.getSize());
        // The size and md5 read without an argument come from the armeabi-v7a entry.
        assertEquals("abc", so.getMD5());
        assertEquals(9, so.getSize("arm64-v8a"));
        // A CPU type missing from info reports size 0.
        assertEquals(0, so.getSize("x86"));
        assertEquals("https://update.example/t/", so.getTestSoUrl());
        // getUrl does not come from this XML; testUrl is the only address that is parsed here.
        assertEquals("https://download.example/so/", so.getUrl());
    }

    @Test
    public void appInfoReadsVersionUrlsAndNeedsUpgradeOnlyBelowServer() throws Exception {
        AppInfo app = AppInfo.getInstance();
        // Before any parse there is no server version, so no upgrade is due.
        assertFalse(app.isNeedUpgrade());
        app.parseXML(TestFiles.write(tmp.newFile("empty.xml"), "<root><ver></ver></root>", "GB2312"));
        // An empty ver element still leaves isNeedUpgrade false.
        assertFalse(app.isNeedUpgrade());
        app.parseXML(TestFiles.write(tmp.newFile("cv.xml"),
                "<?xml version=\"1.0\" encoding=\"GB2312\"?><root><ver>6023</ver><url>https://update.example/a.apk</url>"
                        + "<OEMServerList>https://a/1.xml;https://a/2.xml;</OEMServerList><SoVersion>https://a/so.xml</SoVersion>"
                        + "<DebugMode>True</DebugMode></root>", "GB2312"));
        assertEquals(6023, app.getServerVersion());
        assertEquals("https://update.example/a.apk", app.getAppUrl());
        // Server-list addresses are separated by semicolons, and the trailing semicolon does not
        // add a third entry.
        assertEquals(2, app.getOemUrlNum());
        assertEquals("https://a/2.xml", app.getOemSvrLstUrl(1));
        // An index past the end returns "" instead of throwing.
        assertEquals("", app.getOemSvrLstUrl(2));
        assertEquals("https://a/so.xml", app.getSoVersionURL());
        // DebugMode given as True still reads as false.
        assertFalse(app.getDebugMode());
        // 6023 is above the client's own version, so an upgrade is due.
        assertTrue(app.isNeedUpgrade());
    }
}
