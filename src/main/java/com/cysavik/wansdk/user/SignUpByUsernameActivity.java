/*
 * Registers an account from a username and a password, with no verification code and no countdown.
 * onCreate binds the views by name and routes the back, sign-up and terms clicks through onClick.
 * Sign-up requires at least 5 characters for the username and 6 for the password, then runs
 * UserManager.signUpByUsername on an IO thread and handles the result on the main thread. On
 * completion it informs WanApi's login listener, sets result 10000 and closes; on error it shows
 * the exception message.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.URLConfig;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignUpByUsernameActivity extends Activity implements View.OnClickListener {
    EditText usernameEditText;
    EditText passwordEditText;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views come from this layout by name, so the strings below must match its ids.
        int contentView = ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_username");
        setContentView(contentView);

        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);

        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back, sign-up and terms views are wired to this listener; any other id falls
        // through and nothing happens.
        int id = v.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == signUpButton.getId()) {
            onSignUpButtonClick(v);
        } else if (id == userTermsTextView.getId()) {
            onUserTermsTextViewClick(v);
        }
    }


    /**
     * Both values are trimmed before their lengths are checked, so "ab cd" with spaces around it
     * counts as 5 characters and passes, while a username of spaces alone counts as 0 and fails.
     */
    public void onSignUpButtonClick(View view) {
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        if (username.length() < 5) {
            Toaster.show(this, "请输入5位以上用户名");
            return;
        }

        if (password.length() < 6) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
            return;
        }

        // Both onCompleted and onError hide the loading dialog.
        LoadingDialog.show(this);

        Observable<NetData> observable = UserManager.getInstance().signUpByUsername(username, password);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameActivity.this, "注册成功");
                        if (WanApi.onLoginListener != null) {
                            WanApi.onLoginListener.onLoginSuccess(UserManager.getInstance().getPlayer());
                        }

                        // A caller waiting for a result sees 10000 when registration has
                        // succeeded.
                        setResult(10000);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData json) {
                    }
                });
    }


    public void onUserTermsTextViewClick(View view) {
        // The terms page opens in WebActivity with its heading and full URL passed as the "title"
        // and "url" extras.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "一起玩吧用户协议");
        intent.putExtra("url", URLConfig.fullUrl(URLConfig.URL_USER_TERMS));
        startActivity(intent);
    }

}
