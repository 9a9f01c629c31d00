/*
 * A short example of the game's part for the SDK (README: the SDK example): WanApi.init, login,
 * pay and logout against the stand-in account host, run under Robolectric. The player's taps on
 * the SDK's own screens are played here too. Run with: mvn -B test -Dtest=SdkExample
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cysavik.wansdk.api.OnLoginListener;
import com.cysavik.wansdk.api.OnLogoutListener;
import com.cysavik.wansdk.api.OnPayListener;
import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.finance.PayCenterActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.utils.ResourceUtils;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final AtomicReference<String> result = new AtomicReference<>();

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.fromSystemProperties();
        server.start();
        try {
            server.accounts().addUser("demo01", "demo123", "13800000000").coin = 1000;
            Activity game = Robolectric.setupActivity(Activity.class);

            WanApi.init(game, "1001");
            WanApi.login(new OnLoginListener() {
                public void onLoginSuccess(Player player) {
                    result.set("logged in, uid " + player.getUid());
                }

                public void onLoginFailure(Throwable throwable) {
                    result.set("login failed: " + throwable.getMessage());
                }
            });
            Activity login = next(LoginActivity.class);
            ((EditText) ResourceUtils.findView(login, "usernameEditText")).setText("demo01");
            ((EditText) ResourceUtils.findView(login, "passwordEditText")).setText("demo123");
            ResourceUtils.findView(login, "loginButton").performClick();
            next(LoginingActivity.class);
            say(await());

            WanApi.pay("order-1", "60元宝", 600, 1, "s1", null, new OnPayListener() {
                public void onPaySuccess(PayResult payResult) {
                    result.set("paid, order " + payResult.getOrderId());
                }

                public void onPayFailure(PayResult payResult, Throwable throwable) {
                    result.set("payment failed: " + throwable.getMessage());
                }

                public void onPayCancel() {
                    result.set("payment cancelled");
                }
            });
            Activity pay = next(PayCenterActivity.class);
            ResourceUtils.findView(pay, "wanCoinCheckBox").performClick();
            ResourceUtils.findView(pay, "payButton").performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            say("dialog: " + shadowOf(confirm).getTitle());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            say(await());

            WanApi.logout(new OnLogoutListener() {
                public void onLogoutSuccess() {
                    result.set("logged out");
                }
            });
            say(await());
        } finally {
            server.stop();
        }
    }

    private Activity next(Class<? extends Activity> expected) throws InterruptedException {
        while (true) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
            idle();
        }
    }

    private String await() throws InterruptedException {
        while (result.get() == null) {
            idle();
        }
        return result.getAndSet(null);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    private static void say(String line) {
        System.out.println("[game] " + line);
    }
}
