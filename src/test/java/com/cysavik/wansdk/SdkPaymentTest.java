/*
 * Robolectric tests of WanApi.pay and the screens it leads to, run against the StandInServer
 * through SdkHarness. Each test logs a user in with loggedIn, opens PayCenterActivity with pay,
 * picks a method by clicking its checkbox and answers the SDK's dialogs with press. It then checks
 * the harness events and the server's orders, balances and cards. PayTask's static resultStatus
 * field is set by reflection to choose Alipay's answer. playerPays makes Alipay answer paid and
 * marks new orders as paid by the user, and tearDown sets resultStatus back to 4000 and calls
 * WanApi.onDestroy, so no state carries into the next test.
 */
package com.cysavik.wansdk;

import static com.cysavik.wansdk.SdkHarness.click;
import static com.cysavik.wansdk.SdkHarness.deliver;
import static com.cysavik.wansdk.SdkHarness.text;
import static com.cysavik.wansdk.SdkHarness.toast;
import static com.cysavik.wansdk.SdkHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.finance.PayCenterActivity;
import com.cysavik.wansdk.finance.WanCoinTopUpActivity;
import com.cysavik.wansdk.mine.MineActivity;
import com.cysavik.wansdk.mine.SetMobileActivity;
import com.cysavik.wansdk.storage.UserProfile;
import com.cysavik.wansdk.update.UpdateActivity;
import com.cysavik.wansdk.update.UpdateChecker;
import com.cysavik.wansdk.utils.ResourceUtils;
import com.cysavik.wansdk.web.WebActivity;
import com.zalvidor.shentu.yqwb.testutil.StandIn;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountService;

/** The SDK's payments through WanApi.pay as the game calls it, against the stand-in payment host. */
@RunWith(RobolectricTestRunner.class)
public class SdkPaymentTest {

    @After
    public void tearDown() throws Exception {
        // The field is static and outlives the test, so it must be reset even after a test that
        // called playerPays.
        alipayAnswers("4000");
        WanApi.onDestroy();
    }

    private static void alipayAnswers(String resultStatus) throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access modifier; the
        // null target in set works only because the field is static.
        Field field = PayTask.class.getDeclaredField("resultStatus");
        field.setAccessible(true);
        field.set(null, resultStatus);
    }

    /** The test plays the paying user: Alipay answers paid, and each new order is paid. */
    private static void playerPays(SdkHarness sdk) throws Exception {
        alipayAnswers("9000");
        sdk.server.accounts().payer = order -> order.paidByUser = true;
    }

    /**
     * coins are server units at a hundred per displayed unit: 10000 shows as "100.00" and 5000 as
     * "50.00".
     */
    private static SdkHarness loggedIn(long coins, String mobile) throws Exception {
        SdkHarness sdk = new SdkHarness();
        AccountService.User user = sdk.server.accounts().addUser("payer1", "secret1", mobile);
        user.coin = coins;
        SdkAccountTest.logIn(sdk, "payer1", "secret1", false);
        // Cleared so the login callback is not taken as the first event of a payment.
        sdk.events.clear();
        return sdk;
    }

    private static PayCenterActivity pay(SdkHarness sdk, long price) throws Exception {
        // Every call sends the same game order number, so tests tell orders apart by the server's
        // order id.
        WanApi.pay("game-order-1", "元宝", price, 2, "s1", null, sdk);
        return sdk.next(PayCenterActivity.class);
    }

    private static AlertDialog dialog() throws InterruptedException {
        // The dialog must be showing, not merely created, before its buttons can be clicked.
        StandIn.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) throws InterruptedException {
        AlertDialog dialog = dialog();
        dialog.getButton(which).performClick();
        // Reset so the next dialog() waits for a new dialog instead of returning this dismissed
        // one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void wanCoinsPayWhenEnoughOtherwiseLeadToTopUpAndAskToBindAMobile() throws Exception {
        // Paying 600 costs 1200 coins, shown in the dialog as 12, and takes the balance from 5000
        // to 3800.
        SdkHarness sdk = loggedIn(5000, "13800000011");
        PayCenterActivity pay = pay(sdk, 600);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        assertEquals("本次支付将消耗12玩币，确认支付", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        sdk.waitForEvent("pay:");
        AccountService.Order order = sdk.server.accounts().orders().get(0);
        assertEquals("pay:" + order.id, sdk.events.get(0));
        assertEquals("game-order-1", sdk.payResult.getOutTradeNo());
        assertEquals(3800, sdk.server.accounts().user("payer1").coin);
        // Both the server and the SDK's cached profile must show the new balance.
        assertEquals(3800, UserProfile.getInstance().getUser().getBalance());

        // Paying 5000 needs more than the 3800 coins left, so the dialog offers a top-up instead
        // of a payment.
        PayCenterActivity tooMuch = pay(sdk, 5000);
        click(tooMuch, "wanCoinCheckBox");
        click(tooMuch, "payButton");
        assertEquals("玩币余额不足，前去充值", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        sdk.next(WanCoinTopUpActivity.class);

        // coins reach the server meanwhile: the next pay screen takes the server's balance and pays
        sdk.server.accounts().user("payer1").coin = 10000;
        PayCenterActivity refreshed = pay(sdk, 5000);
        // The fresh screen must show "100.00", which is 10000 coins. That proves it read the
        // server's balance and not the cached 3800.
        StandIn.waitFor("the server's balance", () -> "100.00".equals(text(refreshed, "wanbiTextView")));
        sdk.events.clear();
        click(refreshed, "wanCoinCheckBox");
        click(refreshed, "payButton");
        press(DialogInterface.BUTTON_POSITIVE);
        sdk.waitForEvent("pay:");
        // Paying 5000 takes all 10000 coins, the same two-to-one rate as the first payment.
        assertEquals(0, sdk.server.accounts().user("payer1").coin);
    }

    @Test
    public void withoutABoundMobileTheBindDialogStillLetsThePlayerPay() throws Exception {
        // With no mobile bound, the dialog after payButton suggests binding a number instead of
        // confirming the coins.
        SdkHarness sdk = loggedIn(5000, null);
        PayCenterActivity pay = pay(sdk, 100);
        click(pay, "wanCoinCheckBox");
        click(pay, "payButton");
        assertEquals("亲，您即将产生付费行为，建议绑定手机号确保账号安全哦", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        sdk.waitForEvent("pay:");

        PayCenterActivity again = pay(sdk, 100);
        click(again, "wanCoinCheckBox");
        click(again, "payButton");
        // Declining opens SetMobileActivity and closes the pay screen without paying.
        press(DialogInterface.BUTTON_NEGATIVE);
        sdk.next(SetMobileActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void wanCardListsUsableCardsAndPaysWithTheChosenOne() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000012");
        AccountService.User user = sdk.server.accounts().user("payer1");
        PayCenterActivity none = pay(sdk, 100);
        click(none, "wanCardCheckBox");
        // Both the card request and the "0张可用" count must appear, so the empty reply has reached
        // the screen before payButton is pressed.
        StandIn.waitFor("the card list", () -> sdk.server.requests().contains("/mem/ajax_pay_card") && "0张可用".equals(text(none, "wanCardCountTextView")));
        click(none, "payButton");
        assertEquals("没有玩币卡", toast());

        // For a payment of 200, only cards 7 and 8 are listed: position 0 shows card 7's 5.50, and
        // position 1 is debited below, so card 9 with 100 is left out.
        user.cards.add(new AccountService.Card("7", "月卡", 550));
        user.cards.add(new AccountService.Card("8", "季卡", 1000));
        user.cards.add(new AccountService.Card("9", "小卡", 100));
        PayCenterActivity pay = pay(sdk, 200);
        click(pay, "wanCardCheckBox");
        StandIn.waitFor("the card list", () -> "2张可用".equals(text(pay, "wanCardCountTextView")));
        ListView cards = ResourceUtils.findView(pay, "wanCardListView");
        assertEquals(2, cards.getAdapter().getCount());
        TextView balance = cards.getAdapter().getView(0, null, cards).findViewById(ResourceUtils.getId(pay, "wanCardBalanceTextView"));
        assertEquals("5.50", balance.getText().toString());
        // Choosing position 1 pays with card 8: its 1000 drops by 400 to 600, while card 7 keeps
        // 550.
        cards.performItemClick(null, 1, 1);
        click(pay, "payButton");
        press(DialogInterface.BUTTON_POSITIVE);
        sdk.waitForEvent("pay:");
        assertEquals(550, user.cards.get(0).balance);
        assertEquals(600, user.cards.get(1).balance);
    }

    @Test
    public void alipayOrderIsUnpaidUntilThePlayerPays() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000013");
        // resultStatus is still 4000 here, so Alipay reports the payment as failed.
        PayCenterActivity pay = pay(sdk, 300);
        click(pay, "alipayCheckBox");
        click(pay, "payButton");
        sdk.waitForEvent("payFailure:");
        assertEquals("支付失败", toast());
        // The order is created on the server even though it stays unpaid.
        assertEquals(1, sdk.server.accounts().orders().size());

        playerPays(sdk);
        sdk.events.clear();
        PayCenterActivity paid = pay(sdk, 300);
        click(paid, "alipayCheckBox");
        click(paid, "payButton");
        sdk.waitForEvent("pay:");
        // The second order, index 1, is the one reported paid.
        assertEquals("pay:" + sdk.server.accounts().orders().get(1).id, sdk.events.get(0));
        assertTrue(sdk.payResult.isSuccess());
    }

    /** Plays WeChat: the pay page hands over a weixin: link and the player comes back. */
    private static WebActivity openAndReturnFromWechat(SdkHarness sdk) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The pay screen must start a WebActivity carrying the wechat flag.
        StandIn.waitFor("the pay page", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started[0].getBooleanExtra("wechat", false));
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, started[0]).setup();
        WebView web = ResourceUtils.findView(controller.get(), "webView");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://service.example/pay/wechat/"));
        // The page is fed a weixin: link as if it had navigated there, and the screen must hand
        // the link on with an ACTION_VIEW Intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?order=1");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // Pausing and resuming plays the player leaving for WeChat and coming back; on resume the
        // screen must finish.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void wechatOrderIsCheckedOnReturnAndReportedUnpaid() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000014");
        PayCenterActivity pay = pay(sdk, 300);
        // No method is clicked, so the screen's default method must lead to the WeChat page.
        click(pay, "payButton");
        WebActivity web = openAndReturnFromWechat(sdk);
        // The result goes back to the pay screen, which asks the server about the order with
        // /mem/check_order_dj and reports the order unpaid.
        deliver(pay, web);
        sdk.waitForEvent("payFailure:");
        assertEquals("未支付", toast());
        assertTrue(sdk.server.requests().contains("/mem/check_order_dj"));
    }

    @Test
    public void closingThePayScreenCancels() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000015");
        PayCenterActivity pay = pay(sdk, 300);
        click(pay, "closeButton");
        // Closing reports a cancel to the game at once, with no wait and no server call.
        assertEquals("payCancel", sdk.events.get(0));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void topUpStaysUnpaidUntilThePlayerPaysThenRefreshesTheBalance() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000016");
        PayCenterActivity pay = pay(sdk, 300);
        click(pay, "topUpTextView");
        WanCoinTopUpActivity topUp = sdk.next(WanCoinTopUpActivity.class);
        // the field takes nine digits at most, so whatever is typed is an amount
        type(topUp, "otherCoinsEditText", "12345678901");
        // Eleven digits are typed but only nine are kept, so 123456789 shows as "123456789.00".
        assertEquals("123456789.00", text(topUp, "paidTextView"));
        type(topUp, "otherCoinsEditText", "30");
        assertEquals("30.00", text(topUp, "paidTextView"));
        click(topUp, "payButton");
        WebActivity web = openAndReturnFromWechat(sdk);
        deliver(topUp, web);
        StandIn.waitFor("the unpaid answer", () -> "未支付".equals(toast()));
        // Typing 30 creates an order for 3000, the same hundred-to-one unit as coins.
        assertEquals(3000, sdk.server.accounts().orders().get(0).paid);

        WanApi.showMine();
        MineActivity mine = sdk.next(MineActivity.class);
        click(mine, "topUpButton");
        WanCoinTopUpActivity fromMine = sdk.next(WanCoinTopUpActivity.class);
        // Picking 50 is credited later as 5000 coins, once Alipay answers paid.
        click(fromMine, "coinsButton_50");
        ((RadioButton) ResourceUtils.findView(fromMine, "alipayRadioButton")).setChecked(true);
        click(fromMine, "payButton");
        StandIn.waitFor("the failed payment", () -> "支付失败".equals(toast()));
        assertEquals(0, sdk.server.accounts().user("payer1").coin);

        playerPays(sdk);
        // The same screen and button, now with Alipay answering paid, complete the top-up and
        // refresh the displayed balance.
        click(fromMine, "payButton");
        StandIn.waitFor("the new balance", () -> "50.00".equals(text(fromMine, "balanceTextView")));
        assertEquals(5000, sdk.server.accounts().user("payer1").coin);
    }

    @Test
    public void recordsOpenTheStandInPages() throws Exception {
        SdkHarness sdk = loggedIn(0, "13800000017");
        WanApi.showMine();
        MineActivity mine = sdk.next(MineActivity.class);
        click(mine, "myWanCoinCardButton");
        WebActivity cards = sdk.next(WebActivity.class);
        assertEquals("我的玩币卡", text(cards, "titleTextView"));
        assertEquals("https://service.example/record/coincard", shadowOf((WebView) ResourceUtils.findView(cards, "webView")).getLastLoadedUrl());
        // The first WebActivity was taken from the queue by next, so this next returns the records
        // page started by the second click.
        click(mine, "consumeRecordButton");
        WebActivity records = sdk.next(WebActivity.class);
        assertEquals("https://service.example/record/recharge", shadowOf((WebView) ResourceUtils.findView(records, "webView")).getLastLoadedUrl());
    }

    @Test
    public void updateScreenOpensOnlyForAnOlderVersionAndDownloadsTheApk() throws Exception {
        // The update note is set before init, so the update screen can show it.
        SdkHarness sdk = new SdkHarness(accounts -> accounts.updateNote = "修复问题");
        Application app = RuntimeEnvironment.getApplication();
        // the shipped version is the newest: no update screen
        UpdateChecker.check(sdk.game, "1001", "1001", "0");
        StandIn.waitFor("the update check", () -> sdk.server.requests().contains("/mem/app_up"));
        // Waiting for the request alone doesn't cover the reply, so the sleep and a main-looper
        // idle give the reply time to be handled before the test checks that nothing was started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the server's newest version raised to 2, the same check must open UpdateActivity.
        sdk.server.accounts().newestVersion = 2;
        UpdateChecker.check(sdk.game, "1001", "1001", "0");
        UpdateActivity update = sdk.next(UpdateActivity.class);
        assertEquals("修复问题", text(update, "updateNotesTextView"));
        click(update, "updateButton");
        Intent[] install = new Intent[1];
        StandIn.waitFor("the installer", () -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The download ends by starting an Intent with the APK MIME type, and the progress bar
        // stands at 100.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(100, ((ProgressBar) ResourceUtils.findView(update, "downloadProgressBar")).getProgress());
        assertTrue(sdk.server.requests().contains("/mobile/shentu.apk"));
    }
}
