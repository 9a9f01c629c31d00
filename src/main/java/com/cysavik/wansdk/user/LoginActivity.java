/*
 * Login screen that collects a username or mobile number and a password and hands them to
 * LoginingActivity, or opens the sign-up or password-recovery screens. All of those screens are
 * started with request code 10000, and a child that finishes with result 10000 closes this screen
 * as well. On creation it pre-fills the last known account and asks the server, in the background,
 * whether sign-up needs real-name ID. The answer only decides which sign-up screens the buttons
 * open.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends Activity implements View.OnClickListener {

    EditText usernameEditText;
    EditText passwordEditText;
    CheckBox autoLoginCheckBox;
    Button loginButton;
    TextView signUpByMobileButton;
    TextView signUpByUsernameButton;
    TextView forgetPasswordButton;
    boolean needSignUpWithID;//是否需要使用身份证注册

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_login"));

        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        autoLoginCheckBox = ResourceUtils.findView(this, "autoLoginCheckBox");
        loginButton = ResourceUtils.findView(this, "loginButton");
        loginButton.setOnClickListener(this);
        signUpByMobileButton = ResourceUtils.findView(this, "SignUpByMobileButton");
        signUpByMobileButton.setOnClickListener(this);
        signUpByUsernameButton = ResourceUtils.findView(this, "SignUpByUsernameButton");
        signUpByUsernameButton.setOnClickListener(this);
        forgetPasswordButton = ResourceUtils.findView(this, "ForgetPasswordButton");
        forgetPasswordButton.setOnClickListener(this);

        // Prefers the stored username and falls back to the mobile number; if both are null the
        // field stays empty.
        User user = UserManager.getInstance().getUser();
        String username;
        if (user.getUsername() != null) {
            username = user.getUsername();
        } else {
            username = user.getMobile();
        }
        if (username != null) {
            usernameEditText.setText(username);
        }

        // needSignUpWithID stays false until this reply arrives, and also when the request fails
        // or the reply is unsuccessful, so an early tap or a network error leads to the plain
        // sign-up screens.
        UserManager.getInstance().needSignUpWithID()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(NetData netData) {
                        // True only when the reply succeeds and need_real_name equals 1; any other
                        // value, such as 0 or 2, means no ID step.
                        needSignUpWithID = netData.isSuccess() && netData.getInt("need_real_name") == 1;
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be 10000: a child closed without setting that result, such as one left
        // with back, leaves this screen open for another try.
        if (requestCode == 10000 && resultCode == 10000) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == loginButton.getId()) {
            onLoginButtonClicked(view);
        } else if (id == signUpByMobileButton.getId()) {
            Class activityClass;
            if (needSignUpWithID) {
                activityClass = SignUpByMobileWithIDActivity.class;
            } else {
                activityClass = SignUpByMobileActivity.class;
            }
            onIntentButtonClick(activityClass);
        } else if (id == signUpByUsernameButton.getId()) {
            Class activityClass;
            if (needSignUpWithID) {
                activityClass = SignUpByUsernameWithIDActivity.class;
            } else {
                activityClass = SignUpByUsernameActivity.class;
            }
            onIntentButtonClick(activityClass);
        } else if (id == forgetPasswordButton.getId()) {
            onIntentButtonClick(RetrievePasswordActivity.class);
        }
    }

    public void onLoginButtonClicked(View view) {
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        // Only minimum lengths of the trimmed input are checked, username first: a 4-character
        // username shows the username message even if the password is also too short.
        if (username.length() < 5) {
            Toaster.show(this, "请输入5位以上用户名或手机号");
        } else if (password.length() < 6) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
        } else {
            Intent intent = new Intent(this, LoginingActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            // The checkbox value is passed on for LoginingActivity to hand to UserManager.login.
            intent.putExtra("is_auto_login_checkbox_checked", autoLoginCheckBox.isChecked());
            startActivityForResult(intent, 10000);
        }
    }

    public void onIntentButtonClick(Class target) {
        Intent intent = new Intent();
        intent.setClass(this, target);
        // Using the same request code lets onActivityResult close this screen whichever child
        // reports success.
        startActivityForResult(intent, 10000);
    }

}
