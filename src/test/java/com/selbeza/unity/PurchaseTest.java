/*
 * Tests purchases the game starts with SDKManager.StartPurchase, passing the goods id and a pay
 * type: 2 for the Alipay path and 1 for the WeChat path, as these tests use them. Each purchase
 * ends in a PurchaseResult game message of goods, code and text. In the tests here, success
 * follows only after server.markPaid, applied to the order id read from the server's printed order
 * line.
 */
package com.selbeza.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alipay.sdk.app.PayTask;
import com.lanbero.gamesdk.AppSDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class PurchaseTest extends AppTestBase {

    /**
     * The id of the next order the pay center created.
     */
    private static String nextOrder() {
        // The server prints "gameserver order " followed by space-separated words, and the first
        // word is the order id.
        return line("gameserver order ").split(" ")[0];
    }

    private static void weChatPaid() {
        // peek only looks, so weChatRequest can still take the intent.
        await("the pay request", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("Sign=WXPay", weChatRequest().getStringExtra("wx_packageValue"));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // An ERR_OK answer through the entry activity is not enough by itself: the result still
        // follows the order status.
        weChatAnswers(resp, WXPayEntryActivity.class);
    }

    @Test
    public void alipayThatIsNotPaidEndsAsCancelled() {
        launchAndInit();
        SDKManager.StartPurchase("goods,2");
        // With no result set on PayTask, the payment ends as cancelled.
        assertEquals("goods,-50001,user cancel", unity("PurchaseResult"));
    }

    @Test
    public void alipayPaidIsConfirmedByTheOrderStatus() {
        launchAndInit();
        PayTask.setNextResult("9000");
        SDKManager.StartPurchase("goods,2");
        server.markPaid(nextOrder());
        assertEquals("goods,0,ok", unity("PurchaseResult"));
    }

    @Test
    public void weChatPayNeedsWeChat() {
        launchAndInit();
        SDKManager.StartPurchase("goods,1");
        assertTrue(unity("PurchaseResult").startsWith("goods,-20003,"));
    }

    @Test
    public void weChatPayPaidIsConfirmedByTheOrderStatus() {
        launchAndInit();
        installWeChat();
        SDKManager.StartPurchase("goods,1");
        // The order is marked paid before the app hears back, so its status check finds it paid.
        server.markPaid(nextOrder());
        weChatPaid();
        assertEquals("goods,0,ok", unity("PurchaseResult"));
    }

    @Test
    public void anUnpaidOrderFailsWhenThePollGivesUp() {
        launchAndInit();
        installWeChat();
        SDKManager.StartPurchase("goods,1");
        // The order id is read but never marked paid, so the status polling ends in -30003.
        nextOrder();
        weChatPaid();
        assertTrue(unity("PurchaseResult").startsWith("goods,-30003,"));
    }

    @Test
    public void payDataIsCheckedBeforeAnOrderIsMade() {
        launchAndInit();
        Reply<Map<String, Object>> malformed = new Reply<>();
        // Pay data that is not JSON fails with -10000. Valid JSON with an empty goodsId fails with
        // -30020 instead.
        AppSDK.wxPay("goods", malformed);
        assertEquals(-10000, malformed.code());
        Reply<Map<String, Object>> malformedAli = new Reply<>();
        AppSDK.aliPay("{goodsId:", malformedAli);
        assertEquals(-10000, malformedAli.code());
        Reply<Map<String, Object>> noGoods = new Reply<>();
        AppSDK.aliPay("{\"goodsId\":\"\"}", noGoods);
        assertEquals(-30020, noGoods.code());
    }
}
