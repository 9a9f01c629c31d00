/*
 * Runs the account sign-up screen that takes a username, password, real name, ID number and mobile
 * number. onCreate looks up every view by resource name and makes the activity the one click
 * listener, and onClick routes each click by view id. A sign-up click checks the fields in order
 * and stops at the first failure with a toast. If all checks pass, it shows a loading dialog and
 * subscribes to UserManager.signUpByUsername, doing the work on the io scheduler and handling the
 * result on the main thread. On success it tells WanApi.onLoginListener, sets result code 10000
 * and closes; on error it shows the error message.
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
import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignUpByUsernameWithIDActivity extends Activity implements View.OnClickListener{

    EditText usernameEditText;
    EditText passwordEditText;
    EditText realNameEditText;
    EditText idNumberEditText;
    EditText mobileEditText;

    ImageButton backButton;
    Button signUpButton;

    TextView userTermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and views are found by name at runtime through ResourceUtils, so these
        // strings must match the resource names exactly.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_sign_up_by_username_with_id"));

        usernameEditText = ResourceUtils.findView(this, "usernameEditText");
        passwordEditText = ResourceUtils.findView(this, "passwordEditText");
        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");
        mobileEditText = ResourceUtils.findView(this, "mobileEditText");
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        signUpButton = ResourceUtils.findView(this, "signUpButton");
        signUpButton.setOnClickListener(this);

        userTermsTextView = ResourceUtils.findView(this, "userTermsTextView");
        userTermsTextView.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Ids are compared with the views bound in onCreate, so those fields must be set before
        // any click arrives.
        int viewId = v.getId();
        if (viewId == backButton.getId()) {
            finish();
        } else if (viewId == signUpButton.getId()) {
            onSignUpButtonClick(v);
        } else if (viewId == userTermsTextView.getId()) {
            onUserTermsTextViewClick(v);
        }
    }

    public void onSignUpButtonClick(View v) {
        // Trimming comes before the length checks, so outer spaces don't count: "  abcd " becomes
        // "abcd", has length 4, and fails the 5-character username rule.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        String realName = realNameEditText.getText().toString().trim();
        String idNumber = idNumberEditText.getText().toString().trim();
        String mobile = mobileEditText.getText().toString().trim();

        if (username.length() < 5) {
            Toaster.show(this, "请输入5位以上用户名");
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

        // The ID number goes to IDCard.IDCardValidate only after it is known to be non-empty.
        if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
            return;
        }

        // Only the length is checked here: any entry shorter than 11 characters is rejected.
        if (mobile.length() < 11) {
            Toaster.show(this, "手机号输入有误");
            return;
        }

        // The dialog stays up until onCompleted or onError hides it, and each of them calls hide
        // first.
        LoadingDialog.show(this);

        // subscribeOn(io) keeps the network call and saveUser off the main thread;
        // observeOn(mainThread) lets the callbacks show toasts and finish the activity.
        UserManager.getInstance().signUpByUsername(username, password, realName, idNumber, mobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    // saveUser ends with onCompleted and never emits onNext, so success is handled
                    // here and onNext stays empty.
                    @Override
                    public void onCompleted() {
                        LoadingDialog.hide();
                        Toaster.show(SignUpByUsernameWithIDActivity.this, "注册成功");
                        if (WanApi.onLoginListener != null) {
                            // By the time this runs, saveUser has already filled the Player with
                            // the new uid and avatar.
                            WanApi.onLoginListener.onLoginSuccess(UserManager.getInstance().getPlayer());
                        }
                        // The launching activity receives result code 10000 in its
                        // onActivityResult.
                        setResult(10000);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();
                        // The message is either the server's msg or the emulator-check message,
                        // both passed as Error by saveUser.
                        Toaster.show(SignUpByUsernameWithIDActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {

                    }
                });
    }

    /**
     * Opens WebActivity with "title" and "url" extras, and the URL is built with
     * URLConfig.fullUrl.
     */
    public void onUserTermsTextViewClick(View v) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "演示平台用户协议");
        intent.putExtra("url", URLConfig.fullUrl(URLConfig.URL_USER_TERMS));
        startActivity(intent);
    }
}
