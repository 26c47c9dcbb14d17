/*
 * Stand-in for the WebSocket client that the SDK was built against (android-websockets'
 * com.codebutler.android_websockets.WebSocketClient, which no registry serves). It has only the
 * members MSWebSocketsClient calls and hands the work to org.java-websocket:Java-WebSocket.
 */
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onDisconnect(int code, String reason);

        void onError(Exception ex);

        void onMessage(String message);

        void onMessage(byte[] data);
    }

    private final org.java_websocket.client.WebSocketClient client;
    // Counted down once the close event has reached the listener.
    private final CountDownLatch closed = new CountDownLatch(1);

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> headers) {
        Map<String, String> httpHeaders = new HashMap<String, String>();
        for (BasicNameValuePair header : headers) {
            httpHeaders.put(header.getName(), header.getValue());
        }
        client = new org.java_websocket.client.WebSocketClient(uri, httpHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                try {
                    listener.onDisconnect(code, reason);
                } finally {
                    closed.countDown();
                }
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /** Starts connecting and returns at once; onConnect or onError follows. */
    public void connect() {
        client.connect();
    }

    /** Closes the socket and returns once the close event has run. */
    public void disconnect() throws InterruptedException {
        // Waits at most five seconds for the close event to reach the listener, and does nothing
        // once it has run. The android-websockets client instead posts the close to its handler
        // thread, returns at once and declares no checked exception.
        if (closed.getCount() > 0) {
            client.close();
            closed.await(5, TimeUnit.SECONDS);
        }
    }

    public boolean isConnected() {
        return client.isOpen();
    }

    public void send(String text) {
        client.send(text);
    }

    public void send(byte[] data) {
        client.send(data);
    }
}
