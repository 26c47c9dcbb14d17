/*
 * Sends act "wm11" to void, refund or complete one transaction and reports the gateway's VoucherNo
 * and Date in a <VoidResult>. The operation word sent comes from the call's booleans, while the
 * failure text comes from refundFlag, so a caller refunding sets both.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Voids a card sale, completes a pre-auth or refunds a sale, named by its date, amount, last four
 * digits, stand id and voucher, with act "wm11".
 */
public final class VoidTrxRequest extends GatewayRequest {

    /**
     * Changes only the failure text; the operation sent is chosen by sendVoidTrx's arguments.
     */
    public boolean refundFlag = false;

    public VoidTrxRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendVoidTrx(boolean isPreauthCompletion, boolean isRefund, String walletId, String sessionToken, String trxDate,
                                  String amount, String lastFourDigits, String standId, String voucherNo, String lastArg) throws Exception {
        // Completion wins over refund: (true, true) sends "Completion", (false, true) "Refund",
        // (false, false) "Void".
        String kind = isPreauthCompletion ? "Completion" : (isRefund ? "Refund" : "Void");
        // Seven values fill fields b to h: trxDate b, amount c, lastFourDigits d, standId e,
        // voucherNo f, the kind g and lastArg h.
        send("wm11", walletId, sessionToken, trxDate, amount, lastFourDigits, standId, voucherNo, kind, lastArg);
    }

    @Override
    String failure() {
        return refundFlag ? "Error in processing refund, please try again." : "Error in processing void, please try again.";
    }

    @Override
    void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        // VoucherNo is reply field a and Date field b.
        reportRow("VoidResult", errMsg, networkErrCode, rows, "VoucherNo", "Date");
    }
}
