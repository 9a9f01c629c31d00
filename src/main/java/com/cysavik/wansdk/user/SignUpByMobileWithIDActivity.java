/*
 * Registers an account from a mobile number, an SMS code and a password, and also collects a real
 * name and an ID-card number. onCreate binds the views by name and routes the back, code, sign-up
 * and terms clicks through one onClick. A code request starts a 60-second lock on the code button
 * only when the server reports success. Sign-up validates every field, including a check of the ID
 * number with IDCard, then calls UserManager's five-argument signUpByMobile on an IO thread and
 * handles the result on the main thread. On completion it informs WanApi's login listener, sets
 * result 10000 and finishes.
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
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.network.URLConfig;
import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignUpByMobileWithIDActivity extends Activity implements View.OnClickListener {
    EditText mobileEditText;
    EditText verificationCodeEditText;
    EditText passwordEditText;
    EditText realNameEditText;
    EditText idNumberEditText;
    Button verificationCodeButton;
    ImageButton backButton;
    Button signUpButton;
    TextView userTermsTextView;

    /**
     * Created on the first successful code request and reused for later countdowns; onDestroy
     * stops it only if it exists.
     */
    private Scheduler scheduler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout differs from the plain mobile screen's and must also contain
        // realNameEditText and idNumberEditText, because the lookups below use these names.
        int contentView = ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_mobile_with_id");
        setContentView(contentView);

        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");

        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);

        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Matching is by the ids of the views stored in onCreate; clicks from any other view do
        // nothing.
        int id = v.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == verificationCodeButton.getId()) {
            onVerificationCodeButtonClick(v);
        } else if (id == signUpButton.getId()) {
            onSignUpButtonClick(v);
        } else if (id == userTermsTextView.getId()) {
            onUserTermsTextViewClick(v);
        }
    }

    /**
     * Fields are checked in this order: mobile (at least 11 characters), code (at least 4),
     * password (at least 6), name (not empty) and ID (not empty, then valid). The first failure
     * shows a toast and stops before any request is sent, so the ID check never runs while an
     * earlier field is wrong.
     */
    public void onSignUpButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        String realName = realNameEditText.getText().toString().trim();
        String idNumber = idNumberEditText.getText().toString().trim();

        if (mobile.length() < 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }
        if (verificationCode.length() < 4) {
            Toaster.show(this, "验证码输入有误");
            return;
        }
        if (password.length() < 6) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
            return;
        }

        if (realName.length() == 0) {
            Toaster.show(this, "请输入真实姓名");
            return;
        }

        if (idNumber.length() == 0) {
            Toaster.show(this, "请输入身份证号");
            return;
        }
        // The empty case is handled just above, so IDCardValidate only ever receives a non-empty
        // trimmed string.
        if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
            return;
        }

        // Both onCompleted and onError hide the dialog, so it is dismissed however the request
        // ends.
        LoadingDialog.show(this);

        // The name and ID number are passed after the mobile, password and code, in that order.
        Observable<NetData> observable = UserManager.getInstance().signUpByMobile(mobile, password, verificationCode, realName, idNumber);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileWithIDActivity.this, "注册成功");
                        if (WanApi.onLoginListener != null) {
                            WanApi.onLoginListener.onLoginSuccess(UserManager.getInstance().getPlayer());
                        }

                        // 10000 is the code that tells a caller using startActivityForResult that
                        // registration succeeded.
                        setResult(10000);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByMobileWithIDActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData json) {
                    }
                });
    }


    /**
     * Only the length of the mobile number is checked. The reply's isSuccess flag decides between
     * starting the countdown and showing the server's message.
     */
    public void onVerificationCodeButtonClick(View view) {
        String mobile = mobileEditText.getText().toString().trim();
        if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        data.put("mobile", mobile);

        Observable<NetData> observable = OneHttpClient.getInstance().verificationCodeForSettingMobile(data);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(SignUpByMobileWithIDActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData json) {
                        if (json.isSuccess()) {
                            verificationCodeCountdown();
                            Toaster.show(SignUpByMobileWithIDActivity.this, "验证码已发送");
                        } else {
                            Toaster.show(SignUpByMobileWithIDActivity.this, json.getMsg());
                        }
                    }
                });
    }

    public void onUserTermsTextViewClick(View view) {
        // WebActivity receives its page heading and the full terms URL through the "title" and
        // "url" extras.
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "一起玩吧用户协议");
        intent.putExtra("url", URLConfig.fullUrl(URLConfig.URL_USER_TERMS));
        startActivity(intent);
    }


    /**
     * The button is disabled from onStart until onFinish. In between, onUpdate writes the
     * remaining seconds, for example 15 gives "15秒后重试".
     */
    private void verificationCodeCountdown() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        scheduler.start(60, new Scheduler.OnScheduleListener() {
            @Override
            public void onStart() {
                verificationCodeButton.setText("60秒后重试");
                verificationCodeButton.setEnabled(false);
            }

            @Override
            public void onUpdate(int second) {
                verificationCodeButton.setText(String.format("%d秒后重试", second));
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
