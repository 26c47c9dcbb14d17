/*
 * Turns the card summary request into the cash summary by sending kind "Cash" as field b of act
 * "wm16".
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

/**
 * The cash sale summary.
 */
public final class CashSummaryRequest extends CardSummaryRequest {

    public CashSummaryRequest(Context context, Handler handler) {
        super(context, handler);
        kind = "Cash";
    }
}
