/*
 * Shows the smallest app flow with a plain Handler: log in, cut the session token out of the reply
 * text, then send a cash sale with it. The handler stores each reply in a field on the main
 * looper, and await idles that looper until the field is set. So await must follow each call
 * before the next one is made.
 */
package com.mivanor.wisepad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: log in, then a cash sale, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    /**
     * Set by the handler; cleared at the start of each await so an old reply is never mistaken for
     * a new one.
     */
    private String reply;

    @Test
    public void loginThenCashSale() throws Exception {
        GatewayStandIn.start();
        MswipeWisepadController controller = new MswipeWisepadController(RuntimeEnvironment.getApplication(),
                MswipeWisepadController.GATEWAYENV.LABS, null);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply = msg.getData().getString("response");
                System.out.println(reply);
            }
        };

        controller.AuthenticateMerchant(handler, "9000000001", "pass123");
        String login = await();
        // 19 is the length of <Session_Tokeniser>, so the substring starts just after the opening
        // tag.
        String token = login.substring(login.indexOf("<Session_Tokeniser>") + 19, login.indexOf("</Session_Tokeniser>"));

        controller.CashSaleTrx(handler, "9000000001", token, "INV-1", "9876543210", "buyer@shop.test", "12.50", "tea");
        await();
    }

    /** Runs the main looper until the handler has a reply. */
    private String await() throws InterruptedException {
        reply = null;
        // Loops until a reply arrives, with no time limit.
        while (reply == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }
}
