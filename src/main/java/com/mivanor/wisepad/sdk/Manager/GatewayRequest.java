/*
 * Builds and sends every gateway request of this package and turns the reply into the one report a
 * subclass posts to the app's handler. A subclass calls send with its act code and values; send
 * stores the wallet id and token in SessionConfig, encrypts header and payload and hands the text
 * to sendText. When the socket answers, onSocketResult reads the reply into rows of fields and
 * always calls the subclass's report once, which uses reportXml, reportRow or sendToHandler to
 * post a what = 0 message.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.wisepad.sdk.Data.SessionConfig;
import com.security.crypto.CryptoHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Common form of the void, pre-auth, reversal, password and report requests. Header fields b, c
 * and d are each passed to crypt with (1, 1); the <zz> payload, whose field a is
 * SessionConfig.merchantSecret and whose fields b, c, ... are the given values, with (2, 1). The
 * reply is "false" plus one separator and the error text, or the encrypted XML, in which each
 * <zz> element is read as one row of fields a, b, c, ...
 */
abstract class GatewayRequest extends WebSocketRequest {

    /**
     * Returned when the reply held no <zz> row or an empty ErrMsg, so that a reply without data
     * never reads as success.
     */
    static final String INVALID_RESPONSE = "Invalid response from the gateway, please try  again.";

    /**
     * Receives every report of this request; set once by the constructor, and sendToHandler needs
     * it to be non-null.
     */
    private Handler handler = null;

    GatewayRequest(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    /**
     * Values are placed in order as fields b, c, d, and so on: values ("Card", date) give
     * <zz><a>secret</a><b>Card</b><c>date</c></zz>.
     */
    final void send(String act, String walletId, String sessionToken, String... values) throws Exception {
        // These static fields are shared by every request, so each send overwrites what the last
        // one left; the header's <d> reads merchantKey right back, so it always carries this
        // call's token.
        SessionConfig.merchantKey = sessionToken;
        SessionConfig.merchantUser = walletId;
        StringBuffer payload = new StringBuffer("<zz><a>" + SessionConfig.merchantSecret + "</a>");
        for (int i = 0; i < values.length; i++) {
            // 'b' + i maps value 0 to b and value 1 to c; field a is reserved for merchantSecret.
            String tag = String.valueOf((char) ('b' + i));
            payload.append("<" + tag + ">" + values[i] + "</" + tag + ">");
        }
        payload.append("</zz>");

        // Header <a> holds wallet id, fixed version text and token, each encrypted with key 1;
        // <b><c> holds the payload encrypted with key 2. Each crypt call draws a new IV, so the
        // same text encrypts differently every time.
        StringBuffer request = new StringBuffer("<d act=\"" + act + "\"><a>");
        request.append("<b>" + CryptoHelper.crypt(walletId, 1, 1) + "</b>");
        request.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
        request.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");
        request.append("</a><b><c>" + CryptoHelper.crypt(payload.toString(), 2, 1) + "</c></b></d>");
        sendText(request.toString());
    }

    @Override
    public final void onSocketResult(String response, String error, String networkErrCode) {
        // The base class sees the raw result before it is parsed here.
        super.onSocketResult(response, error, networkErrCode);
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        String errMsg = error;
        // error must not be null; an empty string means the socket delivered a response, and only
        // then is the reply read.
        if (errMsg.length() == 0) {
            try {
                errMsg = readReply(response, rows);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any read or parse failure, such as nested markup inside a field, ends in the
                // subclass's failure() text; rows may hold what was read before it, but every
                // report ignores rows when there is an error.
                errMsg = failure();
            }
        }
        // report runs exactly once per socket result, on every path, so the handler always gets
        // one message.
        report(errMsg, networkErrCode, rows);
    }

    /**
     * Reports the outcome to the handler. When errMsg is empty, rows holds at least one row.
     */
    abstract void report(String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows);

    /** The error reported when the reply cannot be read. */
    String failure() {
        return "Error in processing the request, please try again.";
    }

    /**
     * Returns "" with the rows filled, or the error: the text after "false", the first ErrMsg
     * element (an empty one gives the generic text), or the generic text when no row came.
     */
    private String readReply(String response, ArrayList<HashMap<String, String>> rows) throws Exception {
        // The refusal check comes before decryption and ignores case: "false:Merchant not
        // registered." yields "Merchant not registered.", the one character after the word being
        // dropped.
        if (response.length() >= 5 && response.substring(0, 5).equalsIgnoreCase("false")) {
            return response.substring(6);
        }
        String xml;
        try {
            // Any decryption failure, bad Base64 or a failed tag check included, returns this
            // fixed text instead of failure(), so subclasses' own failure texts do not apply here.
            xml = CryptoHelper.crypt(response, 2, 0);
        } catch (Exception ex) {
            return "Data decryption error.";
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        HashMap<String, String> row = null;
        // One pass: a <zz> start opens a new row, any other start tag inside a row stores its name
        // and text (a repeated name keeps the last value), </zz> closes the row, and tags outside
        // any row are skipped. nextText reads to the element's end, so a nested element inside a
        // field makes it throw.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "zz".equalsIgnoreCase(parser.getName())) {
                row = new HashMap<String, String>();
                rows.add(row);
            } else if (event == XmlPullParser.START_TAG && row != null) {
                row.put(parser.getName(), parser.nextText());
            } else if (event == XmlPullParser.END_TAG && "zz".equalsIgnoreCase(parser.getName())) {
                row = null;
            }
        }
        // The first row carrying an ErrMsg decides, even if other rows hold data; an empty ErrMsg
        // becomes INVALID_RESPONSE because returning "" would be read as success.
        for (HashMap<String, String> fields : rows) {
            String errMsg = fields.get("ErrMsg");
            if (errMsg != null) {
                return errMsg.length() == 0 ? INVALID_RESPONSE : errMsg;
            }
        }
        // Returning "" only with at least one row is what lets reportRow and PreauthDetailsRequest
        // read rows.get(0) on success.
        return rows.isEmpty() ? INVALID_RESPONSE : "";
    }

    /** Field a, b, c, ... of the row by its position, "" when the reply left it out. */
    static String field(HashMap<String, String> row, int index) {
        // Index 0 reads field a and index 4 field e; the lookup is by the exact lower-case letter.
        String value = row.get(String.valueOf((char) ('a' + index)));
        return value == null ? "" : value;
    }

    /** The row's fields in order as elements with the given names. */
    static String elements(HashMap<String, String> row, String... names) {
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            // Values are HTML-encoded so that &, < or > in reply data cannot break the XML; names
            // are used as given. With no names the result is the empty string.
            xml.append("<" + names[i] + ">" + TextUtils.htmlEncode(field(row, i)) + "</" + names[i] + ">");
        }
        return xml.toString();
    }

    /**
     * Sends what = 0 with "response" holding root, the status, then body, or the error and the
     * network error code.
     */
    final void reportXml(String root, String errMsg, String networkErrCode, String body) {
        String xml = "<" + root + ">";
        // The spaces after </ErrMsg> and </NetworkErrCode> are part of the exact text apps and
        // tests compare; the error text is encoded, the network code is not.
        if (errMsg.length() > 0) {
            xml += "<status>False</status><ErrMsg>" + TextUtils.htmlEncode(errMsg) + "</ErrMsg> <NetworkErrCode>" + networkErrCode + "</NetworkErrCode> ";
        } else {
            xml += "<status>True</status>" + body;
        }
        Bundle data = new Bundle();
        // The closing tag is added on both branches, so the result is always one element, e.g.
        // <ResultElement><status>True</status>...</ResultElement>.
        data.putString("response", xml + "</" + root + ">");
        sendToHandler(data);
    }

    /** reportXml with the first row's fields named as given. */
    final void reportRow(String root, String errMsg, String networkErrCode, ArrayList<HashMap<String, String>> rows, String... names) {
        // Rows are read only on success, when readReply has guaranteed at least one; on error the
        // body is empty and reportXml ignores it anyway.
        reportXml(root, errMsg, networkErrCode, errMsg.length() > 0 ? "" : elements(rows.get(0), names));
    }

    final void sendToHandler(Bundle data) {
        // what is always 0, so the app tells results apart by the Bundle's keys, not by the
        // message code.
        Message msg = new Message();
        msg.what = 0;
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
