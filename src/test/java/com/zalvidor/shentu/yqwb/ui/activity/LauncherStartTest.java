/*
 * Robolectric tests of the launcher's screens: LogoActivity handing over to MainActivity and its
 * client version check, the alert dialog buttons, the double back press, and AppActivity loading
 * the native library and taking battery broadcasts. Setup clears the DownloadManager and SoInfo
 * singletons and stops the shared server, so every network step fails at its first request.
 * Teardown waits, then restarts the server for the tests that follow.
 */
package com.zalvidor.shentu.yqwb.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.PlatformSDK;
import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.manager.DownloadManager;
import com.zalvidor.shentu.yqwb.testutil.StandIn;
import com.zalvidor.shentu.yqwb.testutil.TestFiles;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    /**
     * The shared server from StandIn.server(), kept so tearDown can start it again after setUp
     * stopped it.
     */
    private StandInServer server;

    /** No update host here: each launch stays at its first step and leaves nothing running. */
    @Before
    public void setUp() throws Exception {
        // Clearing the singletons first makes each test build new DownloadManager and SoInfo
        // instances. StandIn.server() then starts the server on first use and resets it, and the
        // stop leaves no host to answer.
        TestFiles.resetSingletons(DownloadManager.class, SoInfo.class);
        server = StandIn.server();
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        // a failed step looks at the network after a two-second pause and retries if it is up:
        // keep the host down until then, so the step ends at its alert and no retry outlives the test
        Thread.sleep(2500);
        server.start();
    }

    /**
     * Text of the view with this id in the most recent dialog; this throws if no dialog has been
     * shown or the view is not a TextView.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void logoOpensMainActivityWhichChecksTheClientVersion() throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // LogoActivity does not hand over at once, so this polls every 100 ms for up to five
        // seconds until it has started another activity.
        long end = System.currentTimeMillis() + 5000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            next = shadowOf(logo).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());

        // MainActivity gets the exact intent the logo sent, as on a device.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // the check may already have failed here: look at every dialog shown
        boolean shown = false;
        // The check can fail quickly with the server down, and the progress dialog may then be
        // hidden behind an alert, so every dialog shown is searched rather than only the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView explain = dialog.findViewById(R.id.TextExplain);
            shown |= explain != null && "正在检测最新客户端".equals(explain.getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void alertButtonsRouteToDialogManagerByType() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A RETRY_DOWNLOAD alert labels its OK button with the retry text, and clicking it closes
        // the alert.
        main.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, "重试？");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("重试", ((TextView) alert.findViewById(R.id.BtnOk)).getText().toString());
        alert.findViewById(R.id.BtnOk).performClick();
        // RETRY runs the current step again
        assertFalse(alert.isShowing());
        // The step that runs again shows the progress dialog with the update-check text as the
        // newest dialog.
        assertEquals("正在检查更新", dialogText(R.id.TextExplain));

        main.showAlertDialog(Constants.AlertDialogType.EXIT, "退出？");
        // For an EXIT alert, the cancel button is the one that finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnCancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsOnceShowsTheToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the toast. The second press, made without advancing the
        // clock, falls inside the two-second window and finishes.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.TextMessage);
        assertEquals("再点一次退出游戏", message.getText().toString());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void gameActivityLoadsTheLibrariesAndPassesBatteryStateOn() throws Exception {
        // The native library from the folder in the native.dir property is copied to the path
        // SoInfo reports, replacing any earlier copy, so AppActivity finds it there.
        File so = new File(SoInfo.getInstance().getSoPath());
        Files.copy(new File(System.getProperty("native.dir"), "libcocos2dcpp.so").toPath(), so.toPath(), StandardCopyOption.REPLACE_EXISTING);
        GlobalStatus.sGroupAppID = "";

        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertFalse(game.isFinishing());

        // The broadcast carries level 42 of scale 100 with a charging status. Idling the main
        // looper delivers it, and PlatformSDK then reports 42 and charging.
        MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 42).putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, PlatformSDK.getBatteryLevel());
        assertTrue(PlatformSDK.getBatteryIsCharging());
    }
}
