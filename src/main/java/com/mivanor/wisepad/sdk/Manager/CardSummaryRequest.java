/*
 * Sends act "wm16" with the kind and a date, and reports the first reply row's fields a to d as
 * TrxCount, TrxAmount, VoidCount and VoidAmount.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks with act "wm16" for one day's totals of one kind of transaction, card sales here: the
 * count and amount of the approved ones and of the voided ones. The cash and cheque requests
 * extend it.
 */
public class CardSummaryRequest extends GatewayRequest {

    /**
     * Read at send time; the cash and cheque subclasses overwrite it in their constructors.
     */
    String kind = "Card";

    public CardSummaryRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendRequest(String walletId, String sessionToken, String date) throws Exception {
        send("wm16", walletId, sessionToken, kind, date);
    }

    @Override
    final void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        // Reply fields beyond d are dropped, missing ones become empty elements, and rows after
        // the first are ignored.
        reportRow("ResultElement", errMsg, networkErrCode, rows, "TrxCount", "TrxAmount", "VoidCount", "VoidAmount");
    }
}
