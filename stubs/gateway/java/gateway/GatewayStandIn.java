/*
 * Stand-in for the payment gateway, a server that is not rebuilt here. It lets the SDK's code run
 * on this machine: one WebSocket endpoint (Java-WebSocket) and one SOAP endpoint over HTTP (the
 * JDK's HttpServer) on 127.0.0.1, answering each request from what it carries, with the
 * merchants of merchants.txt and a ledger kept in memory. start() points the SDK's LABS settings
 * at it.
 */
package gateway;

import com.security.crypto.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class GatewayStandIn {

    /** One transaction of the ledger. */
    static final class Entry {
        String user, kind, state, amount, lastFour = "", holder = "", invoice, notes, date, standId, voucher, rrn, auth, tid;
    }

    private static GatewayStandIn running;

    private final Map<String, String[]> merchants = new HashMap<String, String[]>();
    private final Set<String> passwordChanged = new HashSet<String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<Entry> ledger = new ArrayList<Entry>();
    private int sequence = 0;
    private WebSocketServer socketServer;
    private HttpServer soapServer;

    /** Starts the stand-in once and sets wisepad.labs.socket and wisepad.labs.service at it. */
    public static synchronized GatewayStandIn start() throws Exception {
        if (running == null) {
            running = new GatewayStandIn();
            running.open();
        }
        System.setProperty("wisepad.labs.socket", "ws://127.0.0.1:" + running.socketServer.getPort() + "/labs/TxHandler.ashx");
        System.setProperty("wisepad.labs.service", "http://127.0.0.1:" + running.soapServer.getAddress().getPort() + "/test/");
        return running;
    }

    private void open() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                GatewayStandIn.class.getResourceAsStream("/merchants.txt"), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.startsWith("#") && line.trim().length() > 0) {
                String[] merchant = line.trim().split(",");
                merchants.put(merchant[0], merchant);
            }
        }
        final CountDownLatch started = new CountDownLatch(1);
        socketServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // The SDK drops the first message after the socket opens.
                conn.send("ready");
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send(answer(message, null));
                flush(conn);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer frame) {
                // "wm48", the XML length in four digits, the XML, then the signature image.
                byte[] data = new byte[frame.remaining()];
                frame.get(data);
                int length = Integer.parseInt(new String(data, 4, 4, StandardCharsets.US_ASCII));
                conn.send(answer(new String(data, 8, length, StandardCharsets.UTF_8), data.length - 8 - length));
                flush(conn);
            }

            // Java-WebSocket 1.6.0 can lose the write interest of a frame queued while the selector
            // thread finishes the previous one (doWrite sets the key back to OP_READ once the queue
            // was drained), leaving the reply unsent: ask for a write until the queue is empty.
            private void flush(WebSocket conn) {
                while (conn.hasBufferedData()) {
                    onWriteDemand(conn);
                    Thread.yield();
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        socketServer.setReuseAddr(true);
        socketServer.start();
        started.await();

        soapServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        soapServer.createContext("/test/ws1.asmx", this::answerSoap);
        soapServer.start();
    }

    /** The text of the first element of that name, CDATA unwrapped, or "". */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** A value as it stands in the text of an XML element. */
    private static String text(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String decrypt(String text, int key) {
        try {
            return text.length() == 0 ? "" : CryptoHelper.crypt(text, key, 0);
        } catch (Exception ex) {
            return "";
        }
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** A WebSocket request: header fields b (user) and d (session token), payload in b/c. */
    synchronized String answer(String request, Integer imageLength) {
        Matcher act = Pattern.compile("act=\"(wm\\d+)\"").matcher(request);
        String wm = act.find() ? act.group(1) : "";
        String header = tag(request, "a");
        String user = decrypt(tag(header, "b"), 1);
        String payload = decrypt(tag(request.substring(Math.max(0, request.indexOf("</a>"))), "c"), 2);
        String reply;
        if (!merchants.containsKey(user)) {
            // An unknown merchant is refused outright, before login or the session check.
            return "false:Merchant not registered.";
        } else if (wm.equals("wm24")) {
            reply = login(user, tag(payload, "a"));
        } else if (!user.equals(sessions.get(decrypt(tag(header, "d"), 1)))) {
            reply = error(wm, "Invalid session, please login again.");
        } else {
            reply = transact(wm, user, payload, imageLength);
        }
        try {
            return CryptoHelper.crypt(reply, 2, 1);
        } catch (Exception ex) {
            return "false:" + ex.getMessage();
        }
    }

    private static String error(String wm, String text) {
        if (wm.equals("wm48")) {
            return "<zz><b>N</b><e>" + text + "</e></zz>";
        }
        return "<zz><ErrMsg>" + text + "</ErrMsg></zz>";
    }

    private String login(String user, String password) {
        String[] merchant = merchants.get(user);
        if (!merchant[1].equals(password)) {
            return "<zz><a>false</a><j>Invalid user id or password.</j></zz>";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return "<zz><a>true</a><b>" + passwordChanged.contains(user) + "</b><c>" + merchant[2] + "</c><e>" + user + "</e><f>N</f>"
                + "<i>" + merchant[3] + "</i><j>" + token + "</j><p>0</p><q>0</q></zz>";
    }

    private Entry record(String user, String device, String kind, String state, String amount) {
        Entry entry = new Entry();
        sequence++;
        entry.user = user;
        entry.kind = kind;
        entry.state = state;
        entry.amount = amount;
        entry.date = now();
        entry.standId = String.valueOf(500000 + sequence);
        entry.voucher = String.format(Locale.US, "%06d", sequence);
        entry.rrn = entry.date.substring(2, 10).replace("-", "") + String.format(Locale.US, "%06d", sequence);
        entry.auth = String.format(Locale.US, "A%05d", sequence);
        String terminal = device.replaceAll("[^0-9A-Za-z]", "");
        entry.tid = terminal.substring(Math.max(0, terminal.length() - 8));
        ledger.add(entry);
        return entry;
    }

    /** The merchant's entry that matches every non-empty criterion and is in one of the states. */
    private Entry find(String user, String date, String amount, String lastFour, String standId, String voucher, String... states) {
        for (Entry entry : ledger) {
            boolean match = entry.user.equals(user) && entry.date.startsWith(date)
                    && (amount.length() == 0 || sameAmount(entry.amount, amount))
                    && (lastFour.length() == 0 || entry.lastFour.equals(lastFour))
                    && (standId.length() == 0 || entry.standId.equals(standId))
                    && (voucher.length() == 0 || entry.voucher.equals(voucher));
            for (String state : states) {
                if (match && entry.state.equals(state)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private String transact(String wm, String user, String p, Integer imageLength) {
        String b = tag(p, "b"), c = tag(p, "c"), d = tag(p, "d"), e = tag(p, "e"), f = tag(p, "f"), g = tag(p, "g");
        Entry entry;
        switch (wm) {
            case "wm4": // cash or cheque sale
                entry = record(user, tag(p, "a"), g, "Approved", e);
                entry.invoice = b;
                entry.notes = f;
                return "<zz><a>" + text(b) + "</a><b>" + user + "</b><c>" + entry.tid + "</c><d>" + entry.voucher + "</d><e>" + entry.date + "</e></zz>";
            case "wm7": // swiped card sale, short reply
            case "wm54":
                entry = record(user, tag(p, "a"), "Card", wm.equals("wm54") ? "PreAuth" : "Approved", tag(p, "i"));
                entry.lastFour = e.split("\\|")[0];
                entry.holder = d;
                entry.invoice = c;
                entry.notes = tag(p, "l");
                return "<zz><a>true</a><b>00</b><c></c><d>" + entry.standId + "</d><e>" + entry.rrn + "</e><f>" + entry.auth + "</f><g>"
                        + entry.date + "</g><h></h><i></i><j></j><k></k><l></l><m>" + user + "</m><n>" + entry.tid + "</n><o>1</o><p>"
                        + entry.voucher + "</p></zz>";
            case "wm8": // chip card sale, full reply
            case "wm55":
                entry = record(user, tag(p, "a"), "Card", wm.equals("wm55") ? "PreAuth" : "Approved", f);
                entry.lastFour = d;
                entry.holder = c;
                entry.invoice = b;
                entry.notes = tag(p, "i");
                return "<zz><a>true</a><b>00</b><c></c><d>" + entry.standId + "</d><e>" + entry.rrn + "</e><f>" + entry.auth + "</f><g>"
                        + entry.date + "</g><h></h><i>" + e + "</i><j>" + entry.kind + "</j><k>" + entry.auth + "</k><l></l><m></m><n></n>"
                        + "<o></o><p></p><q></q><r>" + user + "</r><s>" + entry.tid + "</s><t>1</t><u>" + entry.voucher + "</u></zz>";
            case "wm45": // cash or cheque sale signature: invoice b, voucher c
                entry = find(user, "", "", "", "", c, "Approved");
                if (entry == null || !entry.invoice.equals(b) || entry.kind.equals("Card")) {
                    return error(wm, "Transaction not found.");
                }
                return "<zz><a>True</a></zz>";
            case "wm48": // card sale signature (binary) or receipt confirmation (text): last four b, amount c, stand id d
                entry = find(user, "", c, b, d, "", "Approved", "PreAuth", "Completed");
                if (entry == null || (imageLength != null && imageLength == 0)) {
                    return error(wm, entry == null ? "Transaction not found." : "Signature image is missing.");
                }
                return "<zz><a>" + entry.standId + "</a><b>Y</b></zz>";
            case "wm77": // EMI plans for card BIN b and amount c
                double amount;
                try {
                    amount = Double.parseDouble(c);
                } catch (NumberFormatException ex) {
                    return error(wm, "Invalid amount.");
                }
                StringBuilder plans = new StringBuilder("<de>");
                int[] months = {3, 6, 9, 12};
                for (int i = 0; i < months.length; i++) {
                    double rate = 12 + i;
                    double total = amount * (1 + rate / 100 * months[i] / 12);
                    plans.append("<zz><EMIBankCode>B" + b + "</EMIBankCode><EMI_Month>" + months[i] + "</EMI_Month><EMI_Rate>" + money(rate)
                            + "</EMI_Rate><EMI_Amt>" + money(total / months[i]) + "</EMI_Amt><Cash_Back_Rate>0.00</Cash_Back_Rate>"
                            + "<Cash_Back_Amt>0.00</Cash_Back_Amt></zz>");
                }
                return plans + "</de>";
            case "wm10": // card sale to void or refund: date b, amount c, last four d
            case "wm12": // open pre-auth
                entry = wm.equals("wm12") ? find(user, b, c, d, "", "", "PreAuth") : find(user, b, c, d, "", "", "Approved", "Completed");
                if (entry == null) {
                    return error(wm, "No transaction found for the given details.");
                }
                return "<zz><a>" + entry.standId + "</a><b>" + entry.voucher + "</b><c>" + text(entry.holder) + "</c><d>" + entry.amount
                        + "</d><e>" + entry.date + "</e></zz>";
            case "wm11": // void, pre-auth completion or refund: stand id e, voucher f, kind g
                boolean completion = g.equals("Completion");
                entry = completion ? find(user, b, c, d, e, f, "PreAuth") : find(user, b, c, d, e, f, "Approved", "Completed");
                if (entry == null) {
                    return error(wm, "No transaction found for the given details.");
                }
                entry.state = completion ? "Completed" : g.equals("Refund") ? "Refunded" : "Voided";
                sequence++;
                return "<zz><a>" + String.format(Locale.US, "%06d", sequence) + "</a><b>" + now() + "</b></zz>";
            case "wm13": // auto reversal: date b, amount c, last four d, stand id e
                entry = find(user, b, c, d, e, "", "Approved", "PreAuth");
                if (entry == null) {
                    return error(wm, "No transaction found for the given details.");
                }
                entry.state = "Reversed";
                return "<zz><a>True</a></zz>";
            case "wm14": // change password: old b, new c
                String[] merchant = merchants.get(user);
                if (!merchant[1].equals(b)) {
                    return error(wm, "Old password is incorrect.");
                }
                merchant[1] = c;
                passwordChanged.add(user);
                return "<zz><a>True</a></zz>";
            case "wm15": // history of kind b
                StringBuilder rows = new StringBuilder();
                for (Entry each : ledger) {
                    if (each.user.equals(user) && each.kind.equals(b)) {
                        rows.append("<zz><a>" + each.date + "</a><b>" + each.amount + "</b><c>" + each.voucher + "</c><d>" + each.standId
                                + "</d><e>" + each.state + "</e><f>" + text(each.holder) + "</f><g>" + each.lastFour + "</g></zz>");
                    }
                }
                return "<de>" + (rows.length() == 0 ? error(wm, "record not found") : rows) + "</de>";
            case "wm16": // summary of kind b on date c
                int count = 0, voids = 0;
                double sum = 0, voidSum = 0;
                for (Entry each : ledger) {
                    if (each.user.equals(user) && each.kind.equals(b) && each.date.startsWith(c)) {
                        if (each.state.equals("Approved") || each.state.equals("Completed")) {
                            count++;
                            sum += Double.parseDouble(each.amount);
                        } else if (each.state.equals("Voided")) {
                            voids++;
                            voidSum += Double.parseDouble(each.amount);
                        }
                    }
                }
                return "<zz><a>" + count + "</a><b>" + money(sum) + "</b><c>" + voids + "</c><d>" + money(voidSum) + "</d></zz>";
            default:
                return error(wm, "Unknown request " + wm + ".");
        }
    }

    /** A SOAP request: operation wmNN, its p1 text an escaped de document of mt1 and mt2. */
    private void answerSoap(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher op = Pattern.compile("<(wm\\d+)[ >]").matcher(body);
            String wm = op.find() ? op.group(1) : "";
            String de = tag(body, "p1").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            String header = tag(de, "mt1");
            String user = decrypt(tag(header, "t1"), 1);
            String mt3 = decrypt(tag(tag(de, "mt2"), "t1"), 2);
            String reply = "<de><ErrMsg>Invalid session, please login again.</ErrMsg></de>";
            if (user.equals(sessions.get(decrypt(tag(header, "t3"), 1)))) {
                reply = answerSoap(wm, user, mt3);
            }
            reply = merchants.containsKey(user) ? CryptoHelper.crypt(reply, 2, 1) : "false:Merchant not registered.";
            byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap12:Body><" + wm + "Response><" + wm + "Result>" + reply + "</" + wm + "Result></"
                    + wm + "Response></soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            exchange.close();
        }
    }

    private synchronized String answerSoap(String wm, String user, String mt3) {
        Entry last = null;
        if (wm.equals("wm32")) { // the merchant's last transaction
            for (Entry each : ledger) {
                last = each.user.equals(user) ? each : last;
            }
        } else if (wm.equals("wm39")) { // resend the receipt of amount t2, last four t3, stand id t4
            last = find(user, "", tag(mt3, "t2"), tag(mt3, "t3"), tag(mt3, "t4"), "", "Approved", "PreAuth", "Completed");
            if (last != null) {
                return "<de><t1>True</t1></de>";
            }
        }
        if (last == null) {
            return "<de><ErrMsg>record not found</ErrMsg></de>";
        }
        return "<de><t1>" + last.date + "</t1><t2>" + text(last.holder) + "</t2><t3>" + last.lastFour + "</t3><t4>" + last.amount + "</t4><t5>"
                + last.kind + "</t5><t6>" + text(last.notes) + "</t6><t7>" + last.voucher + "</t7><t8>" + last.auth + "</t8><t9>" + last.rrn
                + "</t9><t10>" + last.voucher + "</t10><t11>" + last.state + "</t11><t12></t12><t13>" + user + "</t13><t14>" + last.tid
                + "</t14><t15>1</t15><t17>" + text(last.invoice) + "</t17></de>";
    }
}
