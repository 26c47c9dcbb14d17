/*
 * Stand-in for the WebSocket client that the SDK was built against (com.b.a.b, an obfuscated
 * library that no registry serves). It has only the members MSWebSocketsClient calls and hands the
 * work to org.java-websocket:Java-WebSocket.
 */
package com.b.a;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class b {

    /** Socket events: a() opened, a(code, reason) closed, a(Exception) error, then the messages. */
    public interface a_2 {
        void a();

        void a(int code, String reason);

        void a(Exception ex);

        void a(String message);

        void a(byte[] data);
    }

    private final WebSocketClient client;
    // Counted down once the close event has reached the listener.
    private final CountDownLatch closed = new CountDownLatch(1);

    public b(URI uri, final a_2 listener, List<BasicNameValuePair> headers) {
        Map<String, String> httpHeaders = new HashMap<String, String>();
        for (BasicNameValuePair header : headers) {
            httpHeaders.put(header.getName(), header.getValue());
        }
        client = new WebSocketClient(uri, httpHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.a();
            }

            @Override
            public void onMessage(String message) {
                listener.a(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.a(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                try {
                    listener.a(code, reason);
                } finally {
                    closed.countDown();
                }
            }

            @Override
            public void onError(Exception ex) {
                listener.a(ex);
            }
        };
    }

    /** Starts connecting and returns at once; a() or a(Exception) follows. */
    public void b() {
        client.connect();
    }

    /** Closes the socket and returns once the close event has run. */
    public void c() throws InterruptedException {
        if (closed.getCount() > 0) {
            client.close();
            closed.await(5, TimeUnit.SECONDS);
        }
    }

    public boolean d() {
        return client.isOpen();
    }

    public void a(String text) {
        client.send(text);
    }

    public void a(byte[] data) {
        client.send(data);
    }
}
