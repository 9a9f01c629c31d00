/*
 * Tops up the user's coin balance: the player picks a preset amount or types one, chooses Alipay
 * or WeChat, and the server creates the order. The Alipay path runs the Alipay SDK on a worker
 * thread and reports back through a main-thread Handler. The WeChat path opens WebActivity and, on
 * return, asks the server whether the stored order was paid. Either confirmed payment refreshes
 * the shown balance through getBalance, and currentCoin, selectedButton and topUpOrderId carry
 * state between these steps.
 */
package com.cysavik.wansdk.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.user.User;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.view.LoadingDialog;
import com.cysavik.wansdk.view.Toaster;
import com.cysavik.wansdk.web.WebActivity;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WanCoinTopUpActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    Button coinsButton_10;
    Button coinsButton_20;
    Button coinsButton_50;
    Button coinsButton_100;
    Button coinsButton_200;
    Button coinsButton_500;
    Button payButton;
    Button selectedButton;
    /**
     * Amount in whole coins sent as paid; starts at 10 to match the preselected button.
     */
    int currentCoin;
    EditText otherCoinsEditText;
    RadioButton alipayRadioButton;
    RadioButton wechatRadioButton;
    RadioGroup payMethodRadioGroup;
    TextView usernameTextView;
    TextView balanceTextView;
    TextView serviceQQTextView;
    TextView paidTextView;

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Set only by the WeChat path and read back in onActivityResult to check that order.
     */
    String topUpOrderId;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AlipayResult alipayResult = new AlipayResult((Map<String, String>) msg.obj);
                    String resultStatus = alipayResult.getResultStatus();
                    // Only the status "9000" counts as success; any other status, or none, shows
                    // the failure toast and leaves the balance as it was.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toaster.show(WanCoinTopUpActivity.this, "支付成功");
                        getBalance();
                    } else {
                        Toaster.show(WanCoinTopUpActivity.this, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_wan_coin_top_up"));
        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(this);

        payButton = ResourceUtils.findView(this, "payButton");
        payButton.setOnClickListener(this);

        coinsButton_10 = ResourceUtils.findView(this, "coinsButton_10");
        coinsButton_10.setOnClickListener(this);
        coinsButton_10.setSelected(true);

        coinsButton_20 = ResourceUtils.findView(this, "coinsButton_20");
        coinsButton_20.setOnClickListener(this);

        coinsButton_50 = ResourceUtils.findView(this, "coinsButton_50");
        coinsButton_50.setOnClickListener(this);

        coinsButton_100 = ResourceUtils.findView(this, "coinsButton_100");
        coinsButton_100.setOnClickListener(this);

        coinsButton_200 = ResourceUtils.findView(this, "coinsButton_200");
        coinsButton_200.setOnClickListener(this);

        coinsButton_500 = ResourceUtils.findView(this, "coinsButton_500");
        coinsButton_500.setOnClickListener(this);

        otherCoinsEditText = ResourceUtils.findView(this, "otherCoinsEditText");
        otherCoinsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any typed text, the first digit included, clears the preset button; emptying the
                // field (as selectButton does) leaves it to selectButton.
                if (after > 0) {
                    selectedButton.setSelected(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field leaves currentCoin at its last value. The layout takes digits
                // only, at most nine, so the text always parses as an int.
                if (s.length() > 0) {
                    paidTextView.setText(s + ".00");
                    currentCoin = Integer.parseInt(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        balanceTextView = ResourceUtils.findView(this, "balanceTextView");
        serviceQQTextView = ResourceUtils.findView(this, "serviceQQTextView");
        paidTextView = ResourceUtils.findView(this, "paidTextView");

        User user = UserManager.getInstance().getUser();
        usernameTextView.setText(user.getUsername());
        serviceQQTextView.setText(UserProfile.getInstance().getCustomerServiceQQ());
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String balanceString = decimalFormat.format(user.getBalance() / 100.0);
        balanceTextView.setText(balanceString);

        payMethodRadioGroup = ResourceUtils.findView(this, "payMethodRadioGroup");
        alipayRadioButton = ResourceUtils.findView(this, "alipayRadioButton");
        wechatRadioButton = ResourceUtils.findView(this, "wechatRadioButton");

        // Must be set before any click or typed text, since selectButton and the text watcher both
        // call setSelected on it.
        selectedButton = coinsButton_10;
        currentCoin = 10;
        getBalance();
        // Set once here, and nothing in this class changes it, so the caller receives 10001
        // however the screen is closed.
        setResult(10001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when WebActivity, started by toWechat with request code 20001, also returns
        // result code 20001; any other return is ignored.
        if (requestCode == 20001 && resultCode == 20001) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("order_id", topUpOrderId);
            OneHttpClient.getInstance().checkTopUpOrder(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NetData>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
                }

                @Override
                public void onNext(NetData netData) {
                    // A failed reply shows the server message and stops before the paid check.
                    if (!netData.isSuccess()) {
                        Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                        return;
                    }
                    // An integer value of 1 in the reply means the order is paid and triggers a
                    // balance refresh; any other value shows the unpaid toast.
                    if (netData.getIntFromObject() == 1) {
                        Toaster.show(WanCoinTopUpActivity.this, "支付成功");
                        getBalance();
                    } else {
                        Toaster.show(WanCoinTopUpActivity.this, "未支付");
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // Matches by view id, so each button needs a distinct id in the layout.
        int id = view.getId();
        if (id == backButton.getId()) {
            finish();
        } else if (id == coinsButton_10.getId()) {
            selectButton(coinsButton_10, 10);
        } else if (id == coinsButton_20.getId()) {
            selectButton(coinsButton_20, 20);
        } else if (id == coinsButton_50.getId()) {
            selectButton(coinsButton_50, 50);
        } else if (id == coinsButton_100.getId()) {
            selectButton(coinsButton_100, 100);
        } else if (id == coinsButton_200.getId()) {
            selectButton(coinsButton_200, 200);
        } else if (id == coinsButton_500.getId()) {
            selectButton(coinsButton_500, 500);
        } else if (id == payButton.getId()) {
            pay();
        }
    }

    /**
     * currentCoin is set before the field is cleared. Clearing fires the text watcher with empty
     * text, which changes neither the amount nor the button, so the preset wins. For example,
     * picking 50 gives currentCoin 50 and shows "50.00".
     */
    private void selectButton(Button selectButton, int coin) {
        currentCoin = coin;
        otherCoinsEditText.setText("");
        selectedButton.setSelected(false);
        selectedButton = selectButton;
        selectedButton.setSelected(true);
        paidTextView.setText(coin + ".00");
    }

    private void pay() {
        // Any other state, including no checked button (id -1), falls through to WeChat.
        if (payMethodRadioGroup.getCheckedRadioButtonId() == alipayRadioButton.getId()) {
            payByAlipay();
        } else {
            payByWechat();
        }
    }

    private void payByAlipay() {
        HashMap<String, Object> params = new HashMap<>();
        // Whole coins, not hundredths: choosing 20 sends paid = 20.
        params.put("paid", currentCoin);
        LoadingDialog.show(this);
        OneHttpClient.getInstance().topUpByAlipay(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NetData>() {
            @Override
            public void onCompleted() {
                // The dialog is hidden on completion or error, not in onNext, so it stays up while
                // onNext hands off to the Alipay flow.
                LoadingDialog.hide();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
            }

            @Override
            public void onNext(NetData netData) {
                if (netData.isSuccess()) {
                    // Passed unchanged to toAlipay as the order info for the SDK.
                    String orderInfo = netData.getString("alipay_str");
                    toAlipay(orderInfo);
                } else {
                    Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                }

            }
        });
    }

    private void payByWechat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("paid", currentCoin);
        LoadingDialog.show(this);
        OneHttpClient.getInstance().topUpByWechat(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NetData>() {
            @Override
            public void onCompleted() {
                LoadingDialog.hide();
            }

            @Override
            public void onError(Throwable e) {
                LoadingDialog.hide();
                Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
            }

            @Override
            public void onNext(NetData netData) {
                if (netData.isSuccess()) {
                    // Stored before leaving the screen so onActivityResult can query this order
                    // when WebActivity returns.
                    topUpOrderId = netData.getString("order_id");
                    String url = netData.getString("url");
                    toWechat(url);
                } else {
                    Toaster.show(WanCoinTopUpActivity.this, netData.getMsg());
                }

            }
        });
    }

    private void toAlipay(final String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread; the result map goes
        // back to the main thread as an SDK_PAY_FLAG message for mHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(WanCoinTopUpActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void toWechat(String url) {
        // Reset before each launch, so a value left by an earlier WeChat page is not carried into
        // this one.
        WebActivity.isWechatOpened = false;
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "微信支付");
        intent.putExtra("url", url);
        intent.putExtra("wechat", true);
        // Started for a result so the return arrives in onActivityResult under request code 20001.
        startActivityForResult(intent, 20001);
    }

    private void getBalance() {
        // The reply is ignored in onNext. onCompleted reads the balance from UserManager's current
        // user, held in hundredths, so 2550 shows as "25.50". An error leaves the old text and
        // shows the message.
        UserManager.getInstance().getRemoteUser().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NetData>() {
            @Override
            public void onCompleted() {
                User user = UserManager.getInstance().getUser();
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                String balanceString = decimalFormat.format(user.getBalance() / 100.0);
                balanceTextView.setText(balanceString);
            }

            @Override
            public void onError(Throwable e) {
                Toaster.show(WanCoinTopUpActivity.this, e.getMessage());
            }

            @Override
            public void onNext(NetData netData) {

            }
        });
    }
}
