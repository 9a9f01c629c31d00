/*
 * Drives MainActivity under Robolectric through a whole launch. The launch fetches the client
 * version file, may offer a client update, then downloads and checks the game library, unpacks
 * bundled resources, shows the server screen, and downloads files before starting AppActivity. A
 * local HTTP server answers the update addresses and records each requested path, and tests swap
 * its responses with put to provoke failures. restartProcess clears every singleton and global
 * between phases, so a second launch sees only what the first left on disk. The flow completes
 * asynchronously, so tests wait on conditions with StandIn.waitFor, and alerts are read from the
 * latest dialog.
 */
package com.zalvidor.shentu.yqwb.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.Config;
import com.zalvidor.shentu.yqwb.db.GameStartSetting;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.RecentLoginServerList;
import com.zalvidor.shentu.yqwb.db.ServerList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.db.TestSoInfo;
import com.zalvidor.shentu.yqwb.db.UpdateInfo;
import com.zalvidor.shentu.yqwb.testutil.StandIn;
import com.zalvidor.shentu.yqwb.testutil.TestFiles;
import com.zalvidor.shentu.yqwb.ui.activity.AppActivity;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The launcher's update flow, from MainActivity through DownloadManager against the stand-in update host. */
@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest {
    private StandInServer server;
    private String writable;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        writable = MainApplication.getInstance().getWritablePath();
        // Reports Wi-Fi as connected before the first launch.
        StandIn.setWifi(MainApplication.getInstance(), true);
        // Starts from a clean process state even if an earlier test left singletons or globals
        // set.
        restartProcess();
    }

    /** What a new process starts with: no singletons, default globals. */
    private static void restartProcess() throws Exception {
        // Lists every singleton the launch touches; leaving one out would carry parsed lists or
        // download state into the next launch.
        TestFiles.resetSingletons(AppInfo.class, Config.class, SoInfo.class, TestSoInfo.class, UpdateInfo.class,
                OEMServerList.class, RecentLoginServerList.class, ServerList.class, GameStartSetting.class,
                DownloadManager.class, DialogManager.class);
        // Globals go back to their starting values: no server, not in game, resource2, and an
        // empty app id.
        GlobalStatus.sServerID = 0;
        GlobalStatus.sEnterGame = false;
        GlobalStatus.sResourceType = "resource2";
        GlobalStatus.sGroupAppID = "";
    }

    private static MainActivity launch() {
        // setup runs create, start and resume, which starts the update flow.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The text of the launcher alert on screen, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only dialogs with R.id.TextContent count as launcher alerts, and a dialog that is no
        // longer showing yields null.
        TextView content = dialog == null ? null : dialog.findViewById(R.id.TextContent);
        return content != null && dialog.isShowing() ? content.getText().toString() : null;
    }

    private static void click(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    private static MainActivity launchToServerScreen() throws Exception {
        MainActivity main = launch();
        // Fragment index 1 marks the server screen.
        StandIn.waitFor("the server screen", () -> main.getFragmentIndex() == 1);
        return main;
    }

    private static ListView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    private static String row(ListView list, int position) {
        // Builds the row view straight from the adapter, so rows can be read without laying out
        // the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.TextTitle)).getText().toString();
    }

    private static Intent startedActivity() {
        // Each call consumes the next intent started through the application context.
        return shadowOf(MainApplication.getInstance()).getNextStartedActivity();
    }

    private static byte[] dataFile(String path) throws Exception {
        // Reads the server's own data files from the directory named by the standin.data property,
        // so a response can be restored or edited.
        return Files.readAllBytes(new File(System.getProperty("standin.data"), path).toPath());
    }

    private long requestsOf(String path) {
        // Counts every request for one path, retries included.
        return server.requests().stream().filter(path::equals).count();
    }

    @Test
    public void newerClientIsOfferedDownloadedAndInstalled() throws Exception {
        // Version 6023 is above the client's own, so the launch offers the new client.
        server.put("/mobile/ClientVersion.xml", "<root><ver>6023</ver><url>https://update.example/mobile/shentu.apk</url></root>");
        MainActivity main = launch();
        StandIn.waitFor("the new-client alert", () -> "检测到最新的游戏客户端，是否下载安装".equals(alert()));
        click(R.id.BtnOk);
        // The array lets the lambda keep the installer intent across checks, since each
        // getNextStartedActivity call consumes one intent.
        Intent[] install = new Intent[1];
        StandIn.waitFor("the installer", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            install[0] = next != null ? next : install[0];
            return install[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The downloaded package is handed to the system installer by its MIME type.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file keeps the name from the url.
        assertTrue(new File(install[0].getData().getPath()).getName().equals("shentu.apk"));
    }

    @Test
    public void gameLibraryIsDownloadedCheckedAndStoredThenKept() throws Exception {
        // The first launch downloads the armeabi-v7a library and stores its version and name.
        launchToServerScreen();
        File so = new File(SoInfo.getInstance().getSoPath());
        assertTrue(so.exists());
        assertEquals("1", SharedPreference.getInstance().getSoVersion(MainApplication.getInstance()));
        assertEquals("1.0.1", SharedPreference.getInstance().getSoName(MainApplication.getInstance()));
        assertTrue(server.requests().contains("/so/armeabi-v7a/libcocos2dcpp.so"));

        restartProcess();
        server.reset();
        // The library is stored and matching, so this launch must not request it.
        launchToServerScreen();
        assertFalse(server.requests().contains("/so/armeabi-v7a/libcocos2dcpp.so"));

        // a newer library on the server is fetched again
        restartProcess();
        // Raising the server's library version makes the stored 1 stale.
        server.soVersion = 2;
        launchToServerScreen();
        assertEquals("2", SharedPreference.getInstance().getSoVersion(MainApplication.getInstance()));
    }

    @Test
    public void bundledResourcesAreUnpackedOnce() throws Exception {
        launchToServerScreen();
        // A file taken from the bundled resource2 archive.
        File unpacked = new File(writable, "res/resource2/readme.txt");
        assertTrue(unpacked.exists());
        // The unpacked flag is kept in SharedPreference.
        assertTrue(SharedPreference.getInstance().isResUnzip(MainApplication.getInstance()));

        unpacked.delete();
        restartProcess();
        launchToServerScreen();
        // The flag stops a second unpack, so the deleted file is not restored.
        assertFalse(unpacked.exists());
    }

    @Test
    public void serverScreenShowsGroupsServersAndTestServers() throws Exception {
        // A recent-login file naming server 21 is written before launch, so it fills the left list
        // and is preselected.
        TestFiles.write(new File(writable, "RecentLoginAgentList.xml"),
                "<root><group><item GameID=\"\" GroupName=\"\" ServerID=\"21\" ServerName=\"三服\" Res=\"resource2\"/></group></root>", "GB2312");
        MainActivity main = launchToServerScreen();
        ListView groups = list(main, R.id.ListViewCenter);
        ListView servers = list(main, R.id.ListViewRight);
        assertEquals("三服", row(list(main, R.id.ListViewLeft), 0));
        // The recent entry also becomes the current selection.
        assertEquals(21, GlobalStatus.sServerID);
        assertEquals(2, groups.getAdapter().getCount());
        assertEquals("官方一区", row(groups, 0));
        // the lists refreshed again show the recent login once
        main.changeFragment(1);
        assertEquals(1, list(main, R.id.ListViewLeft).getAdapter().getCount());

        groups.performItemClick(null, 0, 0);
        // Clicking group 0 lists its two regular servers.
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("二服", row(servers, 0));
        servers.performItemClick(null, 1, 1);
        assertEquals(11, GlobalStatus.sServerID);
        // Picking row 1 selects server 11 and sets its group's app id.
        assertEquals("1001", GlobalStatus.sGroupAppID);

        // after the recent login, a slower tap on group 0 selects it again
        list(main, R.id.ListViewLeft).performItemClick(null, 0, 0);
        // Tapping the recent entry brings back server 21.
        assertEquals(21, GlobalStatus.sServerID);
        Thread.sleep(1100);
        // Both real time and the main looper move 1.1 s ahead, so the next tap is not taken as
        // part of a quick series.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        groups.performItemClick(null, 0, 0);
        // Selecting the group picks its first server, 12.
        assertEquals(12, GlobalStatus.sServerID);

        // Three more quick taps make four with the one above, which switches group 0 to the
        // test-server list.
        for (int tap = 1; tap < 4; tap++) {
            groups.performItemClick(null, 0, 0);
        }
        assertEquals(1, servers.getAdapter().getCount());
        assertEquals("测试服", row(servers, 0));
        // The test server is selected as soon as its list appears.
        assertEquals(90, GlobalStatus.sServerID);
    }

    @Test
    public void brokenServerListTriesTheNextAddressThenOffersRetry() throws Exception {
        // The client file names two server-list addresses separated by a semicolon.
        server.put("/mobile/ClientVersion.xml", "<root><ver>6022</ver><SoVersion>https://update.example/mobile/SoVersion.xml</SoVersion>"
                + "<OEMServerList>https://update.example/mobile/OEMServerList.xml;https://update.example/mobile/OEMServerList2.xml</OEMServerList></root>");
        server.put("/mobile/OEMServerList.xml", "");
        // The first address serves an empty body and the second unparsable XML, so both fail.
        server.put("/mobile/OEMServerList2.xml", "<root><group id=\"x\"></root>");
        launch();
        StandIn.waitFor("the retry alert", () -> alert() != null && alert().contains("文件更新失败"));
        // The second address is tried after the first one fails.
        assertTrue(server.requests().contains("/mobile/OEMServerList2.xml"));
        // This code is appended through the enum's string form, not its ordinal as in the other
        // alerts.
        assertEquals("文件更新失败，错误码： " + Constants.ErrorCode.OEMSERVERLIST_SIZE_ZERO, alert());
    }

    @Test
    public void failedDownloadIsRetriedBeforeTheRetryAlert() throws Exception {
        // Nothing is served at this path until the put further down.
        String late = "/mobile/late/OEMServerList.xml";
        server.put("/mobile/ClientVersion.xml", "<root><ver>6022</ver><SoVersion>https://update.example/mobile/SoVersion.xml</SoVersion>"
                + "<OEMServerList>https://update.example" + late + "</OEMServerList></root>");
        MainActivity main = launch();
        StandIn.waitFor("the retry alert", () -> alert() != null && alert().contains("文件更新失败"));
        // Three requests before the alert: the first try and two retries.
        assertEquals(3, requestsOf(late));
        // Only the prefix is checked, not the text after the code.
        assertTrue(alert().startsWith("文件更新失败，错误码：" + Constants.ErrorCode.OEMSERVERLIST_DOWN.ordinal()));

        // the list arrives while the retried download waits: it goes on without an alert
        click(R.id.BtnOk);
        // OK starts a new attempt, and the list is served only once its fourth request has
        // arrived.
        StandIn.waitFor("the fourth request", () -> requestsOf(late) == 4);
        server.put(late, dataFile("mobile/OEMServerList.xml"));
        StandIn.waitFor("the server screen", () -> main.getFragmentIndex() == 1);
        // The fifth request is a retry within that same attempt and gets the list, so no alert
        // appears.
        assertEquals(5, requestsOf(late));
    }

    @Test
    public void updateAddressesComeFromTheServerListConfig() throws Exception {
        // The server list is GB2312, so it is decoded and re-encoded in that charset to edit it.
        String list = new String(dataFile("mobile/OEMServerList.xml"), "GB2312");
        // several update-info addresses: the first is used
        server.put("/mobile/OEMServerList.xml", list.replace("UpdateInfo.xml</officialupinfo>",
                "UpdateInfo.xml;https://backup.example/mobile/UpdateInfo.xml</officialupinfo>").getBytes("GB2312"));
        // With the extended address the start still reaches the game activity.
        launchToServerScreen().findViewById(R.id.BtnStartGame2).performClick();
        StandIn.waitFor("the game activity", () -> startedActivity() != null);

        // no update-server entry: the extra files' link is refused
        restartProcess();
        // Removing the updateserver element leaves the extra-files step without an address.
        server.put("/mobile/OEMServerList.xml", list.replaceAll("<updateserver>.*</updateserver>", "").getBytes("GB2312"));
        launchToServerScreen().findViewById(R.id.BtnStartGame2).performClick();
        // The link alert carries the ordinal of the EXTRA_CATALOG step.
        StandIn.waitFor("the link alert", () -> ("链接错误：" + Constants.DownloadStep.EXTRA_CATALOG.ordinal()).equals(alert()));
    }

    @Test
    public void restoredLauncherShowsTheServerScreenAgain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.waitFor("the server screen", () -> controller.get().getFragmentIndex() == 1);
        // recreate destroys and rebuilds the activity, and the new instance must return to the
        // server screen with both groups loaded.
        controller.recreate();
        MainActivity main = controller.get();
        StandIn.waitFor("the restored server screen", () -> main.getFragmentIndex() == 1 && list(main, R.id.ListViewCenter).getAdapter().getCount() == 2);
    }

    @Test
    public void startGameNeedsAServerThenUpdatesSavesAndStartsTheGame() throws Exception {
        MainActivity main = launchToServerScreen();
        ListView groups = list(main, R.id.ListViewCenter);
        for (int tap = 0; tap < 4; tap++) {
            groups.performItemClick(null, 0, 0);
        }
        // After the four taps on group 0, tapping group 1 leaves no server selected.
        groups.performItemClick(null, 1, 1);
        main.findViewById(R.id.BtnStartGame2).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.TextMessage);
        // Starting with no server selected is refused with a toast.
        assertEquals("请先选择一个游戏版本", toast.getText().toString());

        groups.performItemClick(null, 0, 0);
        for (int tap = 0; tap < 3; tap++) {
            groups.performItemClick(null, 0, 0);
        }
        // After these taps group 0 shows its regular list, where row 1 is server 11.
        list(main, R.id.ListViewRight).performItemClick(null, 1, 1);
        assertEquals(11, GlobalStatus.sServerID);
        main.findViewById(R.id.BtnStartGame2).performClick();
        Intent[] game = new Intent[1];
        // The assignment inside the wait keeps the intent that the check consumed.
        StandIn.waitFor("the game activity", () -> (game[0] = startedActivity()) != null);
        assertEquals(AppActivity.class.getName(), game[0].getComponent().getClassName());

        // Common and resource2 files are fetched, the resource2 zip is not kept as a file,
        // resource3 files are skipped, and extra files land under the server id.
        assertTrue(new File(writable, "res/common.txt").exists());
        assertTrue(new File(writable, "res/resource2/tex/a.txt").exists());
        assertFalse(new File(writable, "res/resource2/pack.zip").exists());
        assertFalse(new File(writable, "res/resource3/hd.txt").exists());
        assertTrue(new File(writable, "res/extra/11/notice.txt").exists());
        // The start settings file is written out with its grid width.
        assertTrue(TestFiles.read(new File(writable, "res/GameStartSetting.xml")).contains("m_GridWidth\" value=\"64\""));
        // ServerList.xml receives server 11's address in name|host|port|area form.
        assertTrue(TestFiles.read(new File(writable, "res/ServerList.xml")).contains("一服|s2.example|7001|11"));
        assertEquals("11", RecentLoginServerList.getInstance().getLatestServerID());

        // the game changed a setting; a second start keeps it and inits the SDK for the preselected recent server's group
        File setting = new File(writable, "res/GameStartSetting.xml");
        // Changes m_ResourceType from 0 to 1 as the game would, before restarting.
        TestFiles.write(setting, TestFiles.read(setting).replace("m_ResourceType\" value=\"0\"", "m_ResourceType\" value=\"1\""));
        restartProcess();
        MainActivity again = launchToServerScreen();
        assertEquals(11, GlobalStatus.sServerID);
        // The recent server 11 is preselected together with its group's app id.
        assertEquals("1001", GlobalStatus.sGroupAppID);
        again.findViewById(R.id.BtnStartGame2).performClick();
        StandIn.waitFor("the game activity", () -> (game[0] = startedActivity()) != null);
        // The second start leaves the changed setting in place.
        assertTrue(TestFiles.read(setting).contains("m_ResourceType\" value=\"1\""));
        ActivityController<AppActivity> gameActivity = Robolectric.buildActivity(AppActivity.class, game[0]).setup();
        // Creating the game activity initialises the SDK with the group's app id 1001.
        assertEquals("1001", WanApi.getAppId());
        // The game activity is destroyed so it does not outlive the test.
        gameActivity.destroy();
    }

    @Test
    public void testServerRunsTheTestLibrarySteps() throws Exception {
        MainActivity main = launchToServerScreen();
        ListView groups = list(main, R.id.ListViewCenter);
        for (int tap = 0; tap < 4; tap++) {
            groups.performItemClick(null, 0, 0);
        }
        // Four taps on group 0 select test server 90.
        assertEquals(90, GlobalStatus.sServerID);
        main.findViewById(R.id.BtnStartGame2).performClick();
        Intent[] game = new Intent[1];
        StandIn.waitFor("the game activity", () -> (game[0] = startedActivity()) != null);
        // The test server fetches its library from the test address and stores that version
        // separately.
        assertTrue(server.requests().contains("/testso/armeabi-v7a/libcocos2dcpp.so"));
        assertEquals("1", SharedPreference.getInstance().getTestSoVersion(MainApplication.getInstance()));
    }

    @Test
    public void wrongMd5RaisesTheRetryAlertWithItsErrorCode() throws Exception {
        // Replaces the full list with one entry whose md5 differs from the served file.
        server.put("/mobile/md5/full.txt", "/res/common.txt,17,00000000000000000000000000000000,1\r\n");
        MainActivity main = launchToServerScreen();
        main.findViewById(R.id.BtnStartGame2).performClick();
        StandIn.waitFor("the retry alert", () -> alert() != null);
        // The alert names the OFFICIAL_MD5 ordinal.
        assertEquals("文件更新失败, 错误码：" + Constants.ErrorCode.OFFICIAL_MD5.ordinal() + ". 是否要重试", alert());
    }

    @Test
    public void unreachableHostOffersRetryThatCarriesOn() throws Exception {
        // With the server stopped, every request fails as if the device were offline.
        server.stop();
        try {
            MainActivity main = launch();
            StandIn.waitFor("the retry alert", () -> alert() != null);
            assertEquals("当前网络不可用, 请检查您的网络设置", alert());
            // The alert's OK button is relabelled to offer a retry.
            assertEquals("重试", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.BtnOk)).getText().toString());

            // Restarting the server before OK lets the retried flow reach the server screen.
            server.start();
            click(R.id.BtnOk);
            StandIn.waitFor("the server screen", () -> main.getFragmentIndex() == 1);
        } finally {
            // Restarted in finally so later tests find the server running even if this test fails.
            server.stop();
            server.start();
        }
    }
}
