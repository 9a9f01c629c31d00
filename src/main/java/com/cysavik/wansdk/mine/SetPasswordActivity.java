/*
 * Changes the current user's password. Both fields are trimmed and checked locally, then
 * UserManager.modifyPassword runs on an IO thread while a loading dialog is shown. On success the
 * current User has auto-login turned off and is saved through UserProfile before the screen
 * closes. A server refusal shows the server's msg, and an exception shows its message.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetPasswordActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    EditText oldPasswordEditText;
    EditText newPasswordEditText;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_set_password"));
        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);
        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);
        oldPasswordEditText = ResourceUtils.findView(this, "oldPasswordEditText");
        newPasswordEditText = ResourceUtils.findView(this, "newPasswordEditText");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == backButton.getId()) finish();
        else if (id == submitButton.getId()) onSubmitButtonClicked(view);
    }

    private void onSubmitButtonClicked(View view) {
        final String oldPassword = oldPasswordEditText.getText().toString().trim();
        final String newPassword = newPasswordEditText.getText().toString().trim();

        // The old password only has to be non-empty. For the new one only the minimum is enforced
        // here, although the toast describes 6–14 letters or digits: a 5-character entry is
        // rejected, while a 20-character one is sent.
        if (oldPassword.length() == 0) {
            Toaster.show(this, "请输入原密码");
        }
        else if (newPassword.length() == 0) {
            Toaster.show(this, "请输入新密码");
        }
        else if (newPassword.length() < 6) {
            Toaster.show(this, "密码要求6-14位字母或数字，注意区分大小写");
        }
        else {

            // Cleared in onCompleted or onError, so the dialog doesn't stay up after the stream
            // ends either way.
            LoadingDialog.show(this);
            // The request runs off the main thread, and results come back on it so toasts, the
            // dialog and finish() are used from the UI thread.
            UserManager.getInstance().modifyPassword(oldPassword, newPassword)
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
                            Toaster.show(SetPasswordActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            if (netData.isSuccess()) {
                                Toaster.show(SetPasswordActivity.this, "修改密码成功");
                                User user = UserManager.getInstance().getUser();
                                // Auto-login is cleared and the User is saved before finishing, so
                                // the change outlasts this screen.
                                user.setAutoLogin(false);
                                UserProfile.getInstance().setUser(user).save();
                                SetPasswordActivity.this.finish();
                            }
                            else {
                                Toaster.show(SetPasswordActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }
}
