/*
 * Run on a background thread, it posts to MSWebSocketsClient's shared handler so the listener's
 * Connecting("host connected") runs there; nothing happens when no listener is registered.
 */
package com.mivanor.wisepad.sdk.Manager;

final class ConnectedNotifier implements Runnable {

    @Override
    public final void run() {
        MSWebSocketsClient.handler.post(new Runnable() {

            @Override
            public final void run() {
                if (MSWebSocketsClient.getSharedInstance().connectionListener != null) {
                    MSWebSocketsClient.getSharedInstance().connectionListener.Connecting("host connected");
                }
            }
        });
    }
}
