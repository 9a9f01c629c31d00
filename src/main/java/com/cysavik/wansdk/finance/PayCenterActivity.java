/*
 * Checkout screen for one order: it reads the order from the launching Intent, shows the user's
 * balance and the total, and lets the user pick one of four payment methods through checkboxes
 * that act as a single choice. The pay button sends the order to a method-specific flow, and each
 * flow is an RxJava request run on the io scheduler and observed on the main thread. Alipay and
 * WeChat first create the order on the server, which stores an order id in FinanceManager, and
 * checkOrderOnServer later reads that id to confirm payment. Coin and card payments count as done
 * when their request completes. Each outcome is reported to WanApi.onPayListener whenever it is
 * set.
 */
package com.cysavik.wansdk.finance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.mine.SetMobileActivity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PayCenterActivity extends Activity implements View.OnClickListener {

    /**
     * Message code that toAlipay uses to post the SDK result back to this activity; handleMessage
     * ignores every other what value.
     */
    private static final int SDK_PAY_FLAG = 10000;

    /**
     * Built with the no-arg Handler constructor while the activity is being constructed on the
     * main thread, so handleMessage runs on the UI thread, where toasts, dialogs and network
     * subscriptions are started.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by PayTask.payV2 in toAlipay; AlipayResult reads
                    // the status and result strings from it.
                    AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);

                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        checkOrderOnServer();
                    } else {
                        // Any status other than 9000 is treated as a failure: the listener gets
                        // getPayResult(false) and a new Error with no message.
                        Toaster.show(PayCenterActivity.this, "支付失败");
                        if (WanApi.onPayListener != null)
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), new Error());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Order fields copied from the launching Intent in onCreate and passed unchanged to every
     * FinanceManager pay call.
     */
    private String outTradeNo;
    private String name;
    /**
     * Unit price in hundredths, as the "0.00" formatting of paid shows; it defaults to 0 when the
     * Intent lacks it, which makes paid 0.
     */
    private long price;
    private long num;
    private String serverId;
    /**
     * Stays null when the Intent carries no "bundle" extra; it is passed on as is.
     */
    private HashMap<String, Object> extra;

    private FinanceManager financeManager;

    /**
     * Coin balance in hundredths, first taken from the cached User and then replaced by
     * getBalance; onPayButtonClick compares it with paid.
     */
    private long balance;
    /**
     * Order total in hundredths, computed once in onCreate as price * num.
     */
    private long paid;

    TextView totalPriceTextView;
    TextView paidTextView;

    CheckBox alipayCheckBox;
    CheckBox wechatCheckBox;
    CheckBox wanCardCheckBox;
    CheckBox wanCoinCheckBox;

    ImageButton closeButton;
    Button payButton;

    TextView topUpTextView;

    TextView usernameTextView;
    TextView balanceTextView;
    TextView serviceQQTextView;
    TextView productTextView;

    TextView wanCardCountTextView;
    TextView wanCoinTitleTextView;
    TextView wanbiTextView;
    ListView wanCardListView;
    View wanCardLinearLayout;
    /**
     * The same list instance is handed to WanCardAdapter and is cleared and refilled in place by
     * getAvailableWanCard, so the adapter always sees the current cards.
     */
    private List<WanCard> listOfWanCards = new ArrayList<>();
    private WanCardAdapter wanCardAdapter;

    /**
     * Card sent by payByWanCard: set to the first card when the list loads and replaced on a row
     * tap; it stays null until at least one card arrives.
     */
    private WanCard selectWanCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and views are looked up by resource name through ResourceUtils, so these strings
        // must match the names in the layout resource.
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_pay_center"));

        totalPriceTextView = ResourceUtils.findView(this, "totalPriceTextView");
        paidTextView = ResourceUtils.findView(this, "paidTextView");

        alipayCheckBox = ResourceUtils.findView(this, "alipayCheckBox");
        alipayCheckBox.setOnClickListener(this);

        wechatCheckBox = ResourceUtils.findView(this, "wechatCheckBox");
        wechatCheckBox.setOnClickListener(this);

        wanCardCheckBox = ResourceUtils.findView(this, "wanCardCheckBox");
        wanCardCheckBox.setOnClickListener(this);

        wanCoinCheckBox = ResourceUtils.findView(this, "wanCoinCheckBox");
        wanCoinCheckBox.setOnClickListener(this);

        // WeChat is the default method, so a pay tap with no checkbox clicked goes to payByWechat.
        wechatCheckBox.setChecked(true);

        closeButton = ResourceUtils.findView(this, "closeButton");
        closeButton.setOnClickListener(this);

        payButton = ResourceUtils.findView(this, "payButton");
        payButton.setOnClickListener(this);

        topUpTextView = ResourceUtils.findView(this, "topUpTextView");
        topUpTextView.setOnClickListener(this);

        usernameTextView = ResourceUtils.findView(this, "usernameTextView");
        balanceTextView = ResourceUtils.findView(this, "balanceTextView");
        serviceQQTextView = ResourceUtils.findView(this, "serviceQQTextView");
        productTextView = ResourceUtils.findView(this, "productTextView");

        wanCardCountTextView = ResourceUtils.findView(this, "wanCardCountTextView");
        wanCoinTitleTextView = ResourceUtils.findView(this, "wanCoinTitleTextView");
        wanbiTextView = ResourceUtils.findView(this, "wanbiTextView");
        wanCardListView = ResourceUtils.findView(this, "wanCardListView");
        wanCardLinearLayout = ResourceUtils.findView(this, "wanCardLinearLayout");

        serviceQQTextView.setText(UserProfile.getInstance().getCustomerServiceQQ());

        // The user is dereferenced directly, so the screen expects a cached user when it starts;
        // login is only checked later in onPayButtonClick.
        User user = UserManager.getInstance().getUser();

        usernameTextView.setText(user.getUsername());

        balance = user.getBalance();
        // Amounts are kept in hundredths and shown with two decimals, e.g. a balance of 1250 is
        // displayed as "12.50".
        DecimalFormat format = new DecimalFormat("0.00");
        String formatedBalance = format.format(balance / 100.0);
        balanceTextView.setText(formatedBalance);
        wanbiTextView.setText(formatedBalance);

        Intent intent = getIntent();

        outTradeNo = intent.getStringExtra("out_trade_no");
        name = intent.getStringExtra("name");
        price = intent.getLongExtra("price", 0);
        num = intent.getLongExtra("num", 0);
        serverId = intent.getStringExtra("server_id");

        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null)
            extra = (HashMap<String, Object>) bundle.getSerializable("extra");

        // e.g. price 600 and num 2 give paid 1200, shown as "12.00" in the total and "-￥12.00" in
        // the paid line.
        paid = price * num;

        productTextView.setText(name);

        String formattedPrice = format.format(paid / 100.0);

        totalPriceTextView.setText(formattedPrice);
        paidTextView.setText("-￥" + formattedPrice);

        // The FinanceManager singleton also keeps the pay result and order id that the pay flows
        // set and checkOrderOnServer reads.
        financeManager = FinanceManager.getInstance();

        // Must run before getAvailableWanCard, whose onNext notifies the adapter that initListView
        // creates.
        initListView();

        // Both requests start at once and update their views independently on the main thread when
        // they finish.
        getBalance();
        getAvailableWanCard();
    }


    /**
     * Binds the adapter to the shared card list and hides the card section until a checkbox click
     * shows it; a row tap both selects the card for payment and tells the adapter which row to
     * highlight.
     */
    private void initListView() {

        wanCardAdapter = new WanCardAdapter(PayCenterActivity.this, listOfWanCards);
        wanCardListView.setAdapter(wanCardAdapter);

        wanCardLinearLayout.setVisibility(View.GONE);

        wanCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectWanCard = listOfWanCards.get(position);
                wanCardAdapter.setSelectedIndex(position);
                wanCardAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Views are matched by their runtime ids, which come from the name-based lookups in
        // onCreate.
        int id = v.getId();
        if (id == closeButton.getId()) {
            // Closing counts as a cancel; finish only schedules teardown, so the listener callback
            // below still runs.
            finish();

            if (WanApi.onPayListener != null) {
                WanApi.onPayListener.onPayCancel();
            }
        } else if (id == payButton.getId()) {
            onPayButtonClick();
        } else if (id == topUpTextView.getId()) {
            Intent intent = new Intent(this, WanCoinTopUpActivity.class);
            // Request code 10001 lets onActivityResult refresh the balance when the top-up screen
            // returns result code 10001.
            startActivityForResult(intent, 10001);
        } else if (id == alipayCheckBox.getId()) {
            // The four branches act as a manual radio group: each one checks its own box and
            // clears the other three, so onPayButtonClick sees exactly one checked box.
            alipayCheckBox.setChecked(true);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(false);

            wanCardLinearLayout.setVisibility(View.GONE);

            // Only the label changes with the method; wanbiTextView next to it keeps showing the
            // coin balance.
            wanCoinTitleTextView.setText("支付宝：");
        } else if (id == wechatCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(true);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(false);

            wanCardLinearLayout.setVisibility(View.VISIBLE);

            wanCoinTitleTextView.setText("微信：");
        } else if (id == wanCoinCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(true);
            wanCardCheckBox.setChecked(false);

            wanCardLinearLayout.setVisibility(View.GONE);

            wanCoinTitleTextView.setText("玩币：");
        } else if (id == wanCardCheckBox.getId()) {
            alipayCheckBox.setChecked(false);
            wechatCheckBox.setChecked(false);
            wanCoinCheckBox.setChecked(false);
            wanCardCheckBox.setChecked(true);

            wanCardLinearLayout.setVisibility(View.VISIBLE);

            wanCoinTitleTextView.setText("玩币卡：");
        }
    }

    /**
     * Requires a logged-in user, then checks the boxes in a fixed order: Alipay, WeChat, coin. The
     * card path is reached only when none of those three is checked.
     */
    public void onPayButtonClick() {
        if (!UserManager.getInstance().isLogined()) {
            Toaster.show(PayCenterActivity.this, "用户没有登录");
            return;
        }

        User user = UserManager.getInstance().getUser();

        // 使用支付宝支付
        if (alipayCheckBox.isChecked()) {
            payByAlipay();
            return;
        }

        // 使用微信支付
        if (wechatCheckBox.isChecked()) {
            payByWechat();
            return;
        }

        // 使用玩币支付，首先判断用户账户里的玩币余额是否足够
        if (wanCoinCheckBox.isChecked()) {
            // 判断玩币余额是否足够
            if (balance < paid) {
                // Type 0 makes the dialog's positive button open top-up instead of paying, e.g.
                // balance 500 against paid 1200.
                showConfirmDialog(0, "去充值", "玩币余额不足，前去充值");
                return;
            }

            // 判断用户是否绑定手机
            if (user.isMobileExist()) {
                // paid / 100 is integer division, so a total of 1250 appears as 12 coins; type 1
                // makes the positive button call payByWanCoin.
                showConfirmDialog(1, "确认支付", "本次支付将消耗" + (paid / 100) + "玩币，确认支付");
            } else {
                // Without a bound phone, the same payment is offered next to a button that leaves
                // to bind one.
                showGoToSetMobileDialog(1, "本次支付将消耗" + (paid / 100) + "玩币，确认支付");
            }
            return;
        }

        // 使用玩币卡支付，首先判断是否有可用且已选中的玩币卡
        if (listOfWanCards.size() == 0 || selectWanCard == null) {
            Toaster.show(PayCenterActivity.this, "没有玩币卡");
            return;
        }

        // 判断用户是否绑定手机
        if (user.isMobileExist()) {
            // Type 2 makes the positive button call payByWanCard with selectWanCard.
            showConfirmDialog(2, "确认支付", "本次支付将扣除玩币卡余额" + (paid / 100) + "元，确认支付");
        } else {
            showGoToSetMobileDialog(2, "本次支付将扣除玩币卡余额" + (paid / 100) + "元，确认支付");
        }
    }

    /**
     * The type chooses the positive action: 0 opens top-up, 1 pays with coins, 2 pays with the
     * selected card, and any other value does nothing. The cancel button only dismisses, and the
     * message is used as the dialog title.
     */
    private void showConfirmDialog(final int type, String positiveButtonTitle, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case 0: {
                        Intent intent = new Intent(PayCenterActivity.this, WanCoinTopUpActivity.class);
                        // Started without a request code, so returning from this top-up does not
                        // trigger the balance refresh in onActivityResult.
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        payByWanCoin();
                    }
                    break;
                    case 2: {
                        payByWanCard();
                    }
                    break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setTitle(message);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown after a successful payment; confirming finishes the activity.
     */
    private void showPaySuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PayCenterActivity.this);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setTitle("支付成功");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The positive button pays the same way as showConfirmDialog for types 1 and 2. The negative
     * button opens SetMobileActivity and finishes this screen, which ends the payment without a
     * listener callback.
     */
    private void showGoToSetMobileDialog(final int type, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PayCenterActivity.this);
        builder.setPositiveButton("确认支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (type) {
                    case 1: {
                        payByWanCoin();
                    }
                    break;
                    case 2: {
                        payByWanCard();
                    }
                    break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton("前去绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PayCenterActivity.this, SetMobileActivity.class);
                startActivity(intent);

                finish();
            }
        });
        builder.setTitle(title);
        builder.setMessage("亲，您即将产生付费行为，建议绑定手机号确保账号安全哦");

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * PayTask.payV2 blocks until the SDK returns, so it runs on a new thread, and the result map
     * is posted to mHandler to get back onto the UI thread.
     */
    private void toAlipay(final String orderInfo) {
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayCenterActivity.this);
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

    /**
     * Creates the order on the server with method code 4. On success the response gives alipay_str
     * for the SDK and an order_id, which is stored before the SDK starts so that
     * checkOrderOnServer can find it.
     */
    private void payByAlipay() {
        LoadingDialog.show(this);

        financeManager.pay(outTradeNo, name, price, num, paid, serverId, extra, 4)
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

                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), e);
                        }
                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            String orderInfo = netData.getString("alipay_str");
                            financeManager.setPayResultOrderId(netData.getString("order_id"));

                            toAlipay(orderInfo);
                        } else {
                            // A declined server response only shows its message; the listener is
                            // not called on this path.
                            Toaster.show(PayCenterActivity.this, netData.getMsg());
                        }
                    }
                });
    }

    /**
     * Resets WebActivity.isWechatOpened before each launch, then opens the page for result with
     * request code 10001 so that a returned result code 20001 triggers checkOrderOnServer.
     */
    private void toWechat(final String url) {
        WebActivity.isWechatOpened = false;

        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", "微信支付");
        intent.putExtra("url", url);
        intent.putExtra("wechat", true);
        startActivityForResult(intent, 10001);
    }

    /**
     * Same order-creation step as payByAlipay but with method code 5; the returned url is opened
     * in WebActivity instead of the SDK.
     */
    private void payByWechat() {
        LoadingDialog.show(this);

        financeManager.pay(outTradeNo, name, price, num, paid, serverId, extra, 5)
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

                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            financeManager.setPayResultOrderId(netData.getString("order_id"));
                            String url = netData.getString("url");
                            toWechat(url);
                        } else {
                            Toaster.show(PayCenterActivity.this, netData.getMsg());
                        }
                    }
                });
    }

    /**
     * Success is handled in onCompleted, and onNext ignores the response. The cached user's
     * balance is reduced by paid and saved through UserProfile, then the listener is told and the
     * success dialog is shown.
     */
    private void payByWanCoin() {
        LoadingDialog.show(this);

        financeManager.payByWanCoin(outTradeNo, name, price, num, paid, serverId, extra)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        LoadingDialog.hide();

                        User user = UserManager.getInstance().getUser();
                        // Local deduction without a refetch, e.g. a balance of 2000 minus paid
                        // 1200 leaves 800 in the cached user and profile.
                        user.minusBalance(paid);
                        UserProfile.getInstance()
                                .setUser(user)
                                .save();

                        if (WanApi.onPayListener != null)
                            WanApi.onPayListener.onPaySuccess(financeManager.getPayResult());

                        showPaySuccessDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();

                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }
                });
    }

    /**
     * selectWanCard is non-null here because onPayButtonClick returns before any card dialog when
     * it is null. As with coin payment, completion of the request counts as success.
     */
    private void payByWanCard() {
        LoadingDialog.show(this);

        financeManager.payByWanCard(outTradeNo, name, price, num, paid, selectWanCard.getId(), serverId, extra)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        LoadingDialog.hide();

                        if (WanApi.onPayListener != null)
                            WanApi.onPayListener.onPaySuccess(financeManager.getPayResult());

                        showPaySuccessDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoadingDialog.hide();

                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(), e);
                        }
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }
                });
    }

    /**
     * After the request completes, the balance is read back from UserManager's cached user, so the
     * views only change if getRemoteUser has updated that user.
     */
    private void getBalance() {
        UserManager.getInstance().getRemoteUser()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {
                        User user = UserManager.getInstance().getUser();

                        balance = user.getBalance();
                        DecimalFormat format = new DecimalFormat("0.00");
                        String formatedBalance = format.format(balance / 100.0);

                        balanceTextView.setText(formatedBalance);
                        wanbiTextView.setText(formatedBalance);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(PayCenterActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {
                    }
                });
    }


    /**
     * Asks for the cards usable for this total. onNext rebuilds the shared list, preselects the
     * first card, shows the count and resizes the list so that every card row is visible.
     */
    private void getAvailableWanCard() {
        financeManager.getAvailableWanCard(paid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toaster.show(PayCenterActivity.this, e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {
                        if (netData.isSuccess()) {
                            listOfWanCards.clear();

                            List<Map<String, Object>> array = netData.getArray("list");
                            for (Map<String, Object> map : array) {
                                WanCard wanCard = new WanCard(map);
                                listOfWanCards.add(wanCard);
                            }

                            if (listOfWanCards.size() > 0) {
                                selectWanCard = listOfWanCards.get(0);
                            }

                            // The count shown comes from the server's wbcard_ct field, not from
                            // the size of the list just built.
                            wanCardCountTextView.setText(netData.getInt("wbcard_ct") + "张可用");

                            // Resizing before notifyDataSetChanged works because the adapter
                            // already reads the refilled shared list when the rows are measured.
                            setListViewHeightBasedOnItems(wanCardListView);

                            wanCardAdapter.notifyDataSetChanged();
                        } else {
                            Toaster.show(PayCenterActivity.this, netData.getMsg());
                        }
                    }
                });
    }

    /**
     * Gives the ListView a fixed height equal to the sum of every row's measured height plus the
     * dividers between rows, so all rows show without inner scrolling, e.g. 3 rows of 60px with
     * 1px dividers give 182. Returns false only when no adapter is set.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            int listTotalHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);

                // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
                // natural height.
                item.measure(0, 0);
                listTotalHeight += item.getMeasuredHeight();
            }

            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = listTotalHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }

    /**
     * The top-up screen and the WeChat WebActivity are both launched with request code 10001, so
     * only the result code tells which flow came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10001 refreshes the balance. Result code 20001 verifies the order with
        // the server. Any other result is ignored.
        if (requestCode == 10001 && resultCode == 10001) {
            getBalance();
        } else if (requestCode == 10001 && resultCode == 20001) {
            checkOrderOnServer();
        }
    }

    /**
     * Reads the order id that payByAlipay or payByWechat stored in FinanceManager, so it gives a
     * meaningful check only after one of those calls has succeeded. The server's answer decides
     * success or failure.
     */
    private void checkOrderOnServer() {
        LoadingDialog.show(this);
        String orderId = financeManager.getPayResult().getOrderId();

        HashMap<String, Object> params = new HashMap<>();
        params.put("order_id", orderId);

        OneHttpClient.getInstance()
                .checkOrder(params)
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

                        Toaster.show(PayCenterActivity.this, e.getMessage());

                        if (WanApi.onPayListener != null) {
                            WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), e);
                        }
                    }

                    @Override
                    public void onNext(NetData netData) {
                        // A value of 0 means the order is unpaid and reports getPayResult(false);
                        // any other value reports getPayResult(true) and shows the success dialog.
                        if (netData.getIntFromObject() == 0) {
                            if (WanApi.onPayListener != null) {
                                Toaster.show(PayCenterActivity.this, "未支付");
                                WanApi.onPayListener.onPayFailure(financeManager.getPayResult(false), new Error());
                            }
                        } else {
                            if (WanApi.onPayListener != null) {
                                WanApi.onPayListener.onPaySuccess(financeManager.getPayResult(true));
                                showPaySuccessDialog();
                            }
                        }
                    }
                });
    }
}
