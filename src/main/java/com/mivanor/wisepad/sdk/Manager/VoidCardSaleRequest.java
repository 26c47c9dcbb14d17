/*
 * Sends act "wm10" to find a card sale to void or refund and reports it as a <VoidResult> holding
 * StandId, VoucherNo, CardHolderName, TrxAmount and TrxDate from fields a to e. refundFlag picks
 * both the word sent and the failure text.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks up the card sale of a date, amount and last four digits that can still be voided, or
 * refunded when refundFlag is set, with act "wm10".
 */
public final class VoidCardSaleRequest extends GatewayRequest {

    /**
     * Read both when sending and when a reply fails to parse, so set it before sendVoidCardSale
     * and leave it unchanged until the report arrives.
     */
    public boolean refundFlag = false;

    public VoidCardSaleRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendVoidCardSale(String walletId, String sessionToken, String trxDate, String amount, String lastFourDigits) throws Exception {
        // Payload: trxDate b, amount c, lastFourDigits d, and "Refund" or "Void" as e.
        send("wm10", walletId, sessionToken, trxDate, amount, lastFourDigits, refundFlag ? "Refund" : "Void");
    }

    @Override
    String failure() {
        // Used only when reading the reply throws; refusals, ErrMsg replies and decryption errors
        // keep their own texts.
        return refundFlag ? "Error in processing refund, please try again." : "Error in processing void, please try again.";
    }

    @Override
    void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        reportRow("VoidResult", errMsg, networkErrCode, rows, "StandId", "VoucherNo", "CardHolderName", "TrxAmount", "TrxDate");
    }
}
