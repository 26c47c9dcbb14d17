/*
 * Keeps one process-wide WebSocket to the payment gateway and turns each request into a single
 * reply Message on a caller-supplied Handler. All state is static and shared by the singleton,
 * ConnectTask and SocketEventListener. writeToSocket resets that state and calls
 * openWriteSocketConnecton. That method opens the socket through ConnectTask.openSocket and sends
 * at once if it is already connected; otherwise it parks the payload with writeQueued set, so
 * SocketEventListener.onConnect sends it. Replies, disconnects and errors all end in a Bundle with
 * httperror, networkErrCode and responsedata keys. After that callbackHandler is cleared, so
 * setHandler must be called before each write.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.codebutler.android_websockets.WebSocketClient;
import com.mivanor.wisepad.sdk.Data.SessionConfig;
import com.mivanor.wisepad.sdk.MswipeWisePadGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MswipeWisepadController;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class MSWebSocketsClient {

    public static String mResponseData = "";
    /**
     * Created when the class loads, so it binds to the Looper of the thread that first touches
     * this class. The no-argument Handler constructor throws if that thread has no Looper. Every
     * status callback to the listener runs on that thread.
     */
    public static Handler handler = new Handler();
    /**
     * One-shot: whichever of handleMessage or the failure report in openWriteSocketConnecton runs
     * first delivers to it and then sets it to null, so later events for the same request go
     * nowhere.
     */
    private static Handler callbackHandler = null;
    private static WebSocketClient socketClient = null;
    private static String errorMessage = "";
    private static String networkErrCode = "";
    /**
     * True from a send until a reply, disconnect or error is handled. onMessage delivers a frame
     * only while it is set, and onDisconnect reports a 403 only while it or writeQueued is set.
     */
    private static boolean responsePending = true;
    /**
     * Counts SocketExceptions since the last connect or writeToSocket, allowing exactly one
     * close-and-retry.
     */
    private static int reconnectCount = 0;
    /**
     * Holds at most one waiting payload; a second write queued before the socket opens replaces
     * the first.
     */
    private static String pendingPostData = "";
    private static byte[] pendingByteData = null;
    private static MSWebSocketsClient sharedInstance = null;
    /**
     * Set through setConnectionStatusDelegate; while it is null, every status notice is dropped.
     */
    MswipeWisePadGatewayConnectionListener connectionListener;
    // 1 while data waits for the socket to open
    private static int writeQueued = 0;
    // The first message after the socket opens is ignored
    private static boolean skipNextMessage = false;
    /**
     * Set true by writeToSocket before the socket is checked, and false whenever a result or
     * failure is reported, so it follows the outstanding request rather than the socket itself.
     */
    private static boolean socketConnected = false;
    // 1 while a connect attempt is in progress
    private static int connectingFlag = 0;

    public boolean getSocketStatus() {
        return socketConnected;
    }

    /**
     * Assigns the static field, so one handler is shared by all instances. It is cleared after one
     * delivery and must be set again for the next request.
     */
    public void setHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;

    }

    public static MSWebSocketsClient getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MSWebSocketsClient();
        }
        return sharedInstance;
    }

    /**
     * Opens the socket without sending anything, after clearing retry and error state. A failure
     * reports host disconnected to the listener and is otherwise swallowed; openSocket has already
     * nulled socketClient by then.
     */
    public static void connect() {

        try {
            notifyConnecting();
            reconnectCount = 0;
            connectingFlag = 0;
            errorMessage = "";
            responsePending = false;
            ConnectTask.openSocket();
        } catch (Exception e) {
            notifyDisconnected();
            e.printStackTrace();
        }
    }

    /**
     * Clears whatever the previous request left behind, including connectingFlag, so an already
     * connected socket is written to directly; the byte overload does the same.
     */
    public void writeToSocket(String stPostData) {
        socketConnected = true;
        reconnectCount = 0;
        errorMessage = "";
        responsePending = false;
        connectingFlag = 0;
        writeQueued = 0;
        openWriteSocketConnecton(stPostData, null);
    }

    public void writeToSocket(byte[] stByteData) {
        socketConnected = true;
        reconnectCount = 0;
        errorMessage = "";
        responsePending = false;
        connectingFlag = 0;
        writeQueued = 0;
        openWriteSocketConnecton(null, stByteData);
    }

    /**
     * Exactly one argument is non-null when called from writeToSocket, and a null string selects
     * the byte path. For a fresh socket, openSocket calls connect and sets connectingFlag to 1, so
     * the check below fails and the payload is queued for onConnect. With a live socket,
     * connectingFlag stays 0 and the data goes out at once.
     */
    public static void openWriteSocketConnecton(String stPostData, byte[] stByteData) {

        try {
            errorMessage = "";
            ConnectTask.openSocket();
            if (socketClient != null && socketClient.isConnected() && connectingFlag == 0) {
                writeQueued = 0;
                connectingFlag = 0;
                responsePending = true;
                mResponseData = "";
                if (stPostData != null) {
                    socketClient.send(stPostData);
                } else {
                    socketClient.send(stByteData);
                }
            } else {
                pendingPostData = stPostData;
                pendingByteData = stByteData;
                writeQueued = 1;
            }
        } catch (SocketException e) {
            // On the first SocketException the count goes from 0 to 1, the socket is closed and
            // the whole write is retried once. If the retry throws again, the count reaches 2 and
            // the recursive call sets errorMessage and reports. This outer call then finds
            // callbackHandler already null, so the failure is delivered once.
            reconnectCount += 1;
            e.printStackTrace();
            writeQueued = 0;
            if (reconnectCount == 1) {
                close();
                openWriteSocketConnecton(stPostData, stByteData);
            } else {
                errorMessage = "Error connecting to ExamplePay reconnect attemp failed " + e.getMessage();
            }

        } catch (SocketTimeoutException e) {
            errorMessage = "Error connecting to ExamplePay " + e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            errorMessage = "Error connecting to ExamplePay " + e.getMessage();
            e.printStackTrace();
        }
        // Any failure above that the retry did not get past leaves errorMessage non-empty. It is
        // reported once, and then the handler is dropped.
        if (errorMessage.length() != 0) {
            socketConnected = false;
            if (callbackHandler != null) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("httperror", errorMessage);
                data.putString("networkErrCode", networkErrCode);
                data.putString("responsedata", "");
                msg.setData(data);
                callbackHandler.sendMessage(msg);
                callbackHandler = null;
            }
        }
    }

    /**
     * Used for replies and failures alike: an empty httperror marks success, and responsedata
     * carries the server frame or the failure reason. socketConnected is cleared in both cases.
     */
    public static void handleMessage(String errMsg, String responseData, String errorCode) {
        socketConnected = false;
        if (callbackHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("httperror", errMsg);
            data.putString("networkErrCode", errorCode);
            data.putString("responsedata", responseData);
            msg.setData(data);
            callbackHandler.sendMessage(msg);
            callbackHandler = null;
        }
    }

    /**
     * Nulls socketClient on every path, so the next openSocket builds a fresh client even if
     * disconnect threw.
     */
    public static void close() {
        responsePending = false;
        try {
            if (socketClient != null) {
                socketClient.disconnect();
            }
            socketClient = null;
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            socketClient = null;
        }
    }

    /**
     * The extra thread only posts to handler. The listener runs on handler's thread and is looked
     * up when the post runs, so a listener set in between is still called.
     */
    private static void notifyConnecting() {

        new Thread(new Runnable() {

            @Override
            public final void run() {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        if (getSharedInstance().connectionListener != null) {
                            getSharedInstance().connectionListener.Connecting("host connecting");
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Reports the drop through the listener's Connecting method with the text host disconnected;
     * the listener's disConnect is not used.
     */
    private static void notifyDisconnected() {
        new Thread(new Runnable() {

            @Override
            public final void run() {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        if (getSharedInstance().connectionListener != null) {
                            getSharedInstance().connectionListener.Connecting("host disconnected");
                        }
                    }
                });

            }
        }).start();
    }

    public void setConnectionStatusDelegate(MswipeWisePadGatewayConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * The Runnable form only logs and swallows exceptions. Code in this class calls the static
     * openSocket directly and sees its exceptions.
     */
    static final class ConnectTask implements Runnable {

        @Override
        public final void run() {
            try {
                openSocket();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Builds a client only when none exists and reuses it otherwise. A connected client just
         * triggers a host connected notice; an unconnected one gets connectingFlag set to 1 and
         * connect called. Any exception notifies the listener, nulls socketClient so the next call
         * rebuilds, stores its message in errorMessage and is rethrown.
         */
        public static WebSocketClient openSocket() throws Exception {
            String wssURL = "";
            try {
                responsePending = false;

                if (SessionConfig.gatewayEnv == MswipeWisepadController.GATEWAYENV.LABS) {
                    // Only the labs URL can be overridden, through the wisepad.labs.socket system
                    // property.
                    wssURL = System.getProperty("wisepad.labs.socket", "wss://sandbox.gateway.example/labs/TxHandler.ashx");
                } else {
                    wssURL = "wss://live.gateway.example/gateway/TxHandler.ashx";
                }

                if (socketClient == null) {

                    // A fixed Cookie header is sent with the handshake of every client built here.
                    final List<BasicNameValuePair> headers = Arrays
                            .asList(new BasicNameValuePair("Cookie", "session=abcd"));

                    socketClient = new WebSocketClient(new URI(wssURL), new SocketEventListener(), headers);
                }
                if (socketClient.isConnected()) {
                    new Thread(new ConnectedNotifier()).start();
                } else {
                    notifyConnecting();
                    connectingFlag = 1;
                    socketClient.connect();
                }

            } catch (URISyntaxException e) {
                notifyDisconnected();
                e.printStackTrace();
                socketClient = null;
                errorMessage = e.getMessage();
                throw e;
            } catch (final Exception e) {
                notifyDisconnected();
                e.printStackTrace();
                socketClient = null;
                errorMessage = e.getMessage();
                throw e;
            }
            return socketClient;
        }

    }

    /**
     * Its callbacks update the shared static fields; onDisconnect and onError also null
     * socketClient so the next write builds a new client.
     */
    static final class SocketEventListener implements WebSocketClient.Listener {

        @Override
        public final void onConnect() {
            new Thread(new ConnectedNotifier()).start();
            responsePending = false;
            connectingFlag = 0;
            skipNextMessage = true;
            if (writeQueued == 1) {
                responsePending = true;
                mResponseData = "";
                if (pendingPostData != null && pendingPostData.trim().length() != 0) {
                    socketClient.send(pendingPostData);
                    pendingPostData = "";
                } else if (pendingByteData != null) {
                    socketClient.send(pendingByteData);
                    pendingByteData = null;
                }
            }
            writeQueued = 0;
        }

        @Override
        public final void onDisconnect(final int code, final String reason) {
            notifyDisconnected();
            socketClient = null;
            connectingFlag = 0;
            if (code == 403) {
                if (responsePending || writeQueued == 1) {
                    errorMessage = "Error conencting to ExamplePay, " + reason;
                    if (callbackHandler != null)
                        handleMessage(errorMessage, reason, code + "");
                }
            } else {
                errorMessage = "Error conencting to ExamplePay, " + reason;
                if (callbackHandler != null)
                    handleMessage(errorMessage, reason, code + "");
            }
            responsePending = false;
            writeQueued = 0;
        }

        @Override
        public final void onError(final Exception ex) {
            notifyDisconnected();
            socketClient = null;
            connectingFlag = 0;
            if (responsePending || writeQueued == 1) {
                errorMessage = "Error conencting to ExamplePay, " + ex.getLocalizedMessage();
                responsePending = false;
                if (callbackHandler != null)
                    handleMessage(errorMessage, ex.getLocalizedMessage(), "");
            } else {
                errorMessage = "Error conencting to ExamplePay, " + ex.getLocalizedMessage();
                if (callbackHandler != null)
                    handleMessage(errorMessage, ex.getLocalizedMessage(), "");
            }
            responsePending = false;
            writeQueued = 0;
        }

        @Override
        public final void onMessage(final String message) {
            if (skipNextMessage) {
                skipNextMessage = false;
                return;
            }
            connectingFlag = 0;
            writeQueued = 0;
            if (responsePending) {
                errorMessage = "";
                responsePending = false;
                handleMessage(errorMessage, message, "");
            }
            responsePending = false;
        }

        @Override
        public final void onMessage(final byte[] data) {
            if (skipNextMessage) {
                skipNextMessage = false;
                return;
            }
            connectingFlag = 0;
            writeQueued = 0;
            if (responsePending) {
                errorMessage = "";
                responsePending = false;
                handleMessage(errorMessage, new String(data), "");
            }
            responsePending = false;
        }

    }
}
