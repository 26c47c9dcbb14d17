/*
 * Shared helpers for the SDK tests. They build controllers against GatewayStandIn, log in for a
 * session token, record every device-listener call, and push card reads into the
 * ReaderController's listener as if a reader had sent them. events and reads are static and shared
 * by every test in the run: deviceListener clears events, while reads only ever grows.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;

import com.reader.sdk.ReaderController;

import gateway.GatewayStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app's side of the SDK, and the card holder playing the reader. */
final class Harness {

    /**
     * The account every setUp logs in with; tests that change a password use a different one.
     */
    static final String USER = "9000000001";
    static final String PASSWORD = "pass123";
    /**
     * Appended to each swipe's KSN so no two swipes share one; the third swipe of a run gets a KSN
     * ending in E3.
     */
    private static int reads = 0;

    /** A controller as an app makes it, on LABS pointed at the gateway stand-in. */
    static MswipeWisepadController controller(MswipeWisePadGatewayConnectionListener listener) throws Exception {
        // GatewayStandIn.start runs before every controller is built, so any test that makes a
        // controller has it running.
        GatewayStandIn.start();
        return new MswipeWisepadController(RuntimeEnvironment.getApplication(), MswipeWisepadController.GATEWAYENV.LABS, listener);
    }

    static String login(MswipeWisepadController controller, String user, String password) throws Exception {
        Replies replies = new Replies();
        controller.AuthenticateMerchant(replies, user, password);
        String reply = replies.response();
        // Fails with the whole reply as its message if the login is refused.
        assertEquals(reply, "True", Replies.field(reply, "status"));
        return Replies.field(reply, "Session_Tokeniser");
    }

    /** Every call the SDK makes on the app's device listener, in order: the method, then its arguments. */
    static final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * Returns a dynamic proxy that records each call as an array of the method name followed by
     * its arguments, appends it to events, and returns null, which suits void callbacks.
     */
    static MswipeWisePadDeviceListener deviceListener() {
        events.clear();
        return (MswipeWisePadDeviceListener) Proxy.newProxyInstance(Harness.class.getClassLoader(),
                new Class<?>[] {MswipeWisePadDeviceListener.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<Object>();
                    event.add(method.getName());
                    // args is null for methods with no parameters, so such a call is recorded as
                    // just its name.
                    if (args != null) {
                        for (Object arg : args) {
                            event.add(arg);
                        }
                    }
                    events.add(event.toArray());
                    return null;
                });
    }

    /** The arguments of the last call of that name, null when there was none. */
    static Object[] last(String name) {
        // Searches from the newest event backwards, so a repeated callback returns its latest
        // arguments.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(name)) {
                return events.get(i);
            }
        }
        return null;
    }

    static ReaderController.ReaderListener reader() {
        // Calls made on this listener reach the SDK as if they came from the reader.
        return ReaderController.getInstance(RuntimeEnvironment.getApplication(), null).listener;
    }

    /** Swipes a card; each read has its own KSN, as a reader gives. */
    static void swipe(String maskedPan, String serviceCode, String expiry, String track1Length, String track2Length) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("maskedPAN", maskedPan);
        data.put("serviceCode", serviceCode);
        data.put("expiryDate", expiry);
        data.put("cardholderName", "DOE/JANE^");
        // Built freshly on each read, because reads is incremented before use.
        data.put("ksn", "FFFF9876543210E" + (++reads));
        data.put("partialTrack", "B4111111");
        data.put("encTrack1", "A1B2C3");
        data.put("encTrack2", "D4E5F6");
        data.put("track1Length", track1Length);
        data.put("track2Length", track2Length);
        reader().onReturnCheckCardResult(ReaderController.CheckResult.MCR, data);
    }

    static void swipe(String maskedPan) {
        // Defaults used by every swipe in these tests: service code, expiry and track lengths are
        // fixed.
        swipe(maskedPan, "101", "2512", "76", "37");
    }

    /**
     * The chip's online-process data: name, AID, TVR and TSI inside a template, application name,
     * PAN, expiry, cryptogram, and the reader's C0 (KSN), C1 and C2 (encrypted data, long length).
     */
    static String chipData(String pan) {
        // Writes bytes 00 to 7F in order as 256 hex digits.
        StringBuilder c2 = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            c2.append(String.format("%02X", i));
        }
        // The PAN is spliced in exactly as given, so the caller controls that field; every other
        // part is fixed.
        return "5F2008444F452F4A4F484E" + "4F07A0000000031010" + "700B" + "95050000008000" + "9B02E800"
                + "9F120B5649534120435245444954" + "C408" + pan + "5F2403251231" + "9F26081122334455667788"
                + "C00AFFFF9876543210E00001" + "C103A1B2C3" + "C28180" + c2;
    }

    static void insert(String pan) {
        // Chip reads go to onRequestOnlineProcess, while swipes go to onReturnCheckCardResult.
        reader().onRequestOnlineProcess(chipData(pan));
    }
}
