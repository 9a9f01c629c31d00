/*
 * Keeps one shared, eagerly created instance that builds payment request maps, sends them through
 * OneHttpClient, and holds the player's balance, card list and latest PayResult between calls. The
 * coin and card payment methods reset the stored result, send the request, then chain into
 * payResult, which refills the result from the server reply once a subscriber runs the stream. pay
 * fills in part of the result itself and returns the raw reply, so callers complete it later
 * through setPayResultOrderId and getPayResult(boolean).
 */
package com.cysavik.wansdk.finance;

import android.text.TextUtils;

import com.cysavik.wansdk.api.PayResult;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class FinanceManager {
    private static FinanceManager ourInstance = new FinanceManager();
    private long balance = 0;
    private List<WanCard> listOfWanCards = new ArrayList<>();
    /**
     * Replaced at the start of each payment call, so it describes only the most recent attempt;
     * readers get whichever object is current when they call getPayResult.
     */
    private PayResult payResult = new PayResult();

    public static FinanceManager getInstance() {
        return ourInstance;
    }

    private FinanceManager() { }

    /**
     * Runs on subscription, not when called: it builds a fresh result with the logged-in user's
     * uid, trade_no as order id and out_trade_no, whatever isSuccess returns. It never calls
     * onNext, so downstream subscribers receive only onCompleted on success, or an Error carrying
     * the server message.
     */
    private Observable<NetData> payResult(final NetData netData) {
        return Observable.create(new Observable.OnSubscribe<NetData>() {
            @Override
            public void call(Subscriber<? super NetData> subscriber) {
                payResult = new PayResult();
                payResult.setSuccess(true);
                payResult.setUid(UserManager.getInstance().getUser().getUid());
                payResult.setOrderId(netData.getString("trade_no"));
                payResult.setOutTradeNo(netData.getString("out_trade_no"));
                if (netData.isSuccess()) {
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Error(netData.getMsg()));
                }
            }
        });
    }

    /**
     * Optional fields are skipped when absent: game_server_id only for a non-empty id (null or ""
     * drops it), extra only when non-null. Nothing is sent until the returned Observable is
     * subscribed.
     */
    public Observable<NetData> payByWanCoin(String outTradeNo, String name, long price, long num, long paid, String gameServerId, HashMap<String, Object> extra) {
        payResult = new PayResult();
        HashMap<String, Object> params = new HashMap<>();
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        if (!TextUtils.isEmpty(gameServerId)) {
            params.put("game_server_id", gameServerId);
        }
        if (extra != null) {
            params.put("extra", extra);
        }
        return OneHttpClient.getInstance().payByWanCoin(params).flatMap(new Func1<NetData, Observable<NetData>>() {
            @Override
            public Observable<NetData> call(NetData netData) {
                return payResult(netData);
            }
        });
    }

    public Observable<NetData> payByWanCard(String outTradeNo, String name, long price, long num, long paid,
                                            String wanCardId, String gameServerId, HashMap<String, Object> extra) {
        payResult = new PayResult();
        HashMap<String, Object> params = new HashMap<>();
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        // Always added, so a null card id is still sent under this key.
        params.put("wbcard_id", wanCardId);
        if (!TextUtils.isEmpty(gameServerId)) {
            params.put("game_server_id", gameServerId);
        }
        if (extra != null) {
            params.put("extra", extra);
        }
        return OneHttpClient.getInstance().payByWanCard(params).flatMap(new Func1<NetData, Observable<NetData>>() {
            @Override
            public Observable<NetData> call(NetData netData) {
                return payResult(netData);
            }
        });
    }

    /**
     * Does not chain into payResult. The uid and outTradeNo are stored up front, and the order id
     * and success flag must be filled in afterwards through setPayResultOrderId and
     * getPayResult(boolean).
     */
    public Observable<NetData> pay(String outTradeNo, String name, long price, long num, long paid, String gameServerId, HashMap<String, Object> extra, int type) {
        payResult = new PayResult();
        payResult.setUid(UserManager.getInstance().getUser().getUid());
        payResult.setOutTradeNo(outTradeNo);
        HashMap<String, Object> params = new HashMap<>();
        params.put("out_trade_no", outTradeNo);
        params.put("name", name);
        params.put("price", price);
        params.put("num", num);
        params.put("paid", paid);
        params.put("pay_type", type);
        if (!TextUtils.isEmpty(gameServerId)) {
            params.put("game_server_id", gameServerId);
        }
        if (extra != null) {
            params.put("extra", extra);
        }
        return OneHttpClient.getInstance().pay(params);
    }

    /**
     * Sends only the amount to be paid; the server reply is returned unchanged for the caller to
     * read.
     */
    public Observable<NetData> getAvailableWanCard(long paid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("paid", paid);
        return OneHttpClient.getInstance().getAvailableWanCard(params);
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public List<WanCard> getListOfWanCards() {
        return listOfWanCards;
    }

    public void setListOfWanCards(List<WanCard> listOfWanCards) {
        this.listOfWanCards = listOfWanCards;
    }

    public PayResult getPayResult() {
        return payResult;
    }

    /**
     * Changes the stored result in place before returning it, so any earlier holder of the same
     * object sees the new flag too.
     */
    public PayResult getPayResult(boolean success) {
        payResult.setSuccess(success);
        return payResult;
    }

    public void setPayResult(PayResult payResult) {
        this.payResult = payResult;
    }

    /**
     * Writes into the current result, so it must follow the pay call that created that result.
     */
    public void setPayResultOrderId(String orderId) {
        payResult.setOrderId(orderId);
    }
}
