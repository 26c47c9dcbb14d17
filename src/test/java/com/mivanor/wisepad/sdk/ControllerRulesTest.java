/*
 * Tests the checks the controller makes before contacting the gateway and the exact form in which
 * local and gateway failures reach the app's Handler. Replies acts as that Handler: response()
 * gives the XML text of a reply and next() a Bundle, while field reads one element from the XML.
 * setUp builds a controller without initMswipeWisePadDevice, so device-dependent calls fail unless
 * a test initializes it; tests needing a session get a token from Harness.login against the
 * gateway that GatewayStandIn runs.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.Harness.PASSWORD;
import static com.mivanor.wisepad.sdk.Harness.USER;
import static com.mivanor.wisepad.sdk.Replies.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import gateway.GatewayStandIn;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the controller's checks, and how failures reach the app. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    private MswipeWisepadController controller;
    private final Replies replies = new Replies();

    @Before
    public void setUp() throws Exception {
        controller = Harness.controller(null);
    }

    /**
     * Passes amount as both amount arguments and fixes the rest, so tests vary only wallet id,
     * token and amount.
     */
    private void cardSale(String walletId, String token, String amount) {
        controller.CreditSale_MCR(replies, walletId, token, "R-1", "", amount, amount, "", "", "", "0", false, "", "", "", "", "");
    }

    @Test
    public void checksRunInOrderBeforeAnyRequest() throws Exception {
        // Order: an empty token fails first, in a <Result> with no NetworkErrCode, then an empty
        // wallet id, then the missing device initialization.
        cardSale("", "", "1.00");
        assertEquals("<Result><status>False</status><ErrMsg>Invalid Session tokenizer.</ErrMsg> </Result>", replies.response());
        cardSale("", "token", "1.00");
        assertEquals("Invalid Reference Id", field(replies.response(), "ErrMsg"));
        cardSale(USER, "token", "1.00");
        assertEquals("MswipeWisePadDevice initialization is required before calling this method.", field(replies.response(), "ErrMsg"));
        // The handler check comes before the device check, and its message has nowhere to go.
        assertThrows(NullPointerException.class, () -> controller.CreditSale_MCR(null, USER, "token", "R-1", "", "1.00", "1.00",
                "", "", "", "0", false, "", "", "", "", ""));
    }

    @Test
    public void passwordLengthIsSixToTen() throws Exception {
        // Local password checks: empty fails, 5 characters is too short, 11 too long; 10
        // characters passes them and the gateway then rejects it.
        controller.AuthenticateMerchant(replies, USER, "");
        assertEquals("Please enter a valid User Id and Password.", field(replies.response(), "ErrMsg"));
        controller.AuthenticateMerchant(replies, USER, "12345");
        assertEquals("Minimum length of the password should be 6 characters.", field(replies.response(), "ErrMsg"));
        controller.AuthenticateMerchant(replies, USER, "12345678901");
        assertEquals("Length of the password should be between 6 and 10 characters.", field(replies.response(), "ErrMsg"));
        controller.AuthenticateMerchant(replies, USER, "1234567890");
        assertEquals("the gateway judged it", "Invalid user id or password.", field(replies.response(), "ErrMsg"));
    }

    @Test
    public void aRepeatedSaleNeedsTheCardAgain() throws Exception {
        controller.initMswipeWisePadDevice(Harness.deviceListener());
        // A sale needs both an initialized device and a valid token, so both come first.
        String token = Harness.login(controller, USER, PASSWORD);
        String amount = "300.01";
        Harness.swipe("411111******1111");
        cardSale(USER, token, amount);
        assertEquals("True", field(replies.response(), "status"));
        // The same amount, as an app that builds the text anew passes it.
        cardSale(USER, token, new String(amount));
        // Equal content in a distinct String object is still refused, so the duplicate check
        // compares values, not references.
        assertEquals("<Result><status>False</status><ErrMsg>Duplicate transactions exceeds, please execute the transaction by using the "
                + "card again.</ErrMsg> </Result>", replies.response());
        // A new swipe allows the same amount again.
        Harness.swipe("411111******1111");
        cardSale(USER, token, amount);
        assertEquals("True", field(replies.response(), "status"));
    }

    @Test
    public void gatewayRefusalAfterFalseReachesTheApp() throws Exception {
        // Wallet 9000000099 gets a reply starting with false; both login and LastTrxStatus pass
        // the text after it to the app.
        controller.AuthenticateMerchant(replies, "9000000099", PASSWORD);
        assertEquals("Merchant not registered.", field(replies.response(), "ErrMsg"));
        controller.LastTrxStatus(replies, "9000000099", "token");
        assertEquals("Merchant not registered.", field(replies.response(), "ErrMsg"));
    }

    @Test
    public void gatewayErrMsgRepliesReachTheApp() throws Exception {
        // A token the gateway rejects comes back as the gateway's ErrMsg text.
        controller.CashSaleTrx(replies, USER, "expired", "INV-1", "", "", "1.00", "");
        assertEquals("Invalid session, please login again.", field(replies.response(), "ErrMsg"));

        String token = Harness.login(controller, USER, PASSWORD);
        controller.ChangePassword(replies, "not-it", "newpw33", USER, token);
        // The full text pins the ResultElement form, including the empty NetworkErrCode and the
        // spaces around it.
        assertEquals("<ResultElement><status>False</status><ErrMsg>Old password is incorrect.</ErrMsg> <NetworkErrCode></NetworkErrCode> "
                + "</ResultElement>", replies.response());

        // A second merchant with no history gets record not found from both the cash history and
        // the last status calls.
        String other = Harness.login(controller, "9000000002", "bazaar9");
        controller.getCashHistory(replies, "9000000002", other);
        assertEquals("record not found", field(replies.response(), "ErrMsg"));
        controller.LastTrxStatus(replies, "9000000002", other);
        assertEquals("record not found", field(replies.response(), "ErrMsg"));
    }

    @Test
    public void aGatewayThatIsNotThereGivesANetworkError() throws Exception {
        String token = Harness.login(controller, USER, PASSWORD);
        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The open connection is stopped first so the next requests read the new addresses from
        // these system properties.
        controller.stopMswipeGatewayConnection();
        System.setProperty("wisepad.labs.socket", "ws://127.0.0.1:" + closedPort + "/labs/TxHandler.ashx");
        System.setProperty("wisepad.labs.service", "http://127.0.0.1:" + closedPort + "/test/");
        try {
            controller.CashSaleTrx(replies, USER, token, "INV-1", "", "", "1.00", "");
            String reply = replies.response();
            assertEquals("False", field(reply, "status"));
            // The socket path reports a connection error text, while the LastTrxStatus path
            // reports the (402) text.
            assertTrue(reply, field(reply, "ErrMsg").startsWith("Error conencting to"));

            controller.LastTrxStatus(replies, USER, token);
            assertTrue(replies.response().contains("(402), no route to host"));
        } finally {
            // Restarting GatewayStandIn in finally keeps the gateway available to later tests even
            // when an assertion fails.
            GatewayStandIn.start();
        }
    }

    @Test
    public void voidAndPreAuthFailuresKeepTheirForms() throws Exception {
        // Local failures: the void lookup answers in a <VoidResult> without NetworkErrCode, while
        // the pre-auth lookup answers as a Bundle with status false and errMsg.
        controller.Get_VoidCardSaleTrx(replies, USER, "", "2026-01-01", "1.00", "1111");
        assertEquals("<VoidResult><status>False</status><ErrMsg>Invalid Session tokenizer.</ErrMsg> </VoidResult>", replies.response());
        controller.Get_PreauthDetailsForCompletion(replies, USER, "", "2026-01-01", "1.00", "1111");
        Bundle local = replies.next();
        assertFalse(local.getBoolean("status"));
        assertEquals("Invalid Session tokenizer.", local.getString("errMsg"));

        String token = Harness.login(controller, USER, PASSWORD);
        // Gateway failures keep the same forms, now with an empty NetworkErrCode in the XML; the
        // receipt resend Bundle uses the key errmsg in lower case, unlike errMsg.
        controller.Set_RefundTrx(replies, USER, token, "2026-01-01", "1.00", "1111", "1", "1");
        assertEquals("<VoidResult><status>False</status><ErrMsg>No transaction found for the given details.</ErrMsg> "
                + "<NetworkErrCode></NetworkErrCode> </VoidResult>", replies.response());
        controller.Get_PreauthDetailsForCompletion(replies, USER, token, "2026-01-01", "1.00", "1111");
        Bundle remote = replies.next();
        assertFalse(remote.getBoolean("status"));
        assertEquals("No transaction found for the given details.", remote.getString("errMsg"));
        controller.ResentReceipt(replies, USER, token, "1.00", "1111", "1");
        Bundle resend = replies.next();
        assertFalse(resend.getBoolean("status"));
        assertEquals("record not found", resend.getString("errmsg"));
    }
}
