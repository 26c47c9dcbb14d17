/*
 * Sends act "wm12" to look up a pre-auth by date, amount and last four digits and posts the result
 * as typed Bundle keys instead of XML. A boolean status is always set; on failure errMsg and
 * networkErrCode follow, on success five named strings taken from the first reply row.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the open pre-auth of a date, amount and last four digits with act "wm12". The result goes
 * to the handler as Bundle keys, as the controller's own failure for this call does.
 */
public final class PreauthDetailsRequest extends GatewayRequest {

    public PreauthDetailsRequest(Context context, Handler handler) {
        super(context, handler);
    }

    public final void sendRequest(String sessionToken, String lastFourDigits, String amount, String trxDate, String walletId) throws Exception {
        // Parameter order differs from the payload: the token comes first and the wallet id last,
        // while the payload holds trxDate as b, amount as c and lastFourDigits as d.
        send("wm12", walletId, sessionToken, trxDate, amount, lastFourDigits);
    }

    @Override
    void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows) {
        Bundle data = new Bundle();
        data.putBoolean("status", errMsg.length() == 0);
        if (errMsg.length() > 0) {
            data.putString("errMsg", errMsg);
            data.putString("networkErrCode", networkErrCode);
        } else {
            // Names map by position to fields a to e, StandId being a; a field missing from the
            // reply is stored as an empty string, not left out.
            String[] names = {"StandId", "VoucherNo", "CardHolderName", "TrxAmount", "TrxDate"};
            for (int i = 0; i < names.length; i++) {
                data.putString(names[i], field(rows.get(0), i));
            }
        }
        sendToHandler(data);
    }
}
