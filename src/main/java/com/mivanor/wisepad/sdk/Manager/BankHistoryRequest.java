/*
 * Turns the card history request into the cheque history: it sends kind "Cheque" and keeps only
 * the first five columns, TrxDate through TrxStatus.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

/**
 * The cheque sale history: no card holder or card digits.
 */
public final class BankHistoryRequest extends CardHistoryRequest {

    public BankHistoryRequest(Context context, Handler handler) {
        super(context, handler);
        kind = "Cheque";
        columns = Arrays.copyOf(columns, 5);
    }
}
