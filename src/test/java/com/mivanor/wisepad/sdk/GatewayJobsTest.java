/*
 * Drives each gateway call through MswipeWisepadController the way an app would. setUp builds a
 * controller, registers a device listener and logs in for a session token. Each test then feeds
 * card data through Harness, makes the call with the shared Replies handler, and reads fields out
 * of the XML reply with Replies.field. Calls must go one at a time and each reply must be read
 * before the next call, because replies queue in arrival order. Later steps reuse values from an
 * earlier reply, such as StandId, VoucherNo and the first ten characters of Date.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.Harness.PASSWORD;
import static com.mivanor.wisepad.sdk.Harness.USER;
import static com.mivanor.wisepad.sdk.Replies.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test a gateway call, through the controller as an app uses it, against the gateway
 * stand-in. Each test has amounts of its own, as the stand-in's ledger is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {

    /**
     * Fixed bytes handed to both signature uploads; the assertions only depend on an image being
     * passed at all, against the null passed in the second upload.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Rebuilt in setUp before every test, always with no gateway connection listener.
     */
    private MswipeWisepadController controller;
    /**
     * Session token from setUp's login, passed to every call that takes one.
     */
    private String token;
    /**
     * One handler for all calls in a test; response() removes the oldest queued reply, so an
     * unread reply would be returned to the next call's read instead of that call's own.
     */
    private final Replies replies = new Replies();

    @Before
    public void setUp() throws Exception {
        // gatewayConnectionReportsItsStates builds its own controller because this one gets a null
        // connection listener.
        controller = Harness.controller(null);
        // Harness.deviceListener clears the shared event log, so Harness.last sees only this
        // test's device events.
        controller.initMswipeWisePadDevice(Harness.deviceListener());
        // login asserts a True status, so a failed login fails setUp before any test body runs.
        token = Harness.login(controller, USER, PASSWORD);
    }

    /**
     * Swipes the test card, then sells with amount used for both amount arguments and as the
     * receipt suffix: 70.01 gives receipt R-70.01. The swipe goes first so the card read precedes
     * the sale, as in every sale here.
     */
    private String swipeAndSell(String amount) throws Exception {
        Harness.swipe("411111******1111");
        controller.CreditSale_MCR(replies, USER, token, "R-" + amount, "", amount, amount, "9876543210", "a@shop.test", "",
                "0", false, "", "", "", "", "");
        return replies.response();
    }

    /**
     * Chip version of swipeAndSell: same receipt scheme, with the same fixed pair of strings
     * passed after the contact fields as every chip call in this class.
     */
    private String insertAndSell(String amount) throws Exception {
        Harness.insert("4761739001010119");
        controller.CreditSale_EMV(replies, USER, token, "R-" + amount, amount, amount, "9876543210", "a@shop.test", "",
                "0000008000", "E800", "0", false, "", "", "", "", "");
        return replies.response();
    }

    /**
     * The whole reply is the assertion message, so a failure shows what the gateway sent back.
     */
    private static void assertTrueStatus(String reply) {
        assertEquals(reply, "True", field(reply, "status"));
    }

    @Test
    public void gatewayConnectionReportsItsStates() throws Exception {
        // Only Connecting adds its message without a prefix, so the bare strings waited for below,
        // host connected and host disconnected, can only arrive through Connecting.
        final List<String> states = new ArrayList<String>();
        MswipeWisePadGatewayConnectionListener listener = new MswipeWisePadGatewayConnectionListener() {
            public void Connecting(String message) {
                states.add(message);
            }

            public void Connected(String message) {
                states.add("Connected " + message);
            }

            public void disConnect(String message) {
                states.add("disConnect " + message);
            }
        };
        // A separate controller is needed here because it carries the listener; the one from setUp
        // does not.
        MswipeWisepadController app = Harness.controller(listener);
        app.startMswipeGatewayConnection();
        waitFor(states, "host connected");
        // Checked after the wait, so the first recorded state must be host connecting, which tests
        // order as well as arrival.
        assertEquals("host connecting", states.get(0));
        // Stopping comes only after connected was seen, so the disconnect state cannot be confused
        // with a failed start.
        app.stopMswipeGatewayConnection();
        waitFor(states, "host disconnected");
    }

    /**
     * Polls up to 2000 times, idling the main looper and sleeping 5 ms each round, so it gives up
     * after roughly 10 seconds of sleep; the final assert prints every state seen so far.
     */
    private static void waitFor(List<String> states, String state) throws InterruptedException {
        for (int i = 0; i < 2000 && !states.contains(state); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(states.toString(), states.contains(state));
    }

    @Test
    public void merchantLoginGivesTheSession() throws Exception {
        // Session_Tokeniser is checked only by its length of 32 characters.
        controller.AuthenticateMerchant(replies, USER, PASSWORD);
        String reply = replies.response();
        assertTrueStatus(reply);
        assertEquals("Asha", field(reply, "First_Name"));
        assertEquals(USER, field(reply, "Reference_Id"));
        assertEquals("INR", field(reply, "Currency_Code"));
        assertEquals(32, field(reply, "Session_Tokeniser").length());

        // A wrong password yields an ErrMsg in the reply rather than an exception, read from the
        // same handler.
        controller.AuthenticateMerchant(replies, USER, "wrong12");
        assertEquals("Invalid user id or password.", field(replies.response(), "ErrMsg"));
    }

    @Test
    public void changePasswordTakesEffectAtTheNextLogin() throws Exception {
        // Uses its own account, 9000000003, so changing the password leaves USER's password, which
        // every setUp logs in with, untouched.
        String session = Harness.login(controller, "9000000003", "oldpw11");
        controller.ChangePassword(replies, "oldpw11", "newpw22", "9000000003", session);
        assertTrueStatus(replies.response());
        // Only a successful login with the new password proves the change took effect; the reply
        // then flags IS_Password_Changed as true.
        controller.AuthenticateMerchant(replies, "9000000003", "newpw22");
        String reply = replies.response();
        assertTrueStatus(reply);
        assertEquals("true", field(reply, "IS_Password_Changed"));
    }

    @Test
    public void cardSaleBySwipeAndByChip() throws Exception {
        String swiped = swipeAndSell("70.01");
        assertTrueStatus(swiped);
        // StandId and VoucherNo are checked as non-empty because later voids, refunds and uploads
        // look the sale up by them.
        assertFalse(field(swiped, "StandId").isEmpty());
        assertEquals(USER, field(swiped, "MID"));

        String chip = insertAndSell("70.02");
        assertTrueStatus(chip);
        assertFalse(field(chip, "VoucherNo").isEmpty());
        // EmvCardExpdate must read 1225 for the chip card that Harness.insert feeds.
        assertEquals("1225", field(chip, "EmvCardExpdate"));

        // An AMEX card pays no convenience fee: the sale goes at the base amount.
        Harness.insert("371234567890123F");
        // The two amount arguments differ, 70.04 then 70.03, and the flag before the trailing
        // strings is true; LastTrxStatus then reads back which of the pair was charged.
        controller.CreditSale_EMV(replies, USER, token, "R-70.04", "70.04", "70.03", "9876543210", "", "", "0000008000", "E800", "0", true,
                "", "", "", "", "");
        assertTrueStatus(replies.response());
        controller.LastTrxStatus(replies, USER, token);
        assertEquals("70.03", field(replies.response(), "TrxAmount"));
    }

    @Test
    public void emiPlansThenEmiSales() throws Exception {
        // Asks for plans on prefix 411111 for 1200.00. The reply must hold the 3-month plan with
        // these exact fields, and splitting on <data> gives one piece more than there are plans,
        // so 5 pieces means 4 plans.
        controller.getEmiDetails(replies, USER, token, "411111", "1200.00");
        String plans = replies.response();
        assertTrue(plans, plans.contains("<data><EMIBankCode>B411111</EMIBankCode><EMI_TENURE>3</EMI_TENURE><EMI_Rate>12.00</EMI_Rate>"
                + "<EMI_Amt>412.00</EMI_Amt>"));
        assertEquals(4, plans.split("<data>").length - 1);

        Harness.swipe("411111******1111");
        // Swiped EMI sale on plan 3 with bank code B411111, the code the plans reply gave for that
        // prefix.
        controller.EMI_MCR(replies, USER, token, "R-80.01", "", "80.01", "9876543210", "", "", "3", "B411111", "", "", "", "", "");
        assertTrueStatus(replies.response());
        Harness.insert("4761739001010119");
        // Chip EMI sale on plan 6 with bank code B476173.
        controller.EMI_EMV(replies, USER, token, "R-80.02", "80.02", "9876543210", "", "", "0000008000", "E800", "6", "B476173",
                "", "", "", "", "");
        assertTrueStatus(replies.response());
    }

    @Test
    public void groupCustomerSales() throws Exception {
        Harness.swipe("411111******1111");
        // Group-customer sales carry five extra strings after the contact fields; only the status
        // is checked, by swipe and then by chip.
        controller.GrpCust_MCR(replies, USER, token, "R-90.01", "", "90.01", "9876543210", "", "", "TOP1", "EQ", "Growth", "F01", "A01");
        assertTrueStatus(replies.response());
        Harness.insert("4761739001010119");
        controller.GrpCust_EMV(replies, USER, token, "R-90.02", "90.02", "9876543210", "", "", "TOP2", "EQ", "Growth", "F02", "A02",
                "0000008000", "E800");
        assertTrueStatus(replies.response());
    }

    @Test
    public void preAuthIsFoundAndCompleted() throws Exception {
        Harness.swipe("411111******1111");
        // Pre-auth by swipe; its Date's first ten characters, the amount and the last four digits
        // 1111 are the keys the lookup below searches by.
        controller.PreAuth_MCR(replies, USER, token, "R-100.01", "", "100.01", "100.01", "", "", "", "");
        String preAuth = replies.response();
        assertTrueStatus(preAuth);
        String date = field(preAuth, "Date").substring(0, 10);

        controller.Get_PreauthDetailsForCompletion(replies, USER, token, date, "100.01", "1111");
        // Read as a Bundle rather than the response string: status comes back as a boolean and
        // each field under its own key.
        Bundle details = replies.next();
        assertTrue(details.getBoolean("status"));
        assertEquals(field(preAuth, "StandId"), details.getString("StandId"));
        assertEquals("DOE/JANE", details.getString("CardHolderName"));

        // Completion takes the StandId and VoucherNo that the lookup returned.
        controller.Set_PreauthTrxCompletion(replies, USER, token, date, "100.01", "1111", details.getString("StandId"),
                details.getString("VoucherNo"));
        String completed = replies.response();
        // This reply is wrapped in VoidResult rather than ResultElement, so it is checked by its
        // prefix.
        assertTrue(completed, completed.startsWith("<VoidResult><status>True</status><VoucherNo>"));

        Harness.insert("4761739001010119");
        controller.PreAuth_EMV(replies, USER, token, "R-100.02", "100.02", "100.02", "", "", "", "0000008000", "E800", "");
        assertTrueStatus(replies.response());
    }

    @Test
    public void saleWithCash() throws Exception {
        Harness.swipe("411111******1111");
        // Total 110.01 splits into 60.01 on the card plus 50.00 cash, so the parts add back to the
        // total.
        controller.SaleWithCash_MCR(replies, USER, token, "R-110.01", "", "110.01", "60.01", "", "", "", "50.00", "", "", "", "", "", "");
        assertTrueStatus(replies.response());
        Harness.insert("4761739001010119");
        controller.SaleWithCash_EMV(replies, USER, token, "R-110.02", "110.02", "60.02", "", "", "", "50.00", "0000008000", "E800", "",
                "", "", "", "", "");
        assertTrueStatus(replies.response());
        // No cash amount: a plain sale.
        Harness.swipe("411111******1111");
        controller.SaleWithCash_MCR(replies, USER, token, "R-110.03", "", "110.03", "110.03", "", "", "", "", "", "", "", "", "", "");
        assertTrueStatus(replies.response());
    }

    @Test
    public void cardSaleSignatureUpload() throws Exception {
        String sale = swipeAndSell("120.01");
        // The upload finds the sale by last four 1111, amount 120.01 and the StandId from the sale
        // reply.
        controller.UploadCardSaleSignature(replies, USER, token, "1111", "120.01", field(sale, "StandId"), SIGNATURE, "", "", false);
        assertEquals("<ResultElement><status>True</status></ResultElement>", replies.response());
        // Without an image the frame still goes, and the gateway answers for it.
        controller.UploadCardSaleSignature(replies, USER, token, "1111", "120.01", field(sale, "StandId"), null, "", "", true);
        assertEquals("Signature image is missing.", field(replies.response(), "ErrMsg"));
    }

    @Test
    public void autoReversalOfAChipSale() throws Exception {
        String sale = insertAndSell("130.01");
        // Reversal needs the sale's day, amount, last four 0119, StandId and F055tag, so the chip
        // sale reply must carry F055tag.
        controller.AutoReversalCardSaleTrx(replies, USER, token, field(sale, "Date").substring(0, 10), "130.01", "0119",
                field(sale, "StandId"), field(sale, "F055tag"), "");
        assertEquals("<ResultElement><status>True</status></ResultElement>", replies.response());
    }

    @Test
    public void cashSaleAndItsSignature() throws Exception {
        // A cash sale needs no card read; its InvoiceNo must come back as sent.
        controller.CashSaleTrx(replies, USER, token, "INV-140", "9876543210", "a@shop.test", "140.01", "cash");
        String sale = replies.response();
        assertTrueStatus(sale);
        assertEquals("INV-140", field(sale, "InvoiceNo"));
        // The upload ties the signature to the sale by invoice number and the VoucherNo the sale
        // returned.
        controller.UploadCashSignature(replies, USER, token, "INV-140", field(sale, "VoucherNo"), SIGNATURE);
        assertEquals("<ResultElement><status>True</status></ResultElement>", replies.response());
    }

    @Test
    public void chequeSale() throws Exception {
        // Cheque sale with no card read; success is shown by a status of True and a non-empty
        // VoucherNo.
        controller.BankSaleTrx(replies, USER, token, "INV-150", "9876543210", "", "150.01", "", "2026-12-01", "000150");
        String sale = replies.response();
        assertTrueStatus(sale);
        assertFalse(field(sale, "VoucherNo").isEmpty());
    }

    @Test
    public void voidFindsTheSaleAndVoidsItOnce() throws Exception {
        // Sells first, then keeps the first ten characters of Date as the day the void lookup
        // searches.
        String date = field(swipeAndSell("160.01"), "Date").substring(0, 10);
        controller.Get_VoidCardSaleTrx(replies, USER, token, date, "160.01", "1111");
        String found = replies.response();
        // The void lookup's reply is wrapped in VoidResult, so it is checked by prefix.
        assertTrue(found, found.startsWith("<VoidResult><status>True</status><StandId>"));
        assertEquals("160.01", field(found, "TrxAmount"));

        // The void takes StandId and VoucherNo from the lookup rather than from the sale.
        controller.Set_VoidCardSaleTrx(replies, USER, token, date, "160.01", "1111", field(found, "StandId"), field(found, "VoucherNo"));
        assertTrueStatus(replies.response());
        // The same lookup after voiding gives status False, so a sale can be found for voiding
        // only once.
        controller.Get_VoidCardSaleTrx(replies, USER, token, date, "160.01", "1111");
        assertEquals("False", field(replies.response(), "status"));
    }

    @Test
    public void refundFindsTheSaleAndRefundsIt() throws Exception {
        String date = field(insertAndSell("170.01"), "Date").substring(0, 10);
        // Refund lookup by day, amount and last four 0119 of the chip card; the cardholder name
        // comes from the chip data.
        controller.Get_RefundTrx(replies, USER, token, date, "170.01", "0119");
        String found = replies.response();
        assertEquals("DOE/JOHN", field(found, "CardHolderName"));

        controller.Set_RefundTrx(replies, USER, token, date, "170.01", "0119", field(found, "StandId"), field(found, "VoucherNo"));
        String refunded = replies.response();
        assertTrueStatus(refunded);
        // The refund is given a VoucherNo of its own, different from the sale's.
        assertFalse(field(refunded, "VoucherNo").equals(field(found, "VoucherNo")));
        controller.getCardHistory(replies, USER, token);
        // Card history then shows the original sale, by its own VoucherNo and StandId, marked
        // Refunded.
        assertTrue(replies.response().contains("<TrxAmount>170.01</TrxAmount><VoucherNo>" + field(found, "VoucherNo")
                + "</VoucherNo><StandId>" + field(found, "StandId") + "</StandId><TrxStatus>Refunded</TrxStatus>"));
    }

    @Test
    public void lastTransactionStatusOverSoap() throws Exception {
        // The notes contain an ampersand to test how the text comes back.
        controller.CashSaleTrx(replies, USER, token, "INV-180", "", "", "180.01", "tea & cake");
        String sale = replies.response();
        controller.LastTrxStatus(replies, USER, token);
        String status = replies.response();
        assertTrueStatus(status);
        assertEquals("180.01", field(status, "TrxAmount"));
        assertEquals(field(sale, "VoucherNo"), field(status, "VoucherNo"));
        assertEquals("INV-180", field(status, "ReceiptNo"));
        // The reply keeps XML escaping and field does not unescape, so tea & cake reads back as
        // tea &amp; cake.
        assertEquals("tea &amp; cake", field(status, "TrxNotes"));
    }

    @Test
    public void resendReceiptOverSoap() throws Exception {
        String sale = swipeAndSell("190.01");
        controller.ResentReceipt(replies, USER, token, "190.01", "1111", field(sale, "StandId"));
        // Resend reports its result in the Bundle's boolean status.
        assertTrue(replies.next().getBoolean("status"));
    }

    @Test
    public void historyOfEachKind() throws Exception {
        // One sale of each kind: card, cash and bank.
        swipeAndSell("200.01");
        controller.CashSaleTrx(replies, USER, token, "INV-200", "", "", "200.02", "");
        // The replies are drained here so that each history call below reads its own reply.
        replies.response();
        controller.BankSaleTrx(replies, USER, token, "INV-201", "", "", "200.03", "", "2026-12-01", "000200");
        replies.response();

        controller.getCardHistory(replies, USER, token);
        String cards = replies.response();
        assertTrue(cards, cards.startsWith("<ResultElement><status>True</status><de><data>"));
        assertTrue(cards, cards.contains("<TrxAmount>200.01</TrxAmount>"));
        assertTrue(cards, cards.contains("<CardHolderName>DOE/JANE</CardHolderName><CardLastFourDigits>1111</CardLastFourDigits>"));
        // The cash amount must not show up in card history, nor card fields in cash history.
        assertFalse(cards.contains("200.02"));

        controller.getCashHistory(replies, USER, token);
        String cash = replies.response();
        assertTrue(cash, cash.contains("<TrxAmount>200.02</TrxAmount>"));
        assertFalse(cash.contains("CardLastFourDigits"));

        controller.getBankHistory(replies, USER, token);
        assertTrue(replies.response().contains("<TrxAmount>200.03</TrxAmount>"));
    }

    @Test
    public void summaryOfEachKindCountsTheDay() throws Exception {
        // The first sale only supplies the day; it is made before the snapshot, so it is already
        // counted.
        String date = field(swipeAndSell("210.01"), "Date").substring(0, 10);
        // Counts are compared against this snapshot because the shared ledger already holds other
        // sales for the same day.
        String[] before = {summary("card", date), summary("cash", date), summary("bank", date)};

        String voided = swipeAndSell("210.02");
        // The second sale is voided straight away, using the StandId and VoucherNo from its own
        // reply.
        controller.Set_VoidCardSaleTrx(replies, USER, token, date, "210.02", "1111", field(voided, "StandId"), field(voided, "VoucherNo"));
        replies.response();
        controller.CashSaleTrx(replies, USER, token, "INV-210", "", "", "210.03", "");
        replies.response();
        controller.BankSaleTrx(replies, USER, token, "INV-211", "", "", "210.04", "", "2026-12-01", "000210");
        replies.response();

        // After a sale plus its void, card TrxCount is unchanged while VoidCount rises by 1 and
        // VoidAmount by 210.02, so voided sales are not counted as transactions.
        String card = summary("card", date);
        assertTrueStatus(card);
        // Counts compare with a delta of 0; amounts allow 0.001 for double rounding.
        assertEquals(count(before[0], "TrxCount"), count(card, "TrxCount"), 0);
        assertEquals(count(before[0], "VoidCount") + 1, count(card, "VoidCount"), 0);
        assertEquals(count(before[0], "VoidAmount") + 210.02, count(card, "VoidAmount"), 0.001);
        assertEquals(count(before[1], "TrxAmount") + 210.03, count(summary("cash", date), "TrxAmount"), 0.001);
        assertEquals(count(before[2], "TrxCount") + 1, count(summary("bank", date), "TrxCount"), 0);
    }

    /**
     * Picks the summary call by kind; any kind other than card or cash goes to the bank summary.
     */
    private String summary(String kind, String date) throws Exception {
        if (kind.equals("card")) {
            controller.getCardSummary(replies, USER, token, date);
        } else if (kind.equals("cash")) {
            controller.getCashSummary(replies, USER, token, date);
        } else {
            controller.getBankSummary(replies, USER, token, date);
        }
        return replies.response();
    }

    /**
     * Parses any field as a double; a missing field gives null and Double.parseDouble(null) throws
     * NullPointerException.
     */
    private static double count(String reply, String name) {
        return Double.parseDouble(field(reply, name));
    }

    @Test
    public void ethernetAddressIdentifiesTheTerminal() throws Exception {
        // The expected outcome depends on the host. If eth0 has a hardware address the sale
        // succeeds; otherwise the reply must report Error identifying Ethernet address.
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        // setMACADDType is static and outlives this test, so the finally block restores WIFI for
        // the tests that follow.
        MswipeWisepadController.setMACADDType(MswipeWisepadController.NETWORK_TYPE.EHTERNET);
        try {
            controller.CashSaleTrx(replies, USER, token, "INV-220", "", "", "220.01", "");
            String reply = replies.response();
            if (eth0 != null && eth0.getHardwareAddress() != null) {
                assertTrueStatus(reply);
            } else {
                assertTrue(reply, reply.contains("Error identifying Ethernet address"));
            }
        } finally {
            MswipeWisepadController.setMACADDType(MswipeWisepadController.NETWORK_TYPE.WIFI);
        }
    }
}
