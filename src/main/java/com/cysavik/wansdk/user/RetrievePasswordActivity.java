/*
 * Password-reset screen: the player requests a verification code for a mobile number, then submits
 * the number, the code and a new password through UserManager.retrievePassword. A successful code
 * request starts a 60-second countdown that disables the code button, and the Scheduler driving it
 * is stopped when the screen is destroyed. A successful reset counts as a login: it notifies
 * WanApi.onLoginListener and returns result 10000, so the LoginActivity that opened this screen
 * closes too. The customer-service QQ from UserProfile is shown for players without a bound mobile
 * number.
 */
package com.cysavik.wansdk.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RetrievePasswordActivity extends Activity implements View.OnClickListener {

    EditText mobileEditText;
    EditText verificationCodeEditText;
    EditText passwordEditText;
    Button verificationCodeButton;
    Button submitButton;
    ImageButton backButton;
    TextView qqTextView;

    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_retrieve_password"));

        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        qqTextView = ResourceUtils.findView(this, "qqTextView");

        // This is an empty string when no QQ has been saved, in which case the text shows no
        // number after the label.
        String qq = UserProfile.getInstance().getCustomerServiceQQ();
        qqTextView.setText(String.format("未绑定手机的用户请联系\n客服QQ:%s，来找回密码。", qq));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(view);
        } else if (id == submitButton.getId()) {
            onSubmitButtonClick(view);
        }
    }

    public void onVerificationCodeButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        // Only length is checked: any trimmed input of 11 or more characters is sent.
        if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("mobile", mobile);

            OneHttpClient.getInstance().verificationCodeForRetrievingPassword(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetData>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors from the request show the exception's message and start no
                            // countdown.
                            Toaster.show(RetrievePasswordActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            // The countdown starts only when the server accepts the request; a
                            // rejected request shows the server's message and leaves the button
                            // enabled.
                            if (netData.isSuccess()) {
                                verificationCodeCountdown();
                                Toaster.show(RetrievePasswordActivity.this, "验证码已发送");
                            } else {
                                Toaster.show(RetrievePasswordActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }

    public void onSubmitButtonClick(View view) {
        final String mobile = mobileEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        // Checks run in order and stop at the first failure: mobile at least 11 characters, code
        // at least 4, password at least 6, all after trimming.
        if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
        } else if (verificationCode.length() < 4) {
            Toaster.show(this, "验证码输入不正确");
        } else if (password.length() < 6) {
            Toaster.show(this, "请输入6位以上密码");
        } else {
            // The loading dialog is hidden on both completion and error, so every finished request
            // clears it.
            LoadingDialog.show(this);

            UserManager.getInstance().retrievePassword(mobile, password, verificationCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetData>() {
                        // Success is signalled by completion of the stream; values passed to
                        // onNext are ignored.
                        @Override
                        public void onCompleted() {
                            LoadingDialog.hide();
                            Toaster.show(RetrievePasswordActivity.this, "设置密码成功");
                            if (WanApi.onLoginListener != null) {
                                WanApi.onLoginListener.onLoginSuccess(UserManager.getInstance().getPlayer());
                            }
                            // LoginActivity started this screen with request code 10000 and closes
                            // itself when it sees result 10000.
                            setResult(10000);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LoadingDialog.hide();
                            Toaster.show(RetrievePasswordActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {

                        }
                    });
        }
    }

    private void verificationCodeCountdown() {
        // Created once and reused, so later countdowns run on the same Scheduler that onDestroy
        // stops.
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        // Counts 60 seconds: onStart sets the first label and disables the button, onUpdate writes
        // the value it is given into the label, and onFinish resets the label and re-enables the
        // button.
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
