/*
 * Second step of changing the bound phone number. It collects a new mobile and an SMS code, plus
 * an earlier code passed in as the "verificationCode" Intent extra. Requesting a code sends step 2
 * and the mobile, and only a successful reply starts a 60-second countdown that disables the code
 * button. Submitting checks the input and calls UserManager.resetMobile with the new and old
 * codes. On success it stores the new mobile, clears auto-login, saves the User and returns result
 * 10000. onDestroy stops any running countdown.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetMobileActivity extends Activity implements View.OnClickListener{

    ImageButton backButton;
    Button verificationCodeButton;
    Button submitButton;
    EditText mobileEditText;
    EditText verificationCodeEditText;

    String oldVerificationCode;

    Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_reset_mobile"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");

        // getStringExtra returns null when the extra is absent, and this value is passed to
        // resetMobile unchanged.
        oldVerificationCode = getIntent().getStringExtra("verificationCode");
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three buttons, and the clicked view's id picks the handler.
        int id = v.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(v);
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(v);
        }
    }

    private void onSubmitButtonClicked(View v) {
        final String mobile = mobileEditText.getText().toString().trim();
        final String verificationCode = verificationCodeEditText.getText().toString().trim();
        // Only the length is checked. An empty mobile and one under 11 characters get different
        // messages, longer input passes, and a code must have at least 4 characters.
        if (mobile.length() == 0) {
            Toaster.show(this, "手机号不能为空");
        } else if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
        } else if (verificationCode.length() < 4) {
            Toaster.show(this, "验证码输入不正确");
        } else {
            // The dialog is closed in onCompleted or onError, whichever ends the stream.
            LoadingDialog.show(this);

            UserManager.getInstance().resetMobile(mobile, verificationCode, oldVerificationCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetData>() {
                        @Override
                        public void onCompleted() {
                            LoadingDialog.hide();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.hide();
                            Toaster.show(ResetMobileActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            if (netData.isSuccess()) {
                                Toaster.show(ResetMobileActivity.this, "更换手机号成功");

                                // On success the new mobile is written into the User and
                                // auto-login is turned off before saving, so the stored profile no
                                // longer logs in automatically.
                                User user = UserManager.getInstance().getUser();
                                user.setMobile(mobile);
                                user.setAutoLogin(false);
                                UserProfile.getInstance()
                                        .setUser(user)
                                        .save();

                                // Result code 10000 tells the caller the number was changed.
                                setResult(10000);
                                finish();
                            } else {
                                Toaster.show(ResetMobileActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }

    private void onVerificationCodeButtonClick(View v) {
        String mobile = mobileEditText.getText().toString().trim();

        if (mobile.length() == 0) {
            Toaster.show(this, "手机号不能为空");
        } else if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
        } else {
            HashMap<String, Object> params = new HashMap<>();
            // "step" is sent as 2 alongside the mobile, marking this request as the second step of
            // the change.
            params.put("step", 2);
            params.put("mobile", mobile);

            OneHttpClient.getInstance()
                    .verificationCodeForResettingMobile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetData>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Toaster.show(ResetMobileActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            if (netData.isSuccess()) {
                                // The countdown starts only after the server confirms the code was
                                // sent. On failure the button stays enabled for another try.
                                verificationCodeCountdown();
                                Toaster.show(ResetMobileActivity.this, "验证码已发送");
                            } else {
                                Toaster.show(ResetMobileActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }

    private void verificationCodeCountdown() {
        // The Scheduler is created once and reused for later requests, so onDestroy has a single
        // instance to stop.
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        // The button is disabled in onStart and re-enabled only in onFinish. onStart's fixed "60"
        // text matches the 60 passed here, and onUpdate shows the value dt it receives.
        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                verificationCodeButton.setText("60秒后重试");
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int dt) {
                verificationCodeButton.setText(String.format("%d秒后重试", dt));
            }

            @Override
            public void onFinish() {
                verificationCodeButton.setText("获取验证码");
                verificationCodeButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown still under way would keep this screen and its views until it ends.
        if (scheduler != null) {
            scheduler.stop();
        }
    }
}
