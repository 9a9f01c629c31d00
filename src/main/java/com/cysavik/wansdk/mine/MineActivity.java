/*
 * Account screen that shows the username, balance, customer-service phone and QQ, and an
 * auto-login switch, and opens the screens for top-up, phone, password, verification and web
 * pages. The balance comes from the cached User and, when logged in, is refreshed through
 * UserManager.getRemoteUser and redrawn once the stream completes. Top-up is started for a result
 * with code 10001, and a matching result triggers another refresh. Each change to the auto-login
 * box writes into the User and saves it through UserProfile.
 */
package com.cysavik.wansdk.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavik.wansdk.finance.WanCoinTopUpActivity;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.URLConfig;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.utils.StringUtils;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import java.text.DecimalFormat;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MineActivity extends Activity implements View.OnClickListener{
    TextView usernameTextView;
    TextView balanceTextView;
    TextView mobileTextView;
    TextView qqTextView;
    ImageButton closeButton;
    Button topUpButton;
    Button identityButton;

    RelativeLayout myWanCoinCardButton;
    RelativeLayout consumeRecordButton;
    RelativeLayout setMobileButton;
    RelativeLayout setPasswordButton;
    CheckBox autoLoginCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_mine"));
        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        balanceTextView = ResourceUtils.findView(this, "balanceTextView");
        mobileTextView = ResourceUtils.findView(this, "mobileTextView");
        qqTextView = ResourceUtils.findView(this, "qqTextView");

        closeButton = ResourceUtils.findView(this, "closeButton");
        closeButton.setOnClickListener(this);
        topUpButton = ResourceUtils.findView(this, "topUpButton");
        topUpButton.setOnClickListener(this);
        identityButton = ResourceUtils.findView(this, "identityButton");
        identityButton.setOnClickListener(this);

        myWanCoinCardButton = ResourceUtils.findView(this, "myWanCoinCardButton");
        myWanCoinCardButton.setOnClickListener(this);
        consumeRecordButton = ResourceUtils.findView(this, "consumeRecordButton");
        consumeRecordButton.setOnClickListener(this);
        setMobileButton = ResourceUtils.findView(this, "setMobileButton");
        setMobileButton.setOnClickListener(this);
        setPasswordButton = ResourceUtils.findView(this, "setPasswordButton");
        setPasswordButton.setOnClickListener(this);

        autoLoginCheckBox = ResourceUtils.findView(this, "autoLoginCheckBox");

        UserProfile userProfile = UserProfile.getInstance();
        mobileTextView.setText(userProfile.getCustomerServiceTel());
        qqTextView.setText(userProfile.getCustomerServiceQQ());


        // The listener is attached before setChecked below. If the stored setting is true,
        // restoring it fires the listener once and re-saves the unchanged value.
        final User user = UserManager.getInstance().getUser();
        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user.setAutoLogin(isChecked);
                UserProfile.getInstance()
                        .setUser(user)
                        .save();
            }
        });

        usernameTextView.setText(user.getUsername());
        autoLoginCheckBox.setChecked(user.isAutoLogin());

        // The stored balance is divided by 100 and shown with two decimals, so 1234 becomes 12.34
        // and 5 becomes 0.05.
        DecimalFormat df = new DecimalFormat("0.00");
        String text = df.format(user.getBalance() / 100.0);
        balanceTextView.setText(text);
        // When not logged in, only the cached balance is shown and no request is made.
        if (UserManager.getInstance().isLogined()) {
            getBalance();
        }
    }

    /**
     * Requests the remote user and then redraws the username and balance. It is called from
     * onCreate and again after a successful top-up.
     */
    private void getBalance() {
        UserManager.getInstance()
                .getRemoteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {

                    // The emitted NetData is ignored in onNext. The view is redrawn from whatever
                    // UserManager's User holds once the stream completes, using the same
                    // two-decimal format as onCreate.
                    @Override
                    public void onCompleted() {
                        User user = UserManager.getInstance().getUser();
                        usernameTextView.setText(user.getUsername());

                        DecimalFormat df = new DecimalFormat("0.00");
                        String text = df.format(user.getBalance() / 100.0);
                        balanceTextView.setText(text);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only a toast is shown, and the previously displayed values
                        // stay.
                        Toaster.show(MineActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData s) {

                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == closeButton.getId()) {
            finish();
        } else if (id == topUpButton.getId()) {
            Intent intent = new Intent(this, WanCoinTopUpActivity.class);
            // The request code 10001 must match the check in onActivityResult for the balance to
            // refresh.
            startActivityForResult(intent, 10001);
        } else if (id == setMobileButton.getId()) {
            User user = UserManager.getInstance().getUser();
            // An empty stored mobile opens SetMobileActivity to bind one. Otherwise
            // SettedMobileActivity opens.
            Class<?> cls = StringUtils.isEmpty(user.getMobile()) ? SetMobileActivity.class : SettedMobileActivity.class;
            onIntentButtonClick(cls);
        } else if (id == setPasswordButton.getId()) {
            onIntentButtonClick(SetPasswordActivity.class);
        } else if (id == myWanCoinCardButton.getId()) {
            // Web pages open through startWebActivity, with the address built by URLConfig.fullUrl
            // from a path constant.
            startWebActivity("我的玩币卡", URLConfig.fullUrl(URLConfig.URL_MY_WAN_CARDS));
        } else if (id == consumeRecordButton.getId()) {
            startWebActivity("消费记录", URLConfig.fullUrl(URLConfig.URL_CONSUME_RECORD));
        } else if (id == identityButton.getId()) {
            onIntentButtonClick(IdentityAuthenticationActivity.class);
        }
    }
    /**
     * Passes the page title and address to WebActivity as the string extras "title" and "url".
     */
    public void startWebActivity(String title, String url) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }
    public void onIntentButtonClick(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both codes must be 10001. A cancelled or other result leaves the displayed balance as it
        // was.
        if (requestCode == 10001 && resultCode == 10001) {
            getBalance();
        }
    }
}
