/*
 * Sends act "wm15" with the kind as the only payload value, field b, then wraps every reply row in
 * a <data> element whose children take their names from columns by position. Subclass constructors
 * overwrite kind and columns after this class sets them, so their values are the ones used when
 * sending and reporting.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks with act "wm15" for the merchant's transactions of one kind, card sales here, and reports
 * one <data> element a transaction inside <de>. The cash and cheque requests extend it.
 */
public class CardHistoryRequest extends GatewayRequest {

    String kind = "Card";
    /**
     * Column i names reply field a + i, so TrxDate is field a and CardLastFourDigits field g; a
     * row lacking a field still gets the element, empty.
     */
    String[] columns = {"TrxDate", "TrxAmount", "VoucherNo", "StandId", "TrxStatus", "CardHolderName", "CardLastFourDigits"};

    public CardHistoryRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendRequest(String walletId, String sessionToken) throws Exception {
        send("wm15", walletId, sessionToken, kind);
    }

    @Override
    final void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        StringBuffer body = new StringBuffer("<de>");
        for (HashMap<String, String> row : rows) {
            // Each row gives one <data>; on an error reportXml discards the body, so a failed
            // reply never shows partial rows.
            body.append("<data>" + elements(row, columns) + "</data>");
        }
        reportXml("ResultElement", errMsg, networkErrCode, body + "</de>");
    }
}
