/*
 * Submits a cash or cheque sale to the server over WebSocketRequest and reports the result to a
 * Handler as XML, including invoice fields and formatted receipt lines. submitCash and
 * submitCheque set the static SessionConfig.merchantKey, encrypt each header field and the whole
 * <zz> payload, and send the envelope. The reply arrives in onSocketResult, which runs
 * decryptResponse and then parseResponse; parseResponse calls extractReceipt when it finds a
 * receipt element. These methods share responseValues and receiptData, which onSocketResult resets
 * for each reply and reads afterwards to build the result.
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

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class SaleTransaction extends WebSocketRequest {
    /**
     * These five fields are filled from the reply elements a to e, but only on success. Values
     * from an earlier reply remain after a later failure, though the failure branch never outputs
     * them.
     */
    private String invoiceNo = "";
    private String merchantId = "";
    private String terminalId = "";
    private String voucherNo = "";
    private String date = "";
    /**
     * Written by decryptResponse (TxMessage) and parseResponse (zz, ErrMsg, a to g, receiptdata),
     * and read by onSocketResult.
     */
    private HashMap<String, String> responseValues = new HashMap<String, String>();
    private Context context = null;
    private Handler handler = null;
    /**
     * Holds the <mt2> block built by extractReceipt. Its text is already HTML-encoded, so
     * onSocketResult inserts it without encoding it again.
     */
    private String receiptData = "";

    public SaleTransaction(Context ctx, Handler handler) {
        super(ctx);
        this.context = ctx;
        this.handler = handler;
    }

    /**
     * Sets the static SessionConfig.merchantKey to sessionToken before it is encrypted into header
     * field d, so other code reading SessionConfig sees the new token. walletId goes into header
     * field b, g is fixed to "Cheque", and the cheque date and number fill h and i. The outcome
     * arrives later through onSocketResult.
     */
    public final void submitCheque(String walletId, String sessionToken, String receiptNumber, String phoneNumber, String emailId, String amount, String notes, String chequeDate, String chequeNumber) throws Exception {
        SessionConfig.merchantKey = sessionToken;
        String payload = "<zz><a>" + SessionConfig.merchantSecret + "</a>"
                + "<b>" + receiptNumber + "</b>"
                // countryCode and the phone number are joined with no separator between them.
                + "<c>" + SessionConfig.countryCode + phoneNumber + "</c>"
                + "<d>" + emailId + "</d>"
                + "<e>" + amount + "</e>"
                + "<f>" + notes + "</f>"
                + "<g>Cheque</g>"
                + "<h>" + chequeDate + "</h>"
                + "<i>" + chequeNumber + "</i>"
                + "<j></j><k>N</k></zz>";
        StringBuffer authReq = new StringBuffer();
        authReq.append("<d act=\"wm4\"><a>");
        authReq.append("<b>" + CryptoHelper.crypt(walletId, 1, 1) + "</b>");
        authReq.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
        authReq.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");
        authReq.append("</a>");
        // The whole payload, including SessionConfig.merchantSecret, is encrypted as one string
        // with different crypt arguments from the header fields.
        authReq.append("<b><c>" + CryptoHelper.crypt(payload, 2, 1) + "</c></b>");
        authReq.append("</d>");
        sendText(authReq.toString());
    }

    /**
     * Same payload layout as submitCheque, but g is "Cash" and h and i are empty. walletId goes
     * into header field b.
     */
    public final void submitCash(String walletId, String sessionToken, String receiptNumber, String phoneNumber, String emailId, String amount, String notes) throws Exception {
        SessionConfig.merchantKey = sessionToken;
        String payload = "<zz><a>" + SessionConfig.merchantSecret + "</a>"
                + "<b>" + receiptNumber + "</b>"
                + "<c>" + SessionConfig.countryCode + phoneNumber + "</c>"
                + "<d>" + emailId + "</d>"
                + "<e>" + amount + "</e>"
                + "<f>" + notes + "</f>"
                + "<g>Cash</g>"
                + "<h></h>"
                + "<i></i>"
                + "<j></j><k>N</k></zz>";
        StringBuffer authReq = new StringBuffer();
        authReq.append("<d act=\"wm4\"><a>");
        authReq.append("<b>" + CryptoHelper.crypt(walletId, 1, 1) + "</b>");
        authReq.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
        authReq.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");
        authReq.append("</a>");
        authReq.append("<b><c>" + CryptoHelper.crypt(payload, 2, 1) + "</c></b>");
        authReq.append("</d>");
        sendText(authReq.toString());
    }

    @Override
    public final void onSocketResult(String rawResponse, String errCode, String socketErrCode) {
        super.onSocketResult(rawResponse, errCode, socketErrCode);
        String retmsg = errCode;
        Message msg = new Message();
        Bundle returnBundle = new Bundle();
        if (retmsg.length() == 0) {
            try {
                // Resetting before decryption keeps an earlier reply's TxMessage or receipt on the
                // same instance from being reported. The second clear, before parsing, leaves the
                // map holding only elements from this TxMessage.
                this.responseValues.clear();
                this.receiptData = "";
                retmsg = decryptResponse(rawResponse);
                if (retmsg.length() == 0) {
                    String txMessage = this.responseValues.get("TxMessage");
                    if (txMessage == null) {
                        retmsg = "Invalid response from the Paynex server, please try  again.";
                    } else {
                        this.responseValues.clear();
                        retmsg = parseResponse(txMessage);
                        if (retmsg.length() == 0) {
                            String strZZ = this.responseValues.get("zz");
                            if (strZZ == null) {
                                retmsg = "Invalid response from the Paynex server, please try  again.";
                            } else {
                                String strErrMsg = this.responseValues.get("ErrMsg");
                                // If ErrMsg is absent, the sale succeeded, and a to e are copied
                                // into the fields, with missing ones becoming "". An empty ErrMsg
                                // gives the generic invalid-response text. A non-empty one, such
                                // as "Insufficient funds", becomes the error.
                                if (strErrMsg != null) {
                                    retmsg = strErrMsg.length() == 0 ? "Invalid response from the Paynex server, please try  again." : strErrMsg;
                                } else {
                                    this.invoiceNo = this.responseValues.get("a") == null ? "" : this.responseValues.get("a");
                                    this.merchantId = this.responseValues.get("b") == null ? "" : this.responseValues.get("b");
                                    this.terminalId = this.responseValues.get("c") == null ? "" : this.responseValues.get("c");
                                    this.voucherNo = this.responseValues.get("d") == null ? "" : this.responseValues.get("d");
                                    this.date = this.responseValues.get("e") == null ? "" : this.responseValues.get("e");
                                    retmsg = "";
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from decrypting or parsing is reduced to this one fixed message,
                // and nothing is printed.
                retmsg = "Error in processing Card Sale.";
            }
        }
        if (retmsg.length() > 0) {
            retmsg = "<ResultElement><status>False</status>" + "<ErrMsg>" + TextUtils.htmlEncode(retmsg) + "</ErrMsg> " + "<NetworkErrCode>" + socketErrCode + "</NetworkErrCode> ";
        } else {
            // Each of the five fields is HTML-encoded here, but ReceiptData is not, because
            // extractReceipt has already encoded its text. Example: invoiceNo "INV 7" with no
            // receipt gives <InvoiceNo>INV 7</InvoiceNo> …
            // <ReceiptData></ReceiptData></ResultElement>.
            retmsg = "<ResultElement><status>True</status>" + "<InvoiceNo>" + TextUtils.htmlEncode(this.invoiceNo) + "</InvoiceNo>" + "<MID>" + TextUtils.htmlEncode(this.merchantId) + "</MID>" + "<TID>" + TextUtils.htmlEncode(this.terminalId) + "</TID>" + "<VoucherNo>" + TextUtils.htmlEncode(this.voucherNo) + "</VoucherNo>" + "<Date>" + TextUtils.htmlEncode(this.date) + "</Date>" + "<ReceiptData>" + this.receiptData + "</ReceiptData>";
        }
        String result = retmsg + "</ResultElement>";
        msg.what = 0;
        returnBundle.putString("response", result);
        msg.setData(returnBundle);
        // Both outcomes use what 0, so receivers read the bundle string under "response" to tell
        // success from failure.
        this.handler.sendMessage(msg);
    }

    /**
     * Returns "" on success or an error text. The five-character prefix is taken only from replies
     * at least five long. Example: "FALSE Card expired" matches the flag regardless of case, and
     * substring(6) returns "Card expired".
     */
    private String decryptResponse(String respXML) throws Exception {
        try {
            String charat = respXML;
            StringBuffer result = new StringBuffer();
            int i = 0;
            while (i < 5 && charat.length() >= 5) {
                result.append(charat.charAt(i));
                i++;
            }
            // a reply flagged "false" carries the error text after the flag
            if (result.toString().equalsIgnoreCase("false")) {
                return respXML.substring(6);
            }
            try {
                // A null result is stored as "". A crypt exception becomes the returned message
                // "Data decryption error." instead of being thrown.
                String retmsg2 = CryptoHelper.crypt(charat, 2, 0);
                if (retmsg2 == null) {
                    retmsg2 = "";
                }
                this.responseValues.put("TxMessage", retmsg2);
                return "";
            } catch (Exception e) {
                return "Data decryption error.";
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
    }

    /**
     * Records the listed elements found after the <zz> start tag.
     */
    private String parseResponse(String xml) throws Exception {
        // Until skip is set, each listed element after zz is stored with its text, or with "" when
        // it closes at once. After that, start tags other than g take the continue branch, which
        // goes straight to the next pass of the while loop, so even repeated a to e elements are
        // ignored. Example: zz, a, f, x, g stores a and f, ignores x, and sends g to the receipt
        // branch. If g itself is the first of f and g to appear, it is stored like the others, and
        // extractReceipt never runs.
        XmlPullParser xmlReader = Xml.newPullParser();
        // once "f" or "g" has been read, only the receipt element "g" is handled
        boolean skip = false;
        String[] elements = {"ErrMsg", "a", "b", "c", "d", "e", "f", "g"};
        try {
            xmlReader.setInput(new StringReader(xml));
            boolean recordStart = false;
            int eventType = XmlPullParser.START_TAG;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xmlReader.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("zz".equalsIgnoreCase(xmlReader.getName().trim())) {
                            this.responseValues.put("zz", "");
                            recordStart = true;
                            break;
                        } else if (recordStart) {
                            String nodeName = xmlReader.getName().toString();
                            if (!skip) {
                                for (String str : elements) {
                                    if (str.equals(nodeName)) {
                                        if (nodeName.equalsIgnoreCase("f") || nodeName.equalsIgnoreCase("g")) {
                                            skip = true;
                                        }
                                        eventType = xmlReader.next();
                                        if (eventType == XmlPullParser.TEXT) {
                                            this.responseValues.put(nodeName, xmlReader.getText() == null ? "" : xmlReader.getText());
                                            break;
                                        } else if (eventType == XmlPullParser.END_TAG) {
                                            this.responseValues.put(nodeName, "");
                                            break;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } else if (nodeName.equalsIgnoreCase("g")) {
                                try {
                                    // Cuts the raw text from the first "<g>" through the end of
                                    // the first "</g>"; the +4 is that closing tag's length. Any
                                    // exception from the cut or from extractReceipt is swallowed,
                                    // so receiptData stays "" and parsing of the reply continues.
                                    String strReceiptData = (String) xml.subSequence(xml.indexOf("<g>"), xml.indexOf("</g>") + 4);
                                    this.responseValues.put("receiptdata", strReceiptData);
                                    extractReceipt(strReceiptData);
                                } catch (Exception e) {
                                }
                                // The event right after the g start tag decides what is stored
                                // under g: text is stored, an immediate end tag stores "", and
                                // anything else, such as a child start tag, stores nothing.
                                eventType = xmlReader.next();
                                if (eventType == XmlPullParser.TEXT) {
                                    this.responseValues.put(nodeName, xmlReader.getText() == null ? "" : xmlReader.getText());
                                    break;
                                } else if (eventType == XmlPullParser.END_TAG) {
                                    this.responseValues.put(nodeName, "");
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                continue;
                            }
                        } else {
                            break;
                        }
                }
            }
            return "";
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
    }

    /**
     * Rebuilds the receipt fragment as one <mt2> block with a <name>text</name> entry for each
     * child element. A start tag g or mt2 turns recording on and empties the buffer, so only
     * entries after the last such tag are kept. Example: <g><mt2><l>Total
     * 5.00</l><l>Paid</l></mt2></g> gives <mt2><l>Total 5.00</l><l>Paid</l></mt2>. The return
     * value is always "", and the result goes only into receiptData.
     */
    private String extractReceipt(String receiptXML) throws Exception {
        XmlPullParser xmlReader = Xml.newPullParser();
        StringBuffer sb = null;
        boolean done = false;
        boolean startReceipt = false;
        try {
            sb = new StringBuffer();
            xmlReader.setInput(new StringReader(receiptXML));
            int eventType = xmlReader.getEventType();
            while (!done && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = xmlReader.getName().toString();
                        if (!nodeName.equalsIgnoreCase("g")) {
                            if (!nodeName.equalsIgnoreCase("mt2")) {
                                if (!startReceipt) {
                                    break;
                                } else {
                                    sb.append("<" + nodeName + ">");
                                    // nextText requires a text-only element and leaves the parser
                                    // on that element's end tag, so the next() at the bottom of
                                    // the loop moves on to the following sibling.
                                    sb.append(TextUtils.htmlEncode(xmlReader.nextText()));
                                    sb.append("</" + nodeName + ">");
                                    break;
                                }
                            } else {
                                startReceipt = true;
                                sb = new StringBuffer();
                                break;
                            }
                        } else {
                            startReceipt = true;
                            sb = new StringBuffer();
                            break;
                        }
                    case XmlPullParser.END_TAG:
                        if (xmlReader.getName().equalsIgnoreCase("g")) {
                            // Only this end tag writes receiptData and stops the loop. If parsing
                            // fails before reaching it, receiptData keeps the "" set in
                            // onSocketResult.
                            this.receiptData = "<mt2>" + sb.toString() + "</mt2>";
                            done = true;
                            startReceipt = true;
                            break;
                        } else {
                            break;
                        }
                }
                eventType = xmlReader.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
        return "";
    }
}
