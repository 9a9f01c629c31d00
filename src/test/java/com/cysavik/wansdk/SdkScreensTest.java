package com.cysavik.wansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.finance.PayCenterActivity;
import com.cysavik.wansdk.finance.WanCoinTopUpActivity;
import com.cysavik.wansdk.mine.IdentityAuthenticationActivity;
import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.mine.ResetMobileActivity;
import com.cysavik.wansdk.mine.SetMobileActivity;
import com.cysavik.wansdk.mine.SetPasswordActivity;
import com.cysavik.wansdk.mine.SettedMobileActivity;
import com.cysavik.wansdk.update.UpdateActivity;
import com.cysavik.wansdk.user.LoginActivity;
import com.cysavik.wansdk.user.LoginingActivity;
import com.cysavik.wansdk.user.RetrievePasswordActivity;
import com.cysavik.wansdk.user.SignUpByMobileActivity;
import com.cysavik.wansdk.user.SignUpByMobileWithIDActivity;
import com.cysavik.wansdk.user.SignUpByUsernameActivity;
import com.cysavik.wansdk.user.SignUpByUsernameWithIDActivity;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.web.WebActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each SDK screen opens with the views it looks up, and the input checks stop bad input before any request. */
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
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void everyScreenOpensWithItsViews() {
        Map<Class<? extends Activity>, String[]> screens = new LinkedHashMap<>();
        screens.put(LoginActivity.class, new String[] {"usernameEditText", "loginButton", "ForgetPasswordButton"});
        screens.put(LoginingActivity.class, new String[] {"usernameTextView", "loginingView", "loginedView"});
        screens.put(RetrievePasswordActivity.class, new String[] {"verificationCodeButton", "submitButton"});
        screens.put(SignUpByMobileActivity.class, new String[] {"verificationCodeButton", "signUpButton"});
        screens.put(SignUpByMobileWithIDActivity.class, new String[] {"realNameEditText", "idNumberEditText"});
        screens.put(SignUpByUsernameActivity.class, new String[] {"usernameEditText", "userTermsTextView"});
        screens.put(SignUpByUsernameWithIDActivity.class, new String[] {"idNumberEditText", "mobileEditText"});
        screens.put(MineActivity.class, new String[] {"balanceTextView", "myWanCoinCardButton", "autoLoginCheckBox"});
        screens.put(IdentityAuthenticationActivity.class, new String[] {"realNameEditText", "submitButton"});
        screens.put(SetMobileActivity.class, new String[] {"mobileEditText", "resetButton"});
        screens.put(SettedMobileActivity.class, new String[] {"mobileTextView", "resetButton"});
        screens.put(ResetMobileActivity.class, new String[] {"verificationCodeEditText", "submitButton"});
        screens.put(SetPasswordActivity.class, new String[] {"oldPasswordEditText", "newPasswordEditText"});
        screens.put(PayCenterActivity.class, new String[] {"wanCardListView", "wanCardLinearLayout", "payButton"});
        screens.put(WanCoinTopUpActivity.class, new String[] {"coinsButton_500", "payMethodRadioGroup"});
        screens.put(WebActivity.class, new String[] {"webView", "titleTextView"});
        screens.put(UpdateActivity.class, new String[] {"updateNotesTextView", "downloadProgressBar", "updateButton"});

        for (Map.Entry<Class<? extends Activity>, String[]> screen : screens.entrySet()) {
            Intent intent = new Intent().putExtra("url", "about:blank").putExtra("note", "新版本");
            Activity activity = open(screen.getKey(), intent);
            for (String view : screen.getValue()) {
                assertNotNull(screen.getKey().getSimpleName() + " " + view, ResourceUtils.findView(activity, view));
            }
        }
    }

    private static void type(Activity activity, String view, String text) {
        ((EditText) ResourceUtils.findView(activity, view)).setText(text);
    }

    private static String click(Activity activity, String button) {
        ((Button) ResourceUtils.findView(activity, button)).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void inputChecksShowTheirMessageBeforeAnyRequest() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, "usernameEditText", "abcd");
        assertEquals("请输入5位以上用户名或手机号", click(login, "loginButton"));
        type(login, "usernameEditText", "abcde");
        type(login, "passwordEditText", "12345");
        assertEquals("密码要求6-14位字母或数字，注意区分大小写", click(login, "loginButton"));

        IdentityAuthenticationActivity identity = open(IdentityAuthenticationActivity.class, new Intent());
        type(identity, "realNameEditText", "  ");
        assertEquals("请输入真实姓名", click(identity, "submitButton"));

        SignUpByUsernameWithIDActivity signUp = open(SignUpByUsernameWithIDActivity.class, new Intent());
        type(signUp, "usernameEditText", "player1");
        type(signUp, "passwordEditText", "secret1");
        type(signUp, "realNameEditText", "张三");
        type(signUp, "idNumberEditText", "110101199003071234");
        assertEquals("身份证无效", click(signUp, "signUpButton"));
    }
}
