/*
 * Turns the card history request into the cash history: it sends kind "Cash" and keeps only the
 * first five columns, TrxDate through TrxStatus.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

/**
 * The cash sale history: no card holder or card digits.
 */
public final class CashHistoryRequest extends CardHistoryRequest {

    public CashHistoryRequest(Context context, Handler handler) {
        super(context, handler);
        kind = "Cash";
        columns = Arrays.copyOf(columns, 5);
    }
}
