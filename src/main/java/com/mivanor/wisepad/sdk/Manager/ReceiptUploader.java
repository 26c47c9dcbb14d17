/*
 * Uploads receipt bytes to the server over the WebSocketRequest channel and reports the outcome to
 * a Handler as a small ResultElement XML string. uploadReceipt stores the user and key in the
 * static SessionConfig fields, encrypts each header field and the whole <zz> payload, and sends
 * the envelope; it returns before any reply arrives. The reply comes back through onSocketResult,
 * which runs decryptResponse and then parseResponse. Those two store what they find in
 * responseValues, and onSocketResult reads that map to choose a True or False result.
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

import org.apache.commons.codec.binary.Base64;

import org.xmlpull.v1.XmlPullParser;

public final class ReceiptUploader extends WebSocketRequest {
    /**
     * Shared by decryptResponse, which stores the decrypted text under TxMessage, and
     * parseResponse, which stores zz, ErrMsg and a.
     */
    private HashMap<String, String> responseValues = new HashMap<String, String>();
    private Context context = null;
    private Handler handler = null;

    public ReceiptUploader(Context ctx, Handler handler) {
        super(ctx);
        this.context = ctx;
        this.handler = handler;
    }

    /**
     * Overwrites the static SessionConfig.merchantKey and merchantUser, so any later code reading
     * SessionConfig sees these values.
     */
    public final void uploadReceipt(String user, String userKey, String invoiceNumber, String voucherNumber, byte[] receipt) throws Exception {
        SessionConfig.merchantKey = userKey;
        SessionConfig.merchantUser = user;
        String payload = "<zz><a>" + SessionConfig.merchantSecret + "</a>"
                + "<b>" + invoiceNumber + "</b>"
                + "<c>" + voucherNumber + "</c>"
                + "<d>True</d>"
                + "<e></e></zz>";
        StringBuffer authReq = new StringBuffer();
        authReq.append("<d act=\"wm45\"><a>");
        authReq.append("<b>" + CryptoHelper.crypt(user, 1, 1) + "</b>");
        authReq.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
        authReq.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");
        // The receipt bytes go Base64-encoded into header field e, outside the encrypted <zz>
        // payload.
        authReq.append("<e>" + new String(Base64.encodeBase64(receipt), "UTF-8") + "</e>");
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
                retmsg = decryptResponse(rawResponse);
                if (retmsg.length() == 0) {
                    String txMessage = this.responseValues.get("TxMessage");
                    if (txMessage == null) {
                        retmsg = "Invalid response from the Paynex server, please try  again.";
                    } else {
                        // Clearing here drops TxMessage, so only the elements parsed from this
                        // reply can be found below.
                        this.responseValues.clear();
                        retmsg = parseResponse(txMessage);
                        if (retmsg.length() == 0) {
                            String strZZ = this.responseValues.get("zz");
                            if (strZZ == null) {
                                retmsg = "Invalid response from the Paynex server, please try  again.";
                            } else {
                                String strErrMsg = this.responseValues.get("ErrMsg");
                                // No ErrMsg element means success (""), an empty ErrMsg gives the
                                // generic invalid-response text, and a non-empty one such as
                                // "Duplicate voucher" becomes the error.
                                retmsg = strErrMsg != null ? strErrMsg.length() == 0 ? "Invalid response from the Paynex server, please try  again." : strErrMsg : "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                retmsg = "Error in uploading the receipt to Paynex server.";
            }
        }
        if (retmsg.length() > 0) {
            // HTML-encoding keeps server text from breaking the result XML, for example "A & B"
            // becomes "A &amp; B".
            retmsg = "<ResultElement><status>False</status>" + "<ErrMsg>" + TextUtils.htmlEncode(retmsg) + "</ErrMsg> " + "<NetworkErrCode>" + socketErrCode + "</NetworkErrCode> ";
        } else {
            retmsg = "<ResultElement><status>True</status>";
        }
        String result = retmsg + "</ResultElement>";
        msg.what = 0;
        returnBundle.putString("response", result);
        msg.setData(returnBundle);
        // Both outcomes use what 0, so receivers tell success from failure only by the XML under
        // the "response" bundle key.
        this.handler.sendMessage(msg);
    }

    /**
     * Returns "" on success or an error text. The loop copies the first five characters only when
     * the reply has at least five, so a shorter reply goes straight to decryption. Example:
     * "false:Timeout" gives the prefix "false", and substring(6) returns "Timeout".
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
                // "Data decryption error." and is not thrown.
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
     * Nothing is recorded before a start tag named zz, matched without regard to case after
     * trimming; that tag is stored as an empty zz entry so the caller can see the wrapper was
     * present. After it, ErrMsg and a (exact case) are stored with their text, or with "" when
     * they close at once. Parser errors are rethrown, so whenever the method returns, it returns
     * "".
     */
    private String parseResponse(String xml) throws Exception {
        XmlPullParser xmlReader = Xml.newPullParser();
        String[] elements = {"ErrMsg", "a"};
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
                            for (int i = 0; i < elements.length; i++) {
                                if (elements[i].equals(nodeName)) {
                                    eventType = xmlReader.next();
                                    if (eventType == XmlPullParser.TEXT) {
                                        this.responseValues.put(nodeName, xmlReader.getText() == null ? "" : xmlReader.getText());
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        this.responseValues.put(nodeName, "");
                                    }
                                    break;
                                }
                            }
                            break;
                        } else {
                            break;
                        }
                }
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
    }
}
