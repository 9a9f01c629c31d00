/*
 * Shows whether the current user has passed real-name verification and, if not, lets them submit a
 * real name and ID number. onCreate reads the User from UserManager and switches between masked
 * read-only text views and editable fields plus a submit button, depending on
 * getIdentityAuthentication(). A submission is checked locally first and then sent through
 * UserManager.identityAuthentication on an IO thread, with the result handled on the main thread.
 * On success the same User is updated, saved through UserProfile, and the screen closes.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.IDCard;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IdentityAuthenticationActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    Button submitButton;
    EditText realNameEditText;
    EditText idNumberEditText;
    TextView tipTextView;
    TextView realNameTextView;
    TextView idNumberTextView;

    String realName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_identity_authentication"));

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        submitButton = ResourceUtils.findView(this, "submitButton");
        submitButton.setOnClickListener(this);

        realNameEditText = ResourceUtils.findView(this, "realNameEditText");
        idNumberEditText = ResourceUtils.findView(this, "idNumberEditText");
        tipTextView = ResourceUtils.findView(this, "tipTextView");
        realNameTextView = ResourceUtils.findView(this, "realNameTextView");
        idNumberTextView = ResourceUtils.findView(this, "idNumberTextView");

        User user = UserManager.getInstance().getUser();
        // Only 0 counts as unverified, so any other value takes the verified branch. The success
        // path below writes 1.
        if (user.getIdentityAuthentication() == 0) {
            tipTextView.setText("您还未实名认证");
            realNameTextView.setVisibility(View.GONE);
            idNumberTextView.setVisibility(View.GONE);

            realNameEditText.setVisibility(View.VISIBLE);
            idNumberEditText.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            tipTextView.setText("您已实名认证");
            // Stored values reach the screen only through StringUtils.asteriskName and
            // asteriskIDNumber, so the text views show what those helpers return rather than the
            // raw fields.
            realNameTextView.setText(StringUtils.asteriskName(user.getRealName()));
            idNumberTextView.setText(StringUtils.asteriskIDNumber(user.getIdNumber()));

            realNameTextView.setVisibility(View.VISIBLE);
            idNumberTextView.setVisibility(View.VISIBLE);

            realNameEditText.setVisibility(View.GONE);
            idNumberEditText.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the clicked view's id picks the action. Clicks on
        // any other view are ignored.
        int id = v.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == submitButton.getId()) {
            onSubmitButtonClicked(v);
        }
    }

    private void onSubmitButtonClicked(View v) {
        // Trimming makes whitespace-only input count as empty. The trimmed values are final
        // because the subscriber below captures them to write into the User.
        final String realName = realNameEditText.getText().toString().trim();
        final String idNumber = idNumberEditText.getText().toString().trim();
        // Checks run in order: empty name, then empty ID, then IDCard.IDCardValidate. Only the
        // first failure shows a toast, and the request is sent only when all three pass.
        if (realName.length() == 0) {
            Toaster.show(this, "请输入真实姓名");
        } else if (idNumber.length() == 0) {
            Toaster.show(this, "请输入身份证号");
        } else if (!IDCard.IDCardValidate(idNumber)) {
            Toaster.show(this, "身份证无效");
        } else {
            // The dialog is hidden in both onCompleted and onError, so every way the stream can
            // end closes it.
            LoadingDialog.show(this);
            // The request runs on an IO thread, but callbacks are delivered on the main thread
            // because they touch the dialog, toasts and the activity.
            UserManager.getInstance()
                    .identityAuthentication(realName, idNumber)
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
                            Toaster.show(IdentityAuthenticationActivity.this, e.getMessage());
                        }

                        @Override
                        public void onNext(NetData netData) {
                            // A response can arrive with isSuccess false. In that case the
                            // server's message is shown and the form stays open for another try.
                            if (netData.isSuccess()) {
                                Toaster.show(IdentityAuthenticationActivity.this, "实名认证成功");
                                // The submitted name and number are written into the User and the
                                // verified flag is set to 1. The User is then persisted so the
                                // stored profile matches the server.
                                User user = UserManager.getInstance().getUser();
                                user.setRealName(realName);
                                user.setIdNumber(idNumber);
                                user.setIdentityAuthentication(1);
                                UserProfile.getInstance()
                                        .setUser(user)
                                        .save();
                                finish();
                            } else {
                                Toaster.show(IdentityAuthenticationActivity.this, netData.getMsg());
                            }
                        }
                    });
        }
    }
}
