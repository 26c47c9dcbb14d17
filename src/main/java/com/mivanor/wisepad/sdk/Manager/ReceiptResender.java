/*
 * Sends a receipt-resend request to the gateway as a SOAP 1.2 call and reports the outcome to a
 * Handler. resendReceipt builds the encrypted body, sets the inherited postRequest, soapMode and
 * requestBody, and starts the thread. The inherited sendRequest then POSTs on that thread and
 * calls onResponse with the body, the error text and the code. onResponse unwraps two XML layers
 * through extractResult and parseDeFields, which share parsedFields as scratch storage. It then
 * posts a Message whose Bundle carries "status" and, on failure, "errmsg" and "networkErrCode".
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.security.crypto.CryptoHelper;
import com.mivanor.wisepad.sdk.Data.SessionConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class ReceiptResender extends ServerRequestThread
{
	private Context		context = null;
	/**
	 * Gets one Message per completed request, sent from the worker thread in onResponse, so its
	 * handleMessage runs on the thread owning the Handler's looper.
	 */
	private Handler handler = null;

	/**
	 * Scratch map reused by both parsing steps. onResponse clears it before each step, so its
	 * contents only mean something between a parse and the next clear.
	 */
	private HashMap<String, String> parsedFields = new HashMap<String, String>();

    public ReceiptResender(final Context context, final Handler handler)
    {
        super(context);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void run() { this.sendRequest();  }


    /**
     * Overwrites the global SessionConfig.merchantKey with sessionToken. The method ends by calling
     * start(), so each instance can be used only once; a second call throws
     * IllegalThreadStateException.
     */
    public final void resendReceipt(final String walletId, final String sessionToken, final String amount, final String lastFourDigits, final String standId)
            throws Exception
    {
            SessionConfig.merchantKey = sessionToken;
            postRequest = true;
            // The inner mt3 record carries the merchant secret, amount, last four digits and stand
            // id as plain XML. It is encrypted as a whole with arguments 2, 1 and placed in mt2.
            // Values are appended as given, so they must not contain markup characters.
            StringBuilder detailsBuilder = new StringBuilder();
            detailsBuilder.append("<mt3>");
            detailsBuilder.append("<t1>").append(SessionConfig.merchantSecret).append("</t1>");
            detailsBuilder.append("<t2>").append(amount).append("</t2>");
            detailsBuilder.append("<t3>").append(lastFourDigits).append("</t3>");
            detailsBuilder.append("<t4>").append(standId).append("</t4>");
            detailsBuilder.append("</mt3>");

            StringBuffer	dataBuilder = new StringBuffer();

            // The de/mt1/mt2 payload sits inside p1 as entity-escaped text (&lt; and &gt;), so the
            // SOAP envelope stays well formed while that structure travels as p1's text content.
            dataBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            dataBuilder.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
            dataBuilder.append("<soap12:Body>");
            dataBuilder.append("<wm39 xmlns=\"MSWIPEGATEWAY\">");
            dataBuilder.append("<p1>");
            dataBuilder.append("&lt;de&gt;");
            dataBuilder.append("&lt;mt1&gt;");
            // The wallet id, the fixed version string and the session token are each encrypted on
            // their own with arguments 1, 1, whereas the details record uses 2, 1.
            dataBuilder.append("&lt;t1&gt;").append(CryptoHelper.crypt(walletId, 1, 1)).append("&lt;/t1&gt;");
            dataBuilder.append("&lt;t2&gt;").append(CryptoHelper.crypt("VER3.0.0", 1, 1)).append("&lt;/t2&gt;");
            dataBuilder.append("&lt;t3&gt;").append(CryptoHelper.crypt(sessionToken, 1, 1)).append("&lt;/t3&gt;");
            dataBuilder.append("&lt;/mt1&gt;");
            dataBuilder.append("&lt;mt2&gt;");
            dataBuilder.append("&lt;t1&gt;").append(CryptoHelper.crypt(detailsBuilder.toString(), 2, 1)).append("&lt;/t1&gt;");
            dataBuilder.append("&lt;/mt2&gt;");
            dataBuilder.append("&lt;/de&gt;");
            dataBuilder.append("</p1>");
            dataBuilder.append("</wm39>");
            dataBuilder.append("</soap12:Body>");
            dataBuilder.append("</soap12:Envelope>");

            // soapMode makes sendRequest post to ws1.asmx with no endpoint suffix and a SOAP
            // content type. It and requestBody must be set before start(), because run reads them
            // on the new thread.
            soapMode = true;
            requestBody = dataBuilder.toString();

            start();

        return;
    }

    @Override
    protected final void onResponse(String response, String error, String code)
    {
        final Message msg = new Message();
        final Bundle data = new Bundle();

        // A transport error from sendRequest skips all parsing and is passed on unchanged as
        // errmsg, together with the code the base class set.
        if (error.length() == 0)
        {
            try
            {
                parsedFields.clear();

                // extractResult returns "" on success and leaves the decrypted inner XML under
                // "TxMessage". A non-empty result is the server's own failure text or a decryption
                // message.
                error = extractResult(response);
                if (error.length() == 0)
                {
                    // Parse de fields
                    final String txMessage = parsedFields.get("TxMessage");
                    if(txMessage == null)
                    {
                        error = "Invalid response from the Acme server, please try  again.";
                    }
                    else
                    {
                        // Cleared again after TxMessage is read, so the checks for "de" and
                        // "ErrMsg" see only what parseDeFields found in the inner document.
                        parsedFields.clear();
                        error = parseDeFields(txMessage);
                        if(error.length() == 0)
                        {
                            final String replyCode = parsedFields.get("de");
                            if(replyCode == null)
                            {
                                error = "Invalid response from the Acme server, please try  again.";
                            }
                            else
                            {
                                final String errorMsg = parsedFields.get("ErrMsg");
                                // ErrMsg decides the outcome. If it is absent, the result is
                                // success (error ""). If it is present but empty, the result is
                                // the generic invalid-response text. Any other value becomes the
                                // error shown.
                                error = (errorMsg != null ? (errorMsg.length() == 0 ? "Invalid response from the Acme server, please try  again." : errorMsg) : "");
                            }
                        }
                    }
                }
            }
            catch(final Exception ex)
            {
                // Any exception from either parse, for example a payload of exactly "false" or
                // malformed XML, replaces the error with this one fixed message.
                error ="Error in re-sending the receipt.";
            }
        }


        // Failure is decided only by a non-empty error string; on success the Bundle carries just
        // status=true.
        if(error.length() > 0)
        {
            data.putBoolean("status", false);
            data.putString("errmsg", error);
            data.putString("networkErrCode", code);
        }
        else
        {
            data.putBoolean("status", true);
        }

        msg.setData(data);

        handler.sendMessage(msg);

    }


    /**
     * Walks the outer SOAP response to the first wm39Result element and reads its text. Text
     * starting with "false" (any case) is a failure whose message is everything from index 6 on.
     * Anything else is decrypted with arguments 2, 0 and stored as TxMessage. A document without
     * wm39Result ends at END_DOCUMENT with "" and no TxMessage, which onResponse reports as an
     * invalid response.
     */
    private String extractResult(String sData) throws Exception
    {
        final XmlPullParser parser = Xml.newPullParser();
        String error = "";

        try
        {
            parser.setInput(new StringReader (sData));
            int 	eventType = parser.getEventType();
            boolean done = false;

            while(!done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        name = name.trim();

                        if (name.equalsIgnoreCase("wm39Result"))
                        {
                            eventType = parser.next();

                            String payload = "";
                            if (eventType == XmlPullParser.TEXT) {
                                payload = parser.getText();
                            }

                            StringBuffer statusStr = new StringBuffer();
                            // Copies the first five characters only when the payload has at least
                            // five, so a shorter payload leaves statusStr empty and goes to
                            // decryption. Example: "false|Bad token" gives statusStr "false" and
                            // error "Bad token", since substring(6) skips index 5. Exactly "false"
                            // makes substring(6) throw.
                            for (int i = 0; i < 5; ++i) {
                                if (payload.length() >= 5) {
                                    statusStr.append(payload.charAt(i));
                                }
                            }
                            if (statusStr.toString().equalsIgnoreCase("false")) {
                                error = payload.substring(6);
                            } else {
                                try {
                                    final String aesResponse = CryptoHelper.crypt(payload, 2, 0);
                                    // A null decryption result is stored as "", so the TxMessage
                                    // key is present either way.
                                    parsedFields.put("TxMessage", (aesResponse == null ? "" : aesResponse));
                                } catch (final Exception ex) {
                                    error = "Data decryption error.";
                                }
                            }
                            done = true;
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }

                // After wm39Result the parser was already advanced to its text. This extra advance
                // is not examined, because done ends the loop first.
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();
                }
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        catch (Exception e)
        {
             e.printStackTrace();
             throw e;
        }

        return error;
    }


    /**
     * Scans the decrypted inner XML for a de element, recording its presence as "de" → "". From
     * then on it stores the text of any ErrMsg or t1 element, with empty elements stored as "".
     * Those names are compared case-sensitively, while "de" ignores case, and inDeSection stays
     * true to the end of the document. It returns "" in every case; malformed XML shows up only as
     * the rethrown exception.
     */
    private String parseDeFields(String sData) throws Exception
    {
        XmlPullParser 	parser = null;
        String error = "";

        parser = Xml.newPullParser();

        final String fields[] = {"ErrMsg", "t1"};

        try
        {
            parser.setInput(new StringReader (sData));
            // Seeded with START_TAG only so the while test passes on the first round; the first
            // real event comes from next() at the top of the loop.
            int		eventType =  XmlPullParser.START_TAG;
            boolean inDeSection = false;

            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                eventType = parser.next();

                switch(eventType)
                {
                    case XmlPullParser.START_TAG:
                        final String name = parser.getName();
                        if("de".equalsIgnoreCase(name.trim()))
                        {
                            parsedFields.put("de", "");
                            inDeSection = true;
                        }
                        else if(inDeSection)
                        {
                            final String fieldName = parser.getName().toString();
                            for(int i=0; i<fields.length; ++i)
                            {
                                if(fields[i].equals(fieldName))
                                {
                                    // Consumes the element's content event here: a TEXT value is
                                    // read in place, an immediate END_TAG marks an empty element,
                                    // and any other event leaves the field unset.
                                    eventType = parser.next();
                                    if(eventType==XmlPullParser.TEXT)
                                    {
                                        final String value = parser.getText();
                                        parsedFields.put(fieldName, (value == null ? "" : value));
                                    }
                                    else if(eventType==XmlPullParser.END_TAG)
                                    {
                                        parsedFields.put(fieldName, "");
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                }
            }

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return error;
    }


}
