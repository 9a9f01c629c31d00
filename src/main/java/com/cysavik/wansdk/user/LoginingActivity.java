/*
 * Progress screen that performs one login and then shows the outcome. The login is automatic when
 * the is_auto_login extra is true; otherwise it uses the username and password from the intent.
 * Completion of the login stream counts as success and an error as failure, and emitted values are
 * ignored. Both outcomes are reported to WanApi.onLoginListener when one is set, and the screen
 * closes itself afterwards.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.Toaster;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginingActivity extends Activity {

    TextView usernameTextView;
    ImageView statusImageView;
    View loginingView;
    View loginedView;
    private boolean isAutoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_logining"));

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        statusImageView = ResourceUtils.findView(this, "statusImageView");
        loginingView = ResourceUtils.findView(this, "loginingView");
        loginedView = ResourceUtils.findView(this, "loginedView");

        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        usernameTextView.setText(username);
        isAutoLogin = intent.getBooleanExtra("is_auto_login", false);
        if (isAutoLogin) {
            autoLogin();
        } else {
            String password = intent.getStringExtra("password");
            boolean isChecked = intent.getBooleanExtra("is_auto_login_checkbox_checked", false);
            login(username, password, isChecked);
        }
    }

    @Override
    public void onBackPressed() {
    }

    private void autoLogin() {
        UserManager.getInstance().autoLogin()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        success();
                    }

                    @Override
                    public void onError(Throwable e) {
                        failure(e);
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }
                });
    }

    private void login(String username, String password, boolean isChecked) {
        UserManager.getInstance().login(username, password, isChecked)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        success();
                    }

                    @Override
                    public void onError(Throwable e) {
                        failure(e);
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }
                });
    }

    private void success() {
        statusImageView.setImageResource(ResourceUtils.getDrawableId(LoginingActivity.this, "wan_icon_logined"));
        loginingView.setVisibility(View.GONE);
        loginedView.setVisibility(View.VISIBLE);
        if (WanApi.onLoginListener != null) {
            WanApi.onLoginListener.onLoginSuccess(UserManager.getInstance().getPlayer());
        }
        // The logged-in view stays visible for one second before closing; the Handler is created
        // on the main thread, where success runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Result 10000 tells LoginActivity, which starts manual logins with request code
                // 10000, to close as well; for an automatic login no result is set.
                if (!isAutoLogin) {
                    setResult(10000);
                }
                finish();
            }
        }, 1000);
    }

    private void failure(Throwable e) {
        // The error's message is shown as is, so the toast text depends on what UserManager's
        // stream reports.
        Toaster.show(LoginingActivity.this, e.getMessage());
        if (WanApi.onLoginListener != null) {
            WanApi.onLoginListener.onLoginFailure(e);
        }
        // A failed automatic login opens LoginActivity in a new task so the player can sign in by
        // hand; after a manual failure, finishing without result 10000 leaves the LoginActivity
        // that started this screen open.
        if (isAutoLogin) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

}
