/*
 * Holds process-wide session settings in static fields that any code can read or change. The
 * getInstance singleton carries no state of its own. Its only method, initPreferences, fills the
 * static preferences field, which stays null until that call. MSWebSocketsClient reads gatewayEnv
 * to pick its socket URL.
 */
package com.mivanor.wisepad.sdk.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivanor.wisepad.sdk.MswipeWisepadController;

public final class SessionConfig {

    /**
     * ConnectTask.openSocket uses this to choose the URL. LABS selects the sandbox URL, which a
     * system property can override, and any other value selects the fixed live URL.
     */
    public static MswipeWisepadController.GATEWAYENV gatewayEnv = MswipeWisepadController.GATEWAYENV.LABS;
    public static SharedPreferences preferences;
    public static String merchantKey = "";
    public static String merchantSecret = "";
    public static String merchantUser = "";
    public static String countryCode = "+92";
    private static SessionConfig instance = null;

    public static SessionConfig getInstance() {
        if (instance == null) {
            instance = new SessionConfig();
        }
        return instance;
    }

    public final void initPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        preferences = context.getSharedPreferences("prefrences", 0);
    }
}
