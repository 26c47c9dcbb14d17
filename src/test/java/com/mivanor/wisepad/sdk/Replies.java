/*
 * The app's Handler in these tests. Messages the SDK posts on the main looper are queued in
 * arrival order, and next or response hands back the oldest one, waiting up to 20 seconds while
 * idling the looper. field pulls one element's text out of reply XML.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** The app's Handler: collects what the SDK sends, running the main looper while it waits. */
final class Replies extends Handler {

    private final List<Bundle> bundles = new ArrayList<Bundle>();

    Replies() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the message's data Bundle is kept.
        bundles.add(msg.getData());
    }

    Bundle next() throws InterruptedException {
        // 20000 ms deadline; the looper is idled and the thread sleeps 5 ms per round until a
        // reply arrives or the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (bundles.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("no reply reached the handler", bundles.isEmpty());
        // Taking index 0 keeps replies first in, first out.
        return bundles.remove(0);
    }

    String response() throws InterruptedException {
        return next().getString("response");
    }

    /** The text of the first element of that name in a reply. */
    static String field(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        // Skips the opening tag, whose length is the name plus 2, e.g. 8 for status. It returns
        // null when the tag is absent and does no unescaping, so &amp; stays as written.
        return start < 0 ? null : xml.substring(start + name.length() + 2, xml.indexOf("</" + name + ">", start));
    }
}
