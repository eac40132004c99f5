/*
 * Tests SdkLogic's Google Play purchase replies against the stub BillingClient, which connects at
 * once, cancels every purchase flow and owns only the purchases a test records. Each test clears
 * GoogleBilling's static _instance so that initSdk() builds a fresh client. reply() collects what
 * one call sends back.
 */
package com.ixlanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixlanor.base.LaunchedApp;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

public class GoogleBillingTest extends LaunchedApp {
    private static final String PAID = "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok1\",\"obfuscatedAccountId\":\"order9\"}";

    @Before
    public void start() throws Exception {
        // Without this reset, the client from an earlier test would stay in the static field.
        Field instance = GoogleBilling.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        launch();
        SdkLogic.initSdk();
    }

    private String reply(Runnable call) {
        expectReply();
        call.run();
        idle();
        return String.join("\n", unity());
    }

    @Test
    public void purchasesAnswerUnpaidAndOwnedOnesAreConsumedAndReplayed() throws Exception {
        // With nothing owned, the cancelled flow gives this failure reply, a query gives -1, and
        // no order is unfinished.
        assertEquals("Obj.Fn: ggyaprt|5|Purchase failed|0",
                reply(() -> SdkLogic.ggYap("1001", "100", "order1", "com.ixlanor.slotsmash.coins100")));
        assertEquals("Obj.Fn: -1&ggyaprt|-1|Purchase failed|2", reply(SdkLogic::sdkQuery));
        assertEquals("0", SdkLogic.getUnFinishedOrderStatus("", "", "", "", ""));

        BillingClient.recordPaidPurchaseForTest(new Purchase(PAID, "sig"));
        String owned = "order9|" + PAID + "|sig|GPA.1";
        // Once the purchase is recorded, the query reports it and the unfinished status turns to
        // "1".
        assertEquals("Obj.Fn: 0&ggyaprt|0|" + owned + "|1", reply(SdkLogic::sdkQuery));
        assertEquals("1", SdkLogic.getUnFinishedOrderStatus("", "", "", "", ""));
        // consumed at the store, but kept and replayed until the game closes the order
        assertEquals("Obj.Fn: 0&ggyaprt|0|" + owned + "|1", reply(SdkLogic::sdkQuery));
        // A new pay while the order is open returns the kept purchase in query form.
        assertEquals("Obj.Fn: 0&ggyaprt|0|" + owned + "|1",
                reply(() -> SdkLogic.ggYap("1001", "100", "order2", "com.ixlanor.slotsmash.coins100")));
        // Closing the order returns the status and the query to the empty case.
        SdkLogic.closeGooglePay("", "", "", "", "");
        assertEquals("0", SdkLogic.getUnFinishedOrderStatus("", "", "", "", ""));
        assertEquals("Obj.Fn: -1&ggyaprt|-1|Purchase failed|2", reply(SdkLogic::sdkQuery));
    }

    @Test
    public void ownedPurchaseFoundByPayIsReportedAsPay() throws Exception {
        BillingClient.recordPaidPurchaseForTest(new Purchase(PAID, "sig"));
        assertEquals("Obj.Fn: ggyaprt|0|order9|" + PAID + "|sig|GPA.1|1",
                reply(() -> SdkLogic.ggYap("1001", "100", "order3", "com.ixlanor.slotsmash.coins100")));
        SdkLogic.closeGooglePay("", "", "", "", "");
    }

    @Test
    public void clientThatCannotConnectAnswersNotReady() {
        // each init reconnects; after six attempts the client stays unconnected
        for (int i = 0; i < 6; i++) {
            SdkLogic.initSdk();
        }
        assertEquals("Obj.Fn: ggyaprt|2|purchase failed|0",
                reply(() -> SdkLogic.ggYap("1001", "100", "order1", "com.ixlanor.slotsmash.coins100")));
        assertEquals("Obj.Fn: 2&ggyaprt|2|purchase failed|0", reply(SdkLogic::sdkQuery));
    }

    @Test
    public void productIdsArePaddedAndUnknownCodesGiveNull() {
        // Amounts are zero-padded: coins to three digits (50 gives "050") and diamonds to two (5
        // gives "05"), while 100 stays as it is. Code "1007" and a non-numeric code give null.
        assertEquals("com.ixlanor.slotsmash.coins050", SdkLogic.getProductInfo(50, "1001"));
        assertEquals("com.ixlanor.slotsmash.coins500", SdkLogic.getProductInfo(500, "3003"));
        assertEquals("com.ixlanor.slotsmash.diamond05", SdkLogic.getProductInfo(5, "2006"));
        assertEquals("com.ixlanor.slotsmash.diamond100", SdkLogic.getProductInfo(100, "2001"));
        assertNull(SdkLogic.getProductInfo(50, "1007"));
        assertNull(SdkLogic.getProductInfo(50, "coins"));
    }
}
