/*
 * Lets the current user bind a mobile number or start resetting a bound one, and picks the mode
 * once in onCreate from whether the user's mobile is empty. The code button asks a different
 * endpoint in each mode, and each successful request starts a 60-step countdown that keeps the
 * button disabled. In bind mode, submit sends the number and code through UserManager.setMobile,
 * then writes the number into the current User and saves it through UserProfile. In reset mode,
 * the entered code goes to ResetMobileActivity under request code 10000, and this screen closes
 * only when that request returns result 10000.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.Scheduler;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 设置（重置）手机号
 */
public class SetMobileActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    EditText mobileEditText;
    EditText verificationCodeEditText;
    TextView mobileTitleTextView;
    TextView mobileTextView;
    TextView tipTextView;
    Button verificationCodeButton;
    Button submitButton;
    Button resetButton;

    /**
     * Created on the first successful code request, then reused for later countdowns; onDestroy
     * stops it if it exists.
     */
    private Scheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_set_mobile"));
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        verificationCodeButton = ResourceUtils.findView(this, "verificationCodeButton");
        verificationCodeButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        resetButton = ResourceUtils.findView(this, "resetButton");
        resetButton.setOnClickListener(this);
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        verificationCodeEditText = ResourceUtils.findView(this, "verificationCodeEditText");
        mobileTitleTextView = ResourceUtils.findView(this, "mobileTitleTextView");
        mobileTextView = ResourceUtils.findView(this, "mobileTextView");
        tipTextView = ResourceUtils.findView(this, "tipTextView");

        // This empty test and the one in onVerificationCodeButtonClick must agree, since one picks
        // which fields are shown and the other picks which code endpoint is called.
        User user = UserManager.getInstance().getUser();
        if (StringUtils.isEmpty(user.getMobile())) {
            mobileTitleTextView.setText("手机号：");
            mobileTextView.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            mobileEditText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            tipTextView.setVisibility(View.VISIBLE);
        }
        else {
            mobileTitleTextView.setText("已绑定手机号：");
            // The bound number is shown only in its masked form, and the field that takes a number
            // is hidden in this mode.
            mobileTextView.setText(StringUtils.asteriskMobile(user.getMobile()));
            mobileTextView.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            mobileEditText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            tipTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The verification code field is shared by both modes, so the code button and the reset
        // button both read the same input.
        int id = view.getId();
        if (id == backButton.getId()) finish();
        else if (id == verificationCodeButton.getId()) onVerificationCodeButtonClick(view);
        else if (id == submitButton.getId()) onSubmitButtonClicked(view);
        else if (id == resetButton.getId()) onResetButtonClicked(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10000 matches the request code in onResetButtonClicked, and only a result code of 10000
        // closes this screen; any other result, such as RESULT_CANCELED (0) from leaving the next
        // screen with back, keeps it open for another try.
        if (requestCode == 10000 && resultCode == 10000) {
            finish();
        }
    }

    private void onSubmitButtonClicked(View view) {
        // Trimming means leading or trailing spaces don't count toward the length checks below.
        final String mobile = mobileEditText.getText().toString().trim();
        final String verificationCode = verificationCodeEditText.getText().toString().trim();

        // Checks run by length alone and in this order: an empty number, then fewer than 11
        // characters (a 10-character entry gets "手机号不正确"), then a code shorter than 4 characters.
        // Only the first failing check shows its toast, and nothing is sent.
        if (mobile.length() == 0) {
            Toaster.show(this, "手机号不能为空");
        }
        else if (mobile.length() < 11) {
            Toaster.show(this, "手机号不正确");
        }
        else if (verificationCode.length() < 4) {
            Toaster.show(this, "验证码输入不正确");
        }
        else {

            // The dialog is hidden in onCompleted or onError, so either terminal event clears it.
            LoadingDialog.show(this);
            // The request runs on an IO thread, and results come back on the main thread, where
            // views, toasts and finish() may be used.
            UserManager.getInstance().setMobile(mobile, verificationCode)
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
                            Toaster.show(SetMobileActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            // A server-side refusal arrives through onNext with isSuccess false
                            // and shows the server's msg; onError handles exceptions from the
                            // request itself.
                            if (netData.isSuccess()) {
                                Toaster.show(SetMobileActivity.this, "绑定手机号成功");
                                // user里面的mobile
                                User user = UserManager.getInstance().getUser();
                                // The local User changes only after the server accepts, and saving
                                // it through UserProfile keeps the bound number beyond this
                                // screen.
                                user.setMobile(mobile);
                                UserProfile.getInstance().setUser(user).save();
                                SetMobileActivity.this.finish();
                            }
                            else {
                                Toaster.show(SetMobileActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }

    /**
     * Picks the endpoint from the user's mobile at click time. Bind mode checks and sends the
     * typed number; reset mode sends only step=1 and no number.
     */
    private void onVerificationCodeButtonClick(View view) {
        User user = UserManager.getInstance().getUser();
        if (StringUtils.isEmpty(user.getMobile())) {
            final String mobile = mobileEditText.getText().toString().trim();
            if (mobile.length() == 0) {
                Toaster.show(this, "手机号不能为空");
            }
            else if (mobile.length() < 11) {
                Toaster.show(this, "手机号不正确");
            }
            else {
                // The map holds Object values so both the string number here and the integer step
                // below fit the same parameter type.
                HashMap<String, Object> params = new HashMap<>();
                params.put("mobile", mobile);
                OneHttpClient.getInstance().verificationCodeForSettingMobile(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<NetData>() {
                            // No loading dialog is shown for code requests, so there is nothing to
                            // clear when the stream completes.
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Toaster.show(SetMobileActivity.this, e.getMessage());
                            }

                            @Override
                            public void onNext(NetData netData) {
                                if (netData.isSuccess()) {
                                    // The countdown starts only after the server accepts, so a
                                    // failed request leaves the button enabled for another try.
                                    verificationCodeCountdown();
                                    Toaster.show(SetMobileActivity.this, "验证码已发送");
                                }
                                else {
                                    Toaster.show(SetMobileActivity.this, netData.getMsg());
                                }
                            }
                        });
            }
        }
        else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("step", 1);
            OneHttpClient.getInstance().verificationCodeForResettingMobile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<NetData>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Toaster.show(SetMobileActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            if (netData.isSuccess()) {
                                verificationCodeCountdown();
                                Toaster.show(SetMobileActivity.this, "验证码已发送");
                            }
                            else {
                                Toaster.show(SetMobileActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }

    /**
     * Disables the code button for the length of the countdown so a repeated request can't be sent
     * while it runs. onStart writes 60 as fixed text, so it must change along with the first
     * argument to start. onUpdate shows dt as seconds left; for example, dt = 42 gives "42秒后重试".
     */
    private void verificationCodeCountdown() {
        if (scheduler == null) scheduler = new Scheduler();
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
                // Restores the button's idle text and enables it again, so a new code can be
                // requested.
                verificationCodeButton.setText("获取验证码");
                verificationCodeButton.setEnabled(true);
            }
        });
    }

    /**
     * Nothing is sent to the server here: a code of at least 4 trimmed characters is passed as the
     * "verificationCode" extra, and the request code 10000 is what onActivityResult tests.
     */
    private void onResetButtonClicked(View view) {
        String verificationCode = verificationCodeEditText.getText().toString().trim();

        if (verificationCode.length() < 4) {
            Toaster.show(this, "验证码输入不正确");
        }
        else {
            Intent intent = new Intent(this, ResetMobileActivity.class);
            intent.putExtra("verificationCode", verificationCode);
            startActivityForResult(intent, 10000);
        }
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
