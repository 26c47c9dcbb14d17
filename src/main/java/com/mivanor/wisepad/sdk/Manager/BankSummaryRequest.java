/*
 * Turns the card summary request into the cheque summary by sending kind "Cheque" as field b of
 * act "wm16".
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

/**
 * The cheque sale summary.
 */
public final class BankSummaryRequest extends CardSummaryRequest {

    public BankSummaryRequest(Context context, Handler handler) {
        super(context, handler);
        kind = "Cheque";
    }
}
