/*
 * Sends act "wm13" with the sale's details and the card's F055 and offline decline tag data, and
 * reports only a status, or the error and network code, inside <ResultElement>.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks the gateway with act "wm13" to reverse a card sale that the card declined after the host
 * approved it, sending the card's F055 and offline decline data.
 */
public final class CardSaleAutoReversal extends GatewayRequest {

    public CardSaleAutoReversal(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendAutoReversal(String walletId, String sessionToken, String trxDate, String amount, String lastFourDigits,
                                       String standId, String f055Tag, String offlineDeclineTag) throws Exception {
        // Payload order: trxDate b, amount c, lastFourDigits d, standId e, f055Tag f,
        // offlineDeclineTag g.
        send("wm13", walletId, sessionToken, trxDate, amount, lastFourDigits, standId, f055Tag, offlineDeclineTag);
    }

    @Override
    void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        // No field names are given, so a success body is empty and any reply fields are dropped.
        reportRow("ResultElement", errMsg, networkErrCode, rows);
    }
}
