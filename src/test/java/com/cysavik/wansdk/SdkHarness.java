/*
 * Test driver that plays the game's side of the SDK: it builds a Robolectric activity, runs
 * WanApi.init on it and implements the SDK's four listener interfaces, so that each callback it
 * receives becomes a string in events. The constructor applies the caller's setup to the server's
 * AccountService before init, then waits for the /mem/sys_contact request, so a test starts only
 * once init has reached the server. The static helpers find views by resource name through
 * ResourceUtils and drive them. next takes the next started Intent from the shadow application and
 * builds that activity, deliver hands a finished child's result back, and waitForEvent and
 * codeSentTo wait on the recorded events or on server state.
 */
package com.cysavik.wansdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavik.wansdk.api.GetUserCheckCodeListener;
import com.cysavik.wansdk.api.OnLoginListener;
import com.cysavik.wansdk.api.OnLogoutListener;
import com.cysavik.wansdk.api.OnPayListener;
import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.zalvidor.shentu.yqwb.testutil.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.AccountService;
import standin.StandInServer;

/** Drives the SDK as the game does: an activity that calls WanApi, and the SDK's own screens. */
public class SdkHarness implements OnLoginListener, OnLogoutListener, OnPayListener, GetUserCheckCodeListener {
    /**
     * Obtained from StandIn.server(); tests set answers through its accounts() and check which
     * paths the SDK called through its requests().
     */
    public final StandInServer server;
    /**
     * The activity passed to WanApi.init, and later passed to UpdateChecker.check by the update
     * test.
     */
    public final Activity game;
    /** What the SDK reported to the game, oldest first, e.g. "login:10001" or "payFailure:未支付". */
    public final List<String> events = new ArrayList<>();
    /**
     * Latest player from onLoginSuccess; it stays null until a login succeeds.
     */
    public Player player;
    /**
     * Written by both onPaySuccess and onPayFailure, so it holds the latest outcome either way.
     */
    public PayResult payResult;

    public SdkHarness() throws Exception {
        this(accounts -> { });
    }

    /** Sets the stand-in's answers before the game inits the SDK. */
    public SdkHarness(Consumer<AccountService> before) throws Exception {
        server = StandIn.server();
        // Runs before WanApi.init, so any answer the SDK reads during init is already in place.
        before.accept(server.accounts());
        // Makes the shadowed Settings report overlay permission as granted before init runs.
        ShadowSettings.setCanDrawOverlays(true);
        game = Robolectric.setupActivity(Activity.class);
        WanApi.init(game, "1001");
        // Init counts as done only once the server has seen the contact request, so tests don't
        // race init's own traffic.
        StandIn.waitFor("the customer-service contact", () -> server.requests().contains("/mem/sys_contact"));
    }

    /** Builds the next activity the SDK started, waiting for it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Class<T> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the Intent it polled. getNextStartedActivity
        // removes that Intent from the queue, so each started activity is taken only once.
        StandIn.waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // If a different screen was started, this fails with both class names instead of building
        // the wrong activity.
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        // setup runs create, start and resume with the started Intent, so the screen sees the
        // extras the SDK put in it.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Hands the finished child's result to the activity that started it for a result. */
    public static void deliver(Activity caller, Activity child) {
        // The child's own Intent serves as the request Intent, so the caller's onActivityResult
        // receives the child's result code and data.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * A ClassCastException here means the named view is not an EditText.
     */
    public static void type(Activity activity, String view, String text) {
        ((EditText) ResourceUtils.findView(activity, view)).setText(text);
    }

    public static void click(Activity activity, String view) {
        View v = ResourceUtils.findView(activity, view);
        v.performClick();
    }

    public static String text(Activity activity, String view) {
        return ((TextView) ResourceUtils.findView(activity, view)).getText().toString();
    }

    public static String toast() {
        // Returns only the newest toast; codeSentTo resets it so an old message can't match twice.
        return ShadowToast.getTextOfLatestToast();
    }

    public void waitForEvent(String prefix) throws InterruptedException {
        // Any recorded event counts, not just the newest. For example, with "payCancel" and
        // "pay:7" recorded, waitForEvent("pay:") returns.
        StandIn.waitFor(prefix, () -> {
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Waits until the screen has the reply to its code request, and returns the code the stand-in sent. */
    public String codeSentTo(String mobile) throws InterruptedException {
        // Both must hold: the server has stored a code for the number, and the latest toast says
        // the code was sent, so the screen has handled the reply.
        StandIn.waitFor("a code for " + mobile, () -> server.accounts().code(mobile) != null && "验证码已发送".equals(toast()));
        // Cleared so a later call waits for a fresh toast instead of matching this one.
        ShadowToast.reset();
        return server.accounts().code(mobile);
    }

    @Override
    public void onLoginSuccess(Player player) {
        this.player = player;
        // A player with uid 10001 is recorded as "login:10001".
        events.add("login:" + player.getUid());
    }

    @Override
    public void onLoginFailure(Throwable throwable) {
        events.add("loginFailure:" + throwable.getMessage());
    }

    @Override
    public void onLogoutSuccess() {
        events.add("logout");
    }

    @Override
    public void onPaySuccess(PayResult payResult) {
        this.payResult = payResult;
        events.add("pay:" + payResult.getOrderId());
    }

    @Override
    public void onPayFailure(PayResult payResult, Throwable throwable) {
        this.payResult = payResult;
        // A null throwable is recorded as "payFailure:null".
        events.add("payFailure:" + (throwable == null ? null : throwable.getMessage()));
    }

    @Override
    public void onPayCancel() {
        events.add("payCancel");
    }

    @Override
    public void code(String code) {
        events.add("code:" + code);
    }
}
