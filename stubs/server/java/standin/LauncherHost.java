/*
 * The launcher's host for a run by hand (README: the start command): starts the stand-in server,
 * runs the launcher under Robolectric from LogoActivity as a user meets it, prints each screen and
 * each dialog or toast text it shows, taps "start game" on the server screen and ends when the
 * game activity runs. Run with: mvn -B test -Dtest=LauncherHost
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.ui.activity.AppActivity;
import com.zalvidor.shentu.yqwb.ui.activity.LogoActivity;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherHost {
    private String lastDialog = "";
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.fromSystemProperties();
        server.start();
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
            say("screen: LogoActivity");
            Intent next = waitForStart(logo);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            say("screen: MainActivity");
            boolean tapped = false;
            Intent game = null;
            long end = System.currentTimeMillis() + 120000;
            while (game == null && System.currentTimeMillis() < end) {
                step();
                if (!tapped && main.getFragmentIndex() == 1 && !ShadowDialog.getLatestDialog().isShowing()) {
                    say("screen: server selection — " + texts(main.findViewById(R.id.content)));
                    say("tap: 开始游戏");
                    main.findViewById(R.id.BtnStartGame2).performClick();
                    tapped = true;
                }
                game = shadowOf(app).getNextStartedActivity();
            }
            if (game == null) {
                throw new AssertionError("the game activity did not start");
            }
            Robolectric.buildActivity(AppActivity.class, game).setup();
            say("screen: AppActivity (game running)");
        } finally {
            server.stop();
        }
    }

    private Intent waitForStart(Activity activity) throws InterruptedException {
        while (true) {
            step();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
    }

    /** Runs what arrived on the main looper and prints a dialog or toast that appeared. */
    private void step() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
        if (!shown.isEmpty() && !shown.equals(lastDialog)) {
            say("dialog: " + shown);
        }
        lastDialog = shown;
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            say("toast: " + texts(toast.getView()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[launcher] " + line);
    }
}
