/*
 * Sends a transaction request as a SOAP 1.2 wm32 call and converts the reply into a ResultElement
 * XML string posted to the caller's Handler. sendTransaction stores the session token in the
 * shared SessionConfig.merchantKey, fills the inherited postRequest, soapMode and requestBody
 * fields, and calls start(). run() then calls the inherited sendRequest, and the reply reaches
 * onResponse. onResponse uses extractResult to pull the wm32Result text and store its transformed
 * form under TxMessage, clears responseValues, and lets parseFields refill it from the inner de
 * document. Fields t1 to t15 and t17 are then written out under descriptive result tags.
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

public final class TransactionTask extends ServerRequestThread {

	private Context context = null;
	private Handler handler = null;
	/**
	 * Shared by both helpers: it first holds only TxMessage, then after clearing holds the de
	 * marker plus ErrMsg and t1 to t17.
	 */
	private HashMap<String, String> responseValues = new HashMap<String, String>();

	public TransactionTask (final Context context, final Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	@Override
	public final void run() {
		sendRequest();
	}

	public final void sendTransaction(final String walletId, final String sessionToken) throws Exception {
		// Assigned first because t3 below reads the token back through SessionConfig.merchantKey;
		// the value also stays visible to other users of SessionConfig.
		SessionConfig.merchantKey = sessionToken;

		postRequest = true;

		// The inner payload carries only the shared merchantSecret and is transformed as a whole
		// with arguments 2,1 into mt2/t1.
		String payload = "<mt3><t1>"+SessionConfig.merchantSecret+"</t1>";
		payload += "</mt3>";

		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		buffer.append("<soap12:Body>");

		// The inner de document is written with &lt; and &gt; entities, so it travels as text
		// content of p1 rather than as child elements of wm32.
		buffer.append("<wm32 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

		buffer.append("&lt;mt1&gt;");
		buffer.append("&lt;t1&gt;"+CryptoHelper.crypt(walletId,1,1)+"&lt;/t1&gt;");
		buffer.append("&lt;t2&gt;"+CryptoHelper.crypt("VER3.0.0",1,1)+"&lt;/t2&gt;");
		buffer.append("&lt;t3&gt;"+CryptoHelper.crypt(SessionConfig.merchantKey,1,1)+"&lt;/t3&gt;");
		buffer.append("&lt;/mt1&gt;");

		buffer.append("&lt;mt2&gt;");
		buffer.append("&lt;t1&gt;"+CryptoHelper.crypt(payload,2,1)+"&lt;/t1&gt;");
		buffer.append("&lt;/mt2&gt;");

		buffer.append("&lt;/de&gt;</p1></wm32>");
		buffer.append("</soap12:Body></soap12:Envelope>");

		// postRequest, soapMode and requestBody are all set before start() so that they are in
		// place when run() calls sendRequest.
		soapMode = true;

		requestBody = buffer.toString();
		start();
	}

	/**
	 * Reports failure when err is non-empty, a helper reports or throws, the de marker is missing,
	 * or ErrMsg has text. Success needs de present and no ErrMsg element at all.
	 */
	@Override protected final void onResponse(final String response, final String err, final String networkErrCode) {

		String responseFromServer = "";
		String errorDescription = err;
		String errMsg = "";

		Message message = new Message();
		Bundle data = new Bundle();

		if (errorDescription.length() == 0) {
			try {
				responseValues.clear();

				errorDescription = this.extractResult(response);

				if (errorDescription.length() == 0) {
					String txMessage = responseValues.get("TxMessage");

					if(txMessage == null) {
						errorDescription = "Invalid response from the ExamplePay server, please try  again.";
					} else {
						responseValues.clear();

						errorDescription = this.parseFields(txMessage);

						if (errorDescription.length() == 0) {
							String de = responseValues.get("de");

							if(de == null) {
								errorDescription = "Invalid response from the ExamplePay server, please try  again.";
							} else {
								// ErrMsg decides the outcome: absent means success, present but
								// empty means an invalid response, and non-empty text becomes the
								// reported error.
								errMsg = responseValues.get("ErrMsg");

								if (errMsg == null)
									errMsg = "";
								else if(errMsg.length() == 0) {
									errorDescription = "Invalid response from the ExamplePay server, please try  again.";
								} else {
									errorDescription = errMsg;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Every helper exception ends here, including malformed inner XML and substring(6)
				// on a bare "false" result.
				errorDescription = "Unable to login, please try again.";
			}
		}

		if (errorDescription.length() > 0) {
			responseFromServer += "<ResultElement>";
			responseFromServer += "<status>False</status>";
			responseFromServer += "<ErrMsg>"+TextUtils.htmlEncode(errorDescription)+"</ErrMsg> ";
			responseFromServer += "<NetworkErrCode>"+networkErrCode+"</NetworkErrCode> ";
			responseFromServer += "</ResultElement>";
		} else {
			responseFromServer += "<ResultElement>";
			responseFromServer += "<status>True</status>";

			// Each t field maps to one result tag, and a missing field becomes an empty element.
			// Values are HTML-encoded to keep the markup well formed.
			responseFromServer += "<TrxDate>"+ TextUtils.htmlEncode(responseValues.get("t1") == null ? "" : responseValues.get("t1")) + "</TrxDate>";
			responseFromServer += "<CardHolderName>"+ TextUtils.htmlEncode(responseValues.get("t2") == null ? "" : responseValues.get("t2")) + "</CardHolderName>";
			responseFromServer += "<CardLastFourDigits>"+ TextUtils.htmlEncode(responseValues.get("t3") == null ? "" : responseValues.get("t3")) + "</CardLastFourDigits>";
			
			responseFromServer += "<TrxAmount>"+ TextUtils.htmlEncode(responseValues.get("t4") == null ? "" : responseValues.get("t4")) + "</TrxAmount>";
			responseFromServer += "<TrxType>"+ TextUtils.htmlEncode(responseValues.get("t5") == null ? "" : responseValues.get("t5")) + "</TrxType>";
			responseFromServer += "<TrxNotes>"+ TextUtils.htmlEncode(responseValues.get("t6") == null ? "" : responseValues.get("t6")) + "</TrxNotes>";
			responseFromServer += "<VoucherNo>"+ TextUtils.htmlEncode(responseValues.get("t7") == null ? "" : responseValues.get("t7")) + "</VoucherNo>";
			responseFromServer += "<AuthNo>"+ TextUtils.htmlEncode(responseValues.get("t8") == null ? "" : responseValues.get("t8")) + "</AuthNo>";
			responseFromServer += "<RRNo>"+ TextUtils.htmlEncode(responseValues.get("t9") == null ? "" : responseValues.get("t9")) + "</RRNo>";
			responseFromServer += "<StanNo>"+ TextUtils.htmlEncode(responseValues.get("t10") == null ? "" : responseValues.get("t10")) + "</StanNo>";
			responseFromServer += "<TrxStatus>"+ TextUtils.htmlEncode(responseValues.get("t11") == null ? "" : responseValues.get("t11")) + "</TrxStatus>";
			responseFromServer += "<TerminalMessage>"+ TextUtils.htmlEncode(responseValues.get("t12") == null ? "" : responseValues.get("t12")) + "</TerminalMessage>";
			responseFromServer += "<MID>"+ TextUtils.htmlEncode(responseValues.get("t13") == null ? "" : responseValues.get("t13")) + "</MID>";
			responseFromServer += "<TID>"+ TextUtils.htmlEncode(responseValues.get("t14") == null ? "" : responseValues.get("t14")) + "</TID>";
			responseFromServer += "<BatchNo>"+ TextUtils.htmlEncode(responseValues.get("t15") == null ? "" : responseValues.get("t15")) + "</BatchNo>";
			responseFromServer += "<ReceiptNo>"+ TextUtils.htmlEncode(responseValues.get("t17") == null ? "" : responseValues.get("t17")) + "</ReceiptNo>";
			
			responseFromServer += "</ResultElement>";
		}

		message.what = 0;
		data.putString("response", responseFromServer);
		message.setData(data);
		// The receiver reads the string from getData() under the key "response"; what is 0 for
		// both outcomes, so only the status element distinguishes them.
		handler.sendMessage(message);

		return;
	}

	/**
	 * Scans the SOAP reply from START_DOCUMENT and stops at the first wm32Result start tag,
	 * matched ignoring case. If there is none, it returns "" without storing TxMessage, which
	 * onResponse then reports as an invalid response. Text is taken only when the element's very
	 * next event is TEXT, so an empty wm32Result gives "" and goes to the transform.
	 */
	private String extractResult(final String xmlResponse) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String result = "";
		String TAG = "";

		try {
			parser.setInput(new StringReader(xmlResponse));
			int eventType = parser.getEventType();
			boolean done = false;

			while (!done) {
				switch (eventType) {
				case (XmlPullParser.END_DOCUMENT):
					done = true;
					break;

				case (XmlPullParser.START_TAG):
					TAG = parser.getName().trim();

					if ("wm32Result".equalsIgnoreCase(TAG)) {
						eventType = parser.next();

						String encryptedResult = (eventType == XmlPullParser.TEXT) ? parser.getText() : "";

						StringBuffer buffer = new StringBuffer();

						// Only results of five or more characters are checked for the prefix. For
						// "false:Timeout", substring(6) yields "Timeout", while a bare "false"
						// makes substring(6) throw.
						for (int i = 0; i < 5 && encryptedResult.length() >= 5; i++)
							buffer.append(encryptedResult.charAt(i));

						// a result starting with "false" carries the error message after the prefix
						if(buffer.toString().equalsIgnoreCase("false")) {
							result = encryptedResult.substring(6);
						} else {
							try {
								encryptedResult = CryptoHelper.crypt(encryptedResult,2,0);
								if (encryptedResult == null)
									encryptedResult = "";
								responseValues.put("TxMessage", encryptedResult);
							} catch (Exception e) {
								result = "Data decryption error.";
							}
						}
						// Ends the scan after the first wm32Result; the next() at the bottom still
						// runs once more before the loop exits.
						done = true;
					}

					break;

				case (XmlPullParser.END_TAG):
					break;
				}
				// Advancing at the end of each pass lets the switch see the initial event first,
				// and stops further next() calls once END_DOCUMENT is reached.
				if (eventType != XmlPullParser.END_DOCUMENT)
					eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}

	/**
	 * Collects ErrMsg and t1 to t17, matched case-sensitively, but only after the de marker, which
	 * is matched ignoring case. A later duplicate overwrites an earlier one. The method returns
	 * "", so it signals problems only by exception.
	 */
	private String parseFields(final String xmlResponse) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String TAG = "";
		String result = "";
		String[] tags = new String[] {"ErrMsg", "t1", "t2", "t3", "t4","t5","t6", "t7", "t8", "t9", "t10", "t11", "t12", "t13", "t14", "t15", "t16", "t17"};

		boolean processTags = false;

		try {
			parser.setInput(new StringReader(xmlResponse));
			// Seeded with START_TAG only to enter the loop; the next() inside reads the first real
			// event.
			int eventType = XmlPullParser.START_TAG;

			// known tags are collected only after the <de> element has been seen
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
				case (XmlPullParser.START_TAG):
					TAG = parser.getName().trim();

					if ("de".equalsIgnoreCase(TAG)) {
						processTags = true;
						responseValues.put("de", "");
					} else if (processTags) {
						TAG = parser.getName().toString();
						for(int i = 0; i < tags.length; i++) {
							if(tags[i].equals(TAG)) {
								// Takes the element's next event: TEXT stores its text, an
								// immediate END_TAG stores "", and anything else stores nothing.
								// That consumed event is not revisited by the outer loop, so a
								// known tag nested directly inside would be skipped.
								eventType = parser.next();

								if(eventType == XmlPullParser.TEXT) {
									String value = parser.getText();
									if (value == null)
										value = "";
									responseValues.put(TAG, value);
								} else if(eventType == XmlPullParser.END_TAG) {
									responseValues.put(TAG, "");
								}
								break;
							}
						}
					}

					break;

				case (XmlPullParser.END_TAG):
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return result;
	}
}
