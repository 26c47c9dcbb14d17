/*
 * Sends a login request over the socket connection inherited from WebSocketRequest and turns the
 * reply into a ResultElement XML string for the caller's Handler. sendLoginRequest records the
 * password in the shared SessionConfig.merchantKey and sends a wm24 document whose parts pass
 * through CryptoHelper.crypt. When the reply arrives, onSocketResult runs decryptResponse to store
 * the transformed body under TxMessage in responseValues. It then clears the map and lets
 * parseLoginFields refill it with the letter fields found after <zz>. Both helpers share
 * responseValues, so they must run in that order, and the result is built only from login fields.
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

public final class LoginTask extends WebSocketRequest {

	private Context context = null;
	private Handler handler = null;
	/**
	 * Working map shared by the helpers: it first holds only TxMessage, then after clearing holds
	 * the zz marker plus fields a to q, where a later duplicate overwrites an earlier one.
	 */
	private HashMap<String, String> responseValues = new HashMap<String, String>();

	public LoginTask (final Context context, final Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	public final void sendLoginRequest(final String userId, final String password) throws Exception {
		// Assigned before the request is built, so SessionConfig.merchantKey holds this password
		// even if building or sending throws.
		SessionConfig.merchantKey = password;

		// The password and the shared merchantSecret go together in one inner zz document that is
		// transformed as a whole with arguments 2,1, while the user id and version string are each
		// transformed separately with 1,1.
		String payload = "<zz><a>"+password+"</a><b>"+SessionConfig.merchantSecret+"</b></zz>";

		StringBuffer buffer = new StringBuffer();
		buffer.append("<d act=\"wm24\">");

		buffer.append("<a>"+"<b>"+CryptoHelper.crypt(userId,1,1)+"</b>");
		buffer.append("<c>"+CryptoHelper.crypt("VER3.0.0",1,1)+"</c>");
		buffer.append("</a>");

		buffer.append("<b>"+"<c>"+CryptoHelper.crypt(payload,2,1)+"</c></b>");

		buffer.append("</d>");

		this.sendText(buffer.toString());
	}

	/**
	 * Builds either a failure or a success ResultElement and posts it to the Handler; an exception
	 * from either helper becomes the generic login failure text instead of escaping.
	 */
	@Override public final void onSocketResult(final String response, final String err, final String networkErrCode) {
		super.onSocketResult(response, err, networkErrCode);

		String responseFromServer = "";
		String errorDescription = err;
		String fieldValue = "";

		Message message = new Message();
		Bundle data = new Bundle();

		// An empty err means the transport succeeded; a non-empty err skips all parsing and is
		// reported together with networkErrCode.
		if (errorDescription.length() == 0) {
			try {
				responseValues.clear();

				// decryptResponse returns non-empty text only for a server "false" reply or a
				// transform failure; otherwise TxMessage now holds the body.
				errorDescription = decryptResponse(response);

				if (errorDescription.length() == 0) {
					String txMessage = responseValues.get("TxMessage");

					if(txMessage == null) {
						errorDescription = "Invalid response from the ExamplePay server, please try  again.";
					} else {
						responseValues.clear();

						errorDescription = parseLoginFields(txMessage);

						if (errorDescription.length() == 0) {
							String zz = responseValues.get("zz");

							// A size of 1 means only the zz marker was found, so the reply carried
							// none of the letter fields.
							if(zz == null || responseValues.size() <= 1) {
								errorDescription = "Invalid response from the ExamplePay server, please try  again.";
							} else {
								// Field a decides the outcome: "false" in any letter case selects
								// the failure branch, and any other non-empty value counts as
								// success.
								fieldValue = responseValues.get("a");

								if (fieldValue == null || fieldValue.length() == 0) {
									errorDescription = "Invalid response from the ExamplePay server, please try  again.";
								} else {
									// on failure the server puts its error message in field "j"
									if (fieldValue.equalsIgnoreCase("false")) {
										fieldValue = responseValues.get("j");

										if (fieldValue == null || fieldValue.length() == 0) {
											errorDescription = "Invalid response from the ExamplePay server, please try  again.";
										} else
											errorDescription = fieldValue;
									} else {
										// From here fieldValue holds field "b", which is
										// emitted as IS_Password_Changed.
										fieldValue = responseValues.get("b");
										// A missing b still counts as success and is emitted as an
										// empty IS_Password_Changed.
										if (fieldValue == null)
											fieldValue = "";
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Reached on exceptions from either helper, such as malformed decrypted XML or
				// substring(6) on a reply that is exactly "false".
				errorDescription = "Unable to login, please try again.";
			}
		}

		// Values are passed through TextUtils.htmlEncode so that server text cannot break the
		// ResultElement markup.
		if (errorDescription.length() > 0) {
			responseFromServer += "<ResultElement>";
			responseFromServer += "<status>False</status>";
			responseFromServer += "<ErrMsg>"+TextUtils.htmlEncode(errorDescription)+"</ErrMsg> ";
			responseFromServer += "<NetworkErrCode>"+networkErrCode+"</NetworkErrCode> ";
			responseFromServer += "</ResultElement>";
		} else {
			responseFromServer += "<ResultElement>";
			responseFromServer += "<status>True</status>";

			responseFromServer += "<IS_Password_Changed>" + TextUtils.htmlEncode(fieldValue == null ? "" : fieldValue) + "</IS_Password_Changed>";

			responseFromServer += "<First_Name>"+ TextUtils.htmlEncode(responseValues.get("c") == null ? "" : responseValues.get("c")) + "</First_Name>";
			responseFromServer += "<Reference_Id>"+ TextUtils.htmlEncode(responseValues.get("e") == null ? "" : responseValues.get("e")) + "</Reference_Id>";
			// On success field j is emitted as the session token, while in the failure branch the
			// same field carried the error text.
			responseFromServer += "<Session_Tokeniser>"+ TextUtils.htmlEncode(responseValues.get("j") == null ? "" : responseValues.get("j")) + "</Session_Tokeniser>";
			responseFromServer += "<Currency_Code>"+ TextUtils.htmlEncode(responseValues.get("i") == null ? "" : responseValues.get("i")) + "</Currency_Code>";
			responseFromServer += "<IS_TIP_REQUIRED>"+ TextUtils.htmlEncode(responseValues.get("f") == null ? "" : responseValues.get("f")) + "</IS_TIP_REQUIRED>";
			responseFromServer += "<CONVENIENCE_PERCENTAGE>"+ TextUtils.htmlEncode(responseValues.get("p") == null ? "" : responseValues.get("p")) + "</CONVENIENCE_PERCENTAGE>";
			responseFromServer += "<SERVICE_TAX>"+ TextUtils.htmlEncode(responseValues.get("q") == null ? "" : responseValues.get("q")) + "</SERVICE_TAX>";

			responseFromServer += "</ResultElement>";
		}

		message.what = 0;
		data.putString("response", responseFromServer);
		message.setData(data);
		// The receiver reads the string from getData() under the key "response"; what is 0 for
		// both outcomes, so status inside the XML is what tells them apart.
		handler.sendMessage(message);

		return;
	}

	/**
	 * The first five characters are compared with "false" only when the reply has at least five,
	 * so shorter replies go straight to the transform. A "false" prefix returns the text after the
	 * sixth character, e.g. "false:Bad user" gives "Bad user". Otherwise the transformed text is
	 * stored under TxMessage, with null becoming empty, and "" is returned. A transform exception
	 * yields "Data decryption error." instead.
	 */
	private String decryptResponse(final String xmlResponse) throws Exception {
		String result = "";
		String message = "";

		try {
			 message = xmlResponse;

			 StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < 5 && message.length() >= 5; i++)
					buffer.append(message.charAt(i));

				// a response starting with "false" carries the error message after the prefix
				if(buffer.toString().equalsIgnoreCase("false")) {
					result = message.substring(6);
				} else {
					try {
						message = CryptoHelper.crypt(message,2,0);
						if (message == null)
							message = "";
						responseValues.put("TxMessage", message);
					} catch (Exception e) {
						result = "Data decryption error.";
					}
				}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so that the catch in onSocketResult turns it into the generic
			// login failure.
			throw e;
		}

		return result;
	}

	/**
	 * The return value stays empty, so problems surface only as thrown exceptions. Names a to q
	 * are matched case-sensitively, while zz is matched ignoring case.
	 */
	private String parseLoginFields(final String xmlResponse) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String tag = "";
		String result = "";
		String[] tags = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q"};

		boolean processTags = false;

		try {
			parser.setInput(new StringReader(xmlResponse));
			// Seeded with START_TAG only so that the loop is entered; the first next() reads the
			// real first event.
			int eventType = XmlPullParser.START_TAG;

			// known tags are collected only after the <zz> element has been seen
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
				case (XmlPullParser.START_TAG):
					tag = parser.getName().trim();

					if ("zz".equalsIgnoreCase(tag)) {
						processTags = true;
						responseValues.put("zz", "");
					} else if (processTags) {
						tag = parser.getName().toString();
						for(int i = 0; i < tags.length; i++) {
							if(tags[i].equals(tag)) {
								// Consumes the element's next event: text is stored, and an
								// immediately closed element stores "". Any other event, such as a
								// nested start tag, stores nothing and is not revisited by the
								// outer loop.
								eventType = parser.next();

								if(eventType == XmlPullParser.TEXT) {
									String value = parser.getText();
									if (value == null)
										value = "";
									responseValues.put(tag, value);
								} else if(eventType == XmlPullParser.END_TAG) {
									responseValues.put(tag, "");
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
