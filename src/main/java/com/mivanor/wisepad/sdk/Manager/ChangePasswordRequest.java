/*
 * Sends act "wm14" with the old and new password and reports only a status, or the error and
 * network code, in <ResultElement>.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Changes the merchant's password with act "wm14".
 */
public final class ChangePasswordRequest extends GatewayRequest {

    public ChangePasswordRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendRequest(String oldPass, String newPass, String walletId, String sessionToken) throws Exception {
        // Parameter order differs from the payload: oldPass becomes field b and newPass field c,
        // while walletId and sessionToken go to the header and SessionConfig.
        send("wm14", walletId, sessionToken, oldPass, newPass);
    }

    @Override
    void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        reportRow("ResultElement", errMsg, networkErrCode, rows);
    }
}
