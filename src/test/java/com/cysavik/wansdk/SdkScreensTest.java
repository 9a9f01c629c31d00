/*
 * Robolectric tests that open SDK screens directly, after setUp has run WanApi.init, and check the
 * toast each screen shows when its button is pressed with bad input. The local click returns the
 * latest toast, so each assertion reads the message that click produced. tearDown calls
 * WanApi.onDestroy so the init of one test does not carry into the next.
 */
package com.cysavik.wansdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.mine.IdentityAuthenticationActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.SignUpByUsernameWithIDActivity;
import com.cysavik.wansdk.utils.ResourceUtils;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The SDK screens' input checks stop bad input before any request. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    /** The game's onDestroy: the float window goes with the game's activity. */
    @After
    public void tearDown() {
        WanApi.onDestroy();
    }

    @Before
    public void setUp() {
        WanApi.init(Robolectric.setupActivity(Activity.class), "1001");
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume with an empty Intent, so each screen opens with no
        // extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity activity, String view, String text) {
        ((EditText) ResourceUtils.findView(activity, view)).setText(text);
    }

    private static String click(Activity activity, String button) {
        ((Button) ResourceUtils.findView(activity, button)).performClick();
        // If the click showed no toast, this returns an earlier one, or null if none was ever
        // shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void inputChecksShowTheirMessageBeforeAnyRequest() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, "usernameEditText", "abcd");
        // "abcd" is four characters, one short of the five the message asks for.
        assertEquals("请输入5位以上用户名或手机号", click(login, "loginButton"));
        type(login, "usernameEditText", "abcde");
        type(login, "passwordEditText", "12345");
        // With the username now long enough, the five-digit password fails the six-to-fourteen
        // length rule.
        assertEquals("密码要求6-14位字母或数字，注意区分大小写", click(login, "loginButton"));

        IdentityAuthenticationActivity identity = open(IdentityAuthenticationActivity.class, new Intent());
        type(identity, "realNameEditText", "  ");
        // A name made only of spaces is rejected the same way as an empty one.
        assertEquals("请输入真实姓名", click(identity, "submitButton"));

        SignUpByUsernameWithIDActivity signUp = open(SignUpByUsernameWithIDActivity.class, new Intent());
        type(signUp, "usernameEditText", "player1");
        type(signUp, "passwordEditText", "secret1");
        type(signUp, "realNameEditText", "张三");
        type(signUp, "idNumberEditText", "110101199003071234");
        // The other fields pass, so the ID number alone triggers the message.
        assertEquals("身份证无效", click(signUp, "signUpButton"));
    }
}
