/*
 * Robolectric tests that drive the account SDK through WanApi and WanAgent the way the game calls
 * it, then check the screens, the game callbacks and the stored profile. Each test builds an
 * SdkHarness whose server holds the accounts. Each screen the SDK opens is taken from sdk.next,
 * the game's callbacks collect in sdk.events as strings such as "login:" plus a uid, and
 * StandIn.waitFor blocks on a described condition while background requests finish. The logIn,
 * windowView and floatIcon helpers are shared by several tests.
 */
package com.cysavik.wansdk;

import static com.cysavik.wansdk.SdkHarness.click;
import static com.cysavik.wansdk.SdkHarness.deliver;
import static com.cysavik.wansdk.SdkHarness.text;
import static com.cysavik.wansdk.SdkHarness.toast;
import static com.cysavik.wansdk.SdkHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.cysavik.wansdk.api.WanAgent;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.hover.HoverService;
import com.cysavik.wansdk.hover.HoverView;
import com.cysavik.wansdk.mine.IdentityAuthenticationActivity;
import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.mine.ResetMobileActivity;
import com.cysavik.wansdk.mine.SetMobileActivity;
import com.cysavik.wansdk.mine.SetPasswordActivity;
import com.cysavik.wansdk.mine.SettedMobileActivity;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.update.UpdateActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.RetrievePasswordActivity;
import com.cysavik.wansdk.user.SignUpByMobileActivity;
import com.cysavik.wansdk.user.SignUpByUsernameWithIDActivity;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.zalvidor.shentu.yqwb.testutil.StandIn;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.AccountService;

/** The SDK's account calls as the game makes them, against the stand-in account host. */
@RunWith(RobolectricTestRunner.class)
public class SdkAccountTest {

    /** The game's onDestroy: the float window goes with the game's activity. */
    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail.
        WanApi.onDestroy();
    }

    /** The first view of the type that the SDK added to the window manager, or null. */
    static View windowView(Class<? extends View> type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Walks the views the window manager shadow recorded as added and returns the first match
        // in that order.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    /** The float icon that WanApi.init built. */
    static View floatIcon() {
        // The icon is found as the first ImageView added, so any ImageView the SDK added before it
        // would be returned instead.
        return windowView(ImageView.class);
    }

    /** Whether the login screen has taken in the server's real-name setting. */
    private static boolean needsRealName(LoginActivity login) {
        try {
            // A renamed or missing field fails the test with an AssertionError instead of reading
            // as false.
            java.lang.reflect.Field field = LoginActivity.class.getDeclaredField("needSignUpWithID");
            field.setAccessible(true);
            return field.getBoolean(login);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean floatIconShown() {
        View icon = floatIcon();
        // Only VISIBLE counts as shown; GONE, INVISIBLE and an icon that was never added all read
        // as hidden.
        return icon != null && icon.getVisibility() == View.VISIBLE;
    }

    /** Logs in through the SDK's login screen as the game's player would. */
    static LoginActivity logIn(SdkHarness sdk, String username, String password, boolean autoLogin) throws Exception {
        WanApi.login(sdk);
        LoginActivity login = sdk.next(LoginActivity.class);
        type(login, "usernameEditText", username);
        type(login, "passwordEditText", password);
        ((CheckBox) ResourceUtils.findView(login, "autoLoginCheckBox")).setChecked(autoLogin);
        // The click hands off to LoginingActivity, which the next line takes.
        click(login, "loginButton");
        LoginingActivity logining = sdk.next(LoginingActivity.class);
        // Waits first for a callback and then for the progress screen to finish. sdk.events must
        // be empty on entry, or the first wait passes at once, which is why callers clear it
        // before a second login.
        StandIn.waitFor("the login to end", () -> !sdk.events.isEmpty());
        StandIn.waitFor("the login screen to close", logining::isFinishing);
        // Robolectric does not deliver activity results on its own, so deliver passes logining's
        // result to login; isFinishing is only meaningful after this.
        deliver(login, logining);
        return login;
    }

    @Test
    public void initStoresContactBuildsHiddenIconAndChecksPackages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo cheat = new PackageInfo();
        cheat.packageName = "com.example.cheat";
        // Installs the package in the shadow package manager so the SDK's package check finds it.
        shadowOf(app.getPackageManager()).installPackage(cheat);
        // The lambda sets the server's package lists before the harness sets the SDK up.
        SdkHarness sdk = new SdkHarness(accounts -> {
            accounts.simulatorPackages = "com.example.emu,com.example.cheat";
            accounts.plugPackages = "com.example.cheat";
        });
        // The lists arrive in the background, so this waits for both the /mem/wg request and an
        // alert to appear.
        StandIn.waitFor("the package lists", () -> sdk.server.requests().contains("/mem/wg") && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("400-000-0000", UserProfile.getInstance().getCustomerServiceTel());
        assertEquals("800000000", UserProfile.getInstance().getCustomerServiceQQ());
        // init builds the icon hidden; it shows only after a login followed by onResume.
        assertFalse(floatIconShown());
        // one of the two listed packages is installed: fewer than two counts as an emulator
        assertTrue(WanApi.isRunningInEmulator());
        AlertDialog closing = ShadowAlertDialog.getLatestAlertDialog();
        // The installed package is also in plugPackages, which brings up this closing alert.
        assertEquals("检查到外挂程序，请删除后再进入游戏", shadowOf(closing).getMessage().toString());

        PackageInfo emu = new PackageInfo();
        emu.packageName = "com.example.emu";
        shadowOf(app.getPackageManager()).installPackage(emu);
        // A second harness reruns the check with both listed packages now installed, and the wait
        // holds until the emulator check reads false.
        new SdkHarness(accounts -> accounts.simulatorPackages = "com.example.emu,com.example.cheat");
        StandIn.waitFor("the emulator list", () -> !WanApi.isRunningInEmulator());
    }

    @Test
    public void loginReportsThePlayerOrTheServersMessageAndAutoLoginSkipsTheForm() throws Exception {
        SdkHarness sdk = new SdkHarness();
        AccountService.User user = sdk.server.accounts().addUser("player1", "secret1", null);

        // With a wrong password, the failure callback carries the server's message and the form
        // stays open.
        LoginActivity login = logIn(sdk, "player1", "wrong99", false);
        assertEquals("loginFailure:用户名或密码错误", sdk.events.get(0));
        assertFalse(login.isFinishing());

        sdk.events.clear();
        // autoLogin true stores the session that the form-less login below relies on.
        login = logIn(sdk, "player1", "secret1", true);
        assertEquals("login:" + user.uid, sdk.events.get(0));
        assertTrue(login.isFinishing());
        assertEquals(user.uid, UserProfile.getInstance().getUser().getUid());
        assertEquals(user.uid, WanApi.getPlay().getUid());
        // The icon becomes visible only on onResume after a successful login.
        WanApi.onResume();
        assertTrue(floatIconShown());

        // the next login signs in without the form
        sdk.events.clear();
        WanApi.login(sdk);
        // With auto-login stored, login goes straight to LoginingActivity without the form.
        LoginingActivity auto = sdk.next(LoginingActivity.class);
        sdk.waitForEvent("login:" + user.uid);

        // a failed auto-login falls back to the form
        user.password = "changed1";
        // The changed password makes the stored auto-login fail.
        sdk.events.clear();
        WanApi.login(sdk);
        sdk.next(LoginingActivity.class);
        sdk.waitForEvent("loginFailure:用户名或密码错误");
        // After the failed auto-login the SDK opens the form.
        sdk.next(LoginActivity.class);
    }

    @Test
    public void requiredUpdateOpensTheUpdateScreenInsteadOfLogin() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // the shipped version (1) is older than the newest and than the oldest still allowed
        sdk.server.accounts().newestVersion = 2;
        sdk.server.accounts().oldestAllowedVersion = 2;
        sdk.server.accounts().updateNote = "新版本";
        WanApi.login(sdk);
        UpdateActivity update = sdk.next(UpdateActivity.class);
        assertEquals("新版本", text(update, "updateNotesTextView"));
        // Because the oldest allowed version is above the shipped one, the update cannot be
        // skipped and backButton is GONE.
        assertEquals(View.GONE, ResourceUtils.findView(update, "backButton").getVisibility());
    }

    @Test
    public void signUpByUsernameWithIdAndByMobileReportLoginAndCloseTheLoginScreen() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // A needRealName of 1 makes username sign-up lead to the form that also asks for a real
        // name and an ID number.
        sdk.server.accounts().needRealName = 1;
        WanApi.login(sdk);
        LoginActivity login = sdk.next(LoginActivity.class);
        // A final copy for the lambda, since login is reassigned further down.
        LoginActivity first = login;
        // Waits until the screen has read the setting, so that the click below opens the form with
        // the ID fields.
        StandIn.waitFor("the real-name setting", () -> needsRealName(first));
        click(login, "SignUpByUsernameButton");
        SignUpByUsernameWithIDActivity withId = sdk.next(SignUpByUsernameWithIDActivity.class);
        type(withId, "usernameEditText", "player2");
        type(withId, "passwordEditText", "secret2");
        type(withId, "realNameEditText", "张三");
        type(withId, "idNumberEditText", "110101199003071233");
        type(withId, "mobileEditText", "13800000002");
        click(withId, "signUpButton");
        sdk.waitForEvent("login:");
        assertEquals("注册成功", toast());
        // Once the sign-up result arrives, the login screen finishes.
        deliver(login, withId);
        assertTrue(login.isFinishing());
        assertEquals("张三", sdk.server.accounts().user("player2").realName);

        // Turns the real-name requirement off again for the mobile sign-up.
        sdk.server.accounts().needRealName = 0;
        sdk.events.clear();
        WanApi.login(sdk);
        login = sdk.next(LoginActivity.class);
        click(login, "SignUpByMobileButton");
        SignUpByMobileActivity byMobile = sdk.next(SignUpByMobileActivity.class);
        type(byMobile, "mobileEditText", "13800000003");
        click(byMobile, "verificationCodeButton");
        // codeSentTo returns the code the server recorded for that number.
        String code = sdk.codeSentTo("13800000003");
        // The countdown text shows that the code request went through.
        StandIn.waitFor("the countdown", () -> text(byMobile, "verificationCodeButton").endsWith("秒后重试"));
        // Picks a code sure to differ from the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        type(byMobile, "verificationCodeEditText", "000000".equals(code) ? "111111" : "000000");
        type(byMobile, "passwordEditText", "secret3");
        click(byMobile, "signUpButton");
        // A wrong code keeps the form open with an error toast, and the real code then completes
        // the sign-up.
        StandIn.waitFor("the wrong-code message", () -> "验证码错误".equals(toast()));
        type(byMobile, "verificationCodeEditText", code);
        click(byMobile, "signUpButton");
        sdk.waitForEvent("login:");
        // Mobile sign-up stores the account under the number as its username.
        assertNotNull(sdk.server.accounts().user("13800000003"));
    }

    @Test
    public void retrievedPasswordLogsIn() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // The account needs a bound mobile, because the reset code goes to it.
        sdk.server.accounts().addUser("player4", "forgot1", "13800000004");
        WanApi.login(sdk);
        LoginActivity login = sdk.next(LoginActivity.class);
        click(login, "ForgetPasswordButton");
        RetrievePasswordActivity retrieve = sdk.next(RetrievePasswordActivity.class);
        type(retrieve, "mobileEditText", "13800000004");
        click(retrieve, "verificationCodeButton");
        type(retrieve, "verificationCodeEditText", sdk.codeSentTo("13800000004"));
        type(retrieve, "passwordEditText", "newpass4");
        click(retrieve, "submitButton");
        // The retrieve screen finishing marks the reset as done.
        StandIn.waitFor("the new password", retrieve::isFinishing);
        assertEquals("设置密码成功", toast());

        sdk.events.clear();
        // Clearing the events keeps logIn's first wait tied to this login only.
        logIn(sdk, "player4", "newpass4", false);
        assertTrue(sdk.events.get(0).startsWith("login:"));
    }

    @Test
    public void logoutDropsTokenAndPasswordAndHidesTheIcon() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.server.accounts().addUser("player5", "secret5", null);
        logIn(sdk, "player5", "secret5", true);
        WanApi.onResume();
        assertTrue(floatIconShown());

        // The callback, the profile and the icon are all checked right after logout returns, with
        // no wait.
        WanApi.logout(sdk);
        assertEquals("logout", sdk.events.get(sdk.events.size() - 1));
        assertFalse(UserManager.getInstance().isLogined());
        // Logout clears the password and turns auto-login off, so the next login shows the form.
        assertNull(UserProfile.getInstance().getUser().getPassword());
        assertFalse(UserProfile.getInstance().getUser().isAutoLogin());
        assertFalse(floatIconShown());
        WanApi.onResume();
        // Once logged out, onResume no longer brings the icon back.
        assertFalse(floatIconShown());
    }

    @Test
    public void accountScreenRefreshesBalanceAndManagesMobilePasswordAndRealName() throws Exception {
        SdkHarness sdk = new SdkHarness();
        AccountService.User user = sdk.server.accounts().addUser("player6", "secret6", null);
        // The balance shows coin divided by 100: 1234 appears as "12.34".
        user.coin = 1234;
        logIn(sdk, "player6", "secret6", true);

        // the float icon's click opens the account screen
        WanApi.onResume();
        floatIcon().performClick();
        MineActivity mine = sdk.next(MineActivity.class);
        // The balance is fetched in the background, so the test waits for the text.
        StandIn.waitFor("the balance", () -> "12.34".equals(text(mine, "balanceTextView")));
        ((CheckBox) ResourceUtils.findView(mine, "autoLoginCheckBox")).setChecked(false);
        // Unchecking the box on the account screen updates the stored profile at once.
        assertFalse(UserProfile.getInstance().getUser().isAutoLogin());

        click(mine, "setMobileButton");
        SetMobileActivity set = sdk.next(SetMobileActivity.class);
        type(set, "mobileEditText", "13800000006");
        click(set, "verificationCodeButton");
        type(set, "verificationCodeEditText", sdk.codeSentTo("13800000006"));
        click(set, "submitButton");
        // Checks the server's record first, then the saved profile, which updates separately.
        StandIn.waitFor("the bound mobile", () -> "13800000006".equals(user.mobile));
        StandIn.waitFor("the saved mobile", () -> "13800000006".equals(UserProfile.getInstance().getUser().getMobile()));

        // reset: a code to the old number, then one to the new number
        click(mine, "setMobileButton");
        // With a mobile bound, setMobileButton opens the bound-number screen, and its resetButton
        // leads to SetMobileActivity in reset form.
        click(sdk.next(SettedMobileActivity.class), "resetButton");
        SetMobileActivity reset = sdk.next(SetMobileActivity.class);
        // The old number shows masked, keeping its first three and last four digits.
        assertEquals("138****0006", text(reset, "mobileTextView"));
        click(reset, "verificationCodeButton");
        type(reset, "verificationCodeEditText", sdk.codeSentTo("13800000006"));
        // Confirming the code sent to the old number opens the screen for the new number.
        click(reset, "resetButton");
        ResetMobileActivity resetNew = sdk.next(ResetMobileActivity.class);
        type(resetNew, "mobileEditText", "13900000006");
        click(resetNew, "verificationCodeButton");
        type(resetNew, "verificationCodeEditText", sdk.codeSentTo("13900000006"));
        click(resetNew, "submitButton");
        StandIn.waitFor("the new mobile", () -> "13900000006".equals(user.mobile));

        click(mine, "setPasswordButton");
        SetPasswordActivity password = sdk.next(SetPasswordActivity.class);
        type(password, "oldPasswordEditText", "secret6");
        type(password, "newPasswordEditText", "better6");
        click(password, "submitButton");
        StandIn.waitFor("the changed password", password::isFinishing);
        // Changing the password also turns auto-login off in the profile.
        assertEquals("better6", user.password);
        assertFalse(UserProfile.getInstance().getUser().isAutoLogin());

        click(mine, "identityButton");
        IdentityAuthenticationActivity identity = sdk.next(IdentityAuthenticationActivity.class);
        type(identity, "realNameEditText", "李四");
        type(identity, "idNumberEditText", "110101199003071233");
        click(identity, "submitButton");
        StandIn.waitFor("the real name", () -> "李四".equals(user.realName));
        click(mine, "identityButton");
        IdentityAuthenticationActivity again = sdk.next(IdentityAuthenticationActivity.class);
        // The masking keeps the first character of the name, and the first four and last four
        // digits of the ID number, with a star for each hidden character.
        assertEquals("李*", text(again, "realNameTextView"));
        assertEquals("1101**********1233", text(again, "idNumberTextView"));
    }

    @Test
    public void checkCodeReachesTheGameOnceLoggedIn() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.server.accounts().addUser("player7", "secret7", null);
        logIn(sdk, "player7", "secret7", false);
        WanApi.getUserCheckCode(sdk);
        // The check code is the last event: "code:" followed by exactly six digits.
        StandIn.waitFor("the check code", () -> sdk.events.get(sdk.events.size() - 1).matches("code:\\d{6}"));
    }

    @Test
    public void olderAgentShowsTheHoverIconOnceLoggedInAndItOpensTheAccountScreen() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.server.accounts().addUser("player8", "secret8", null);
        // the system's part: the started service hands its binder to whoever binds
        HoverService service = Robolectric.buildService(HoverService.class).create().get();
        // Registers the binder that Robolectric returns to any bindService for HoverService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HoverService.class), service.onBind(new Intent()));
        WanAgent agent = WanAgent.getInstance(sdk.game);
        // initHover starts HoverService, which the next line checks, and idling the main looper
        // runs the queued work before the HoverView is looked up.
        agent.initHover();
        assertEquals(HoverService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        View hover = windowView(HoverView.class);
        agent.showHoverView();
        // Before any login, showHoverView leaves the view GONE.
        assertEquals(View.GONE, hover.getVisibility());

        logIn(sdk, "player8", "secret8", false);
        agent.showHoverView();
        assertEquals(View.VISIBLE, hover.getVisibility());
        ((ViewGroup) hover).getChildAt(0).performClick();
        sdk.next(MineActivity.class);
        // Opening the account screen from the icon hides the hover view.
        assertEquals(View.GONE, hover.getVisibility());

        // a purely sideways drag moves the icon
        agent.showHoverView();
        View icon = ((ViewGroup) hover).getChildAt(0);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 10, 0));
        // The x offset follows the drag: 200 - 10 = 190, with y unchanged at 10.
        assertEquals(190, ((WindowManager.LayoutParams) hover.getLayoutParams()).x);
        // tearDown calls only WanApi.onDestroy, so the agent is torn down here.
        agent.destroy();
    }

}
