/*
 * Builds card sale and pre-authorisation requests, sends them over the inherited socket, and turns
 * the encrypted XML reply into a result string for the caller's Handler. sendCardSale and
 * sendEmvSale each build an XML payload from card and amount data, encrypt it with CryptoHelper,
 * and call sendText; both set useNewFormat, which onSocketResult later reads to pick the parser
 * and the response tag layout. Both send methods also store the session token and wallet id in
 * static SessionConfig fields, which sendReceiptConfirmation reuses. onSocketResult decrypts the
 * reply, fills responseFields, copies values into the instance fields, and posts a ResultElement
 * string to the Handler. When a failed reply still carries a stand id, a confirmation request goes
 * out first and confirmationHandler posts the failure instead.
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

/**
 * One instance handles one request at a time: the send method sets useNewFormat and the session
 * fields, and the matching onSocketResult reads them back, so a second send before the reply
 * arrives changes how the first reply is parsed.
 */
public final class CardSaleClient extends WebSocketRequest
{
	/**
	 * True selects parseFullResponse and the r/s/t tags for MID, TID and batch number; false
	 * selects parseShortResponse and the m/n/o tags.
	 */
	private boolean useNewFormat;
	/**
	 * Holds the failure text only on the path where a receipt confirmation is sent, so
	 * confirmationHandler can still report it after onSocketResult has returned.
	 */
	private String errorMessage;
	/**
	 * Overwritten on every onSocketResult call and copied into every failure ResultElement,
	 * including the one confirmationHandler builds later.
	 */
	private String networkErrCode;

	// Server response is parsed into the attributes below
	private String standId;
	/**
	 * These fields start as empty strings so the success ResultElement never contains the text
	 * null for a tag the reply did not include.
	 */
	private String rrno;
	private String authCode;
	private String date;
	private String emvCardExpiry;
	private String switchCardType;
	private String f055Tag;
	private String responseCode;
	private String merchantId;
	private String terminalId;
	private String batchNo;
	private String receiptData;
	private String issuerAuthCode;
	private String voucherNo;

	/**
	 * Keyed by response tag name; "TxMessage" holds the decrypted reply until it is cleared, "zz"
	 * marks that the root element was seen, and "receiptdata" holds the raw receipt element.
	 */
	private HashMap<String, String> responseFields;
	private Context context = null;
	/**
	 * Receives exactly one message per request, with what = 0 and the ResultElement string under
	 * the "response" key.
	 */
	Handler handler = null;

	/**
	 * The Handler must be non-null, because onSocketResult posts to it without a check.
	 */
	public CardSaleClient(Context ctx, Handler h)
	{
		super(ctx);

		// Initialize private attributes
		useNewFormat = true; 
		errorMessage = "";
		networkErrCode = "";
		standId = "";
		rrno = "";
		authCode = "";
		date = "";
		emvCardExpiry = "";
		switchCardType = "";
		f055Tag = "";
		responseCode = "";
		merchantId = "";
		terminalId = "";
		batchNo = "";
		receiptData = "";
		issuerAuthCode = "";
		voucherNo = "";
		responseFields = new HashMap<String, String>();

		this.context = ctx;
		handler = h;
	}
	

	/**
	 * Sends a sale request whose response is parsed in the short format.
	 */
	public final void sendCardSale(boolean isPreAuth, boolean isSaleWithCash,
											String walletId, String sessionToken, String ksn,
											String pinKsn, String receiptNumber, String cardholderName,
											String cvvNumber, String expiryDate, String partialTrack,
											String encryptedTrack, String encryptedPin, String totalAmount,
											String baseAmount, String phoneNumber, String emailId,
											String notes, String maskedPan, String cashAmount,
											String topUpId, String bslSchemeType, String bslSchemeName,
											String bslFolioNo, String bslAppNo, String emiTenure,
											String bankCode, String tipAmount, Boolean isConvenienceFeeEnabled,
											String customField1, String customField2, String customField3,
											String customField4, String customField5)
									      throws Exception
	{
		String cardEx6 = "";
		String cardEx4 = "";
		
		// maskedPan must be non-null. For "XXXXXXXXXXXXXXX1234" (19 characters) the first branch
		// takes index 12 onward, "XXX1234", and extractDigits then leaves "1234".
		int maskedPanLength = maskedPan.length();
		if(maskedPanLength > 16)
		{
			cardEx4 = maskedPan.substring(12, maskedPanLength);
		}
		else if(maskedPanLength >= 4)
		{
			cardEx4 = maskedPan.substring(maskedPanLength - 4, maskedPanLength);
		}
		else
		{
			cardEx4 = maskedPan;
		}
		
		// Strips mask characters kept by the branches above; for a 3-character value "X12" the
		// result is "12".
		cardEx4 = extractDigits(cardEx4);
		
		// Only the first four characters of the PAN go into the payload even though the variable
		// says six; a PAN shorter than four is sent whole.
		if(maskedPanLength >= 4)
		{
			cardEx6 = maskedPan.substring(0, 4);
		}
		else
		{
			cardEx6 = maskedPan;
		}

		 // The two serial numbers travel in one field separated by a pipe: ksn "K1" and pinKsn
		 // "K2" give "K1|K2". The encrypted PIN is joined to the track the same way below.
		 if((pinKsn != null) && (pinKsn.length() > 0))
		 {
			 ksn = ksn + "|" + pinKsn ;
		 }

		 if((encryptedPin != null) && (encryptedPin.length() > 0))
		 {
			 encryptedTrack = encryptedTrack + "|" + encryptedPin ;
		 }

		 String amt = "0.00";

		 // Card Type field
		 String cardTypeField = "<an>C</an>";

		 // tipAmount must be non-null; an empty tip is sent as "0.00".
		 if(tipAmount.length() == 0)
		 {
			 amt = "0.00" ;
		 }
		 else
		 {
			 amt = tipAmount;
		 }

		 // A non-empty CVV is appended to the last-four digits with a pipe, for example
		 // "1234|123", and switches the card type field from C to T.
		 if(cvvNumber.length() > 0)
		 {
			 cardEx4 = cardEx4 + "|" + cvvNumber;

				// isConvenienceFeeEnabled is a Boolean compared with == true, so a null value
				// throws NullPointerException on unboxing. When true here, the total is reset to
				// the base amount and the tip to "0.00".
				if(isConvenienceFeeEnabled == true)
				{
					totalAmount = baseAmount;
					amt = "0.00";
				}

				cardTypeField = "<an>T</an>";
			}

		 // Storing Merchant Name and ID for web service communication
		 	SessionConfig.merchantKey = sessionToken;
			// Kept in static SessionConfig fields so sendReceiptConfirmation can rebuild the same
			// request header later without receiving these arguments.
			SessionConfig.merchantUser = walletId;

			// Response is parsed in the short format
			useNewFormat = false;


		// The payload is one <zz> element whose single-letter child tags are positional fields;
		// tag letters differ from sendEmvSale's layout, so edits must keep each method's own
		// mapping.
		StringBuffer txBuffer = new StringBuffer("<zz>");
		txBuffer.append("<a>" + SessionConfig.merchantSecret + "</a>");
		txBuffer.append("<b>" + ksn + "</b>");
		txBuffer.append("<c>" + receiptNumber + "</c>");
		// Only the cardholder name is wrapped in CDATA here; the other values go in as given, so
		// XML markup in them would change the document.
		txBuffer.append("<d><![CDATA[" + cardholderName + "]]></d>");
		txBuffer.append("<e>" + cardEx4 + "</e>");
		txBuffer.append("<f>" + expiryDate + "</f>");
		txBuffer.append("<g>" + partialTrack + "</g>");
		txBuffer.append("<h>" + encryptedTrack + "</h>");
		txBuffer.append("<i>" + totalAmount + "</i>");
		txBuffer.append("<j>" + phoneNumber + "</j>");
		txBuffer.append("<k>" + emailId + "</k>");
		txBuffer.append("<l>" + notes + "</l>");
		txBuffer.append("<m>" + cardEx6 + "</m>");
		txBuffer.append("<n>" + baseAmount + "</n>");
		txBuffer.append("<o>" + amt + "</o>");
		txBuffer.append("<p></p>");
		txBuffer.append("<q></q>");
		txBuffer.append("<r>N</r>");

		if(isSaleWithCash == true)
		{
			// The cash fields appear only for cash sales. cashAmount must parse as a double:
			// "0.00" gives an empty amount with flag N, "50" gives "50" with flag Y, and text such
			// as "abc" throws NumberFormatException out of this method.
			if(cashAmount.length() != 0 && Double.parseDouble(cashAmount) != 0)
			{
				txBuffer.append("<s>" + cashAmount + "</s><t>Y</t>");	// Cash amount
			}
			else
			{
				txBuffer.append("<s></s><t>N</t>");	// Cash amount
			}
		}

		txBuffer.append("<u>" + topUpId + "</u>");
		txBuffer.append("<v>" + bslSchemeType + "</v>");
		txBuffer.append("<w>" + bslSchemeName + "</w>");
		txBuffer.append("<x>" + bslFolioNo + "</x>");
		txBuffer.append("<y>" + bslAppNo + "</y>");
		txBuffer.append("<aa>false</aa>");

		// The EMI tenure and bank code pair is added only when the tenure is non-blank; emiTenure
		// must be non-null.
		if(emiTenure.trim().length() != 0)
		{
			txBuffer.append("<z>" + emiTenure + "</z>");
			txBuffer.append("<ac>" + bankCode + "</ac>");
		}

		// The card type element is sent only when the convenience fee is enabled, even though it
		// is computed on every call.
		if(isConvenienceFeeEnabled == true)
		{
			txBuffer.append(cardTypeField);										// Card type for the convenience fee
		}

		// Pre-auth requests carry no custom fields. Fields 3 to 5 are escaped, fields 1 and 2 are
		// inserted as given, and a null field 3 to 5 becomes the text null because escapeXml
		// returns null into the concatenation.
		if(isPreAuth == false)
		{
			txBuffer.append("<ad>" + customField1 + "</ad>");
			txBuffer.append("<ae>" + customField2 + "</ae>");
			txBuffer.append("<af>" + escapeXml(customField3) + "</af>");
			txBuffer.append("<ag>" + escapeXml(customField4) + "</ag>");
			txBuffer.append("<ah>" + escapeXml(customField5) + "</ah>");
		}
		
		txBuffer.append("</zz>");

		String action;
		// The action attribute picks the server operation: one code for a sale and another for a
		// pre-authorisation.
		if(isPreAuth == false)
		{
			action = "wm7";
		}
		else
		{
			action = "wm54";
		}

		// The outer envelope puts three encrypted header values (wallet id, a fixed version
		// string, merchant key) in <a> and the encrypted payload in <b><c>. Any CryptoHelper
		// exception propagates to the caller, and nothing is sent in that case.
		StringBuffer bufMID = new StringBuffer();
		bufMID.append("<d act=\"" + action + "\">");
		bufMID.append("<a>");
		bufMID.append("<b>" + CryptoHelper.crypt(walletId, 1, 1) + "</b>");
		bufMID.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
		bufMID.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");	// Merchant Key
		bufMID.append("</a>");
		bufMID.append("<b><c>" + CryptoHelper.crypt(txBuffer.toString(), 2, 1) + "</c></b>");
		bufMID.append("</d>");
		sendText(bufMID.toString());
	}


	
	/**
	 * Extracts digits from the passed string.
	 * Logic removes all non-digit characters from the string.
	 */
	private static String extractDigits(String s)
	{
		// Builds the result by repeated concatenation; for example "X9-8" gives "98", and an empty
		// or digit-free input gives "".
		String digits = "";

		for(int i = 0; i < s.length(); i++)
		{
			if((s.charAt(i) >= '0') && (s.charAt(i) <= '9'))
			{
				digits = digits + s.charAt(i);
			}
		}

		return digits;
	}

	/**
	 * Encodes XML special characters so the value is sent as element text.
	 */
	private static String escapeXml(String s)
	{
		// Null passes through unchanged, so callers that concatenate the result emit the text
		// null.
		if(s == null)
		{
			return null;
		}

		// Each special character becomes its entity; for example a<b & 'c' becomes a&lt;b &amp;
		// &apos;c&apos;. Every other character is copied as is.
		StringBuffer out = new StringBuffer(s.length());

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch(c)
			{
				case '&':  out.append("&amp;");  break;
				case '<':  out.append("&lt;");   break;
				case '>':  out.append("&gt;");   break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default:   out.append(c);
			}
		}

		return out.toString();
	}

	/**
	*
	* Use this method to send Sale Request to MSwipe Server. The response is parsed in the full format.
	*
	*/
	public final void sendEmvSale
	(boolean isPreAuth, boolean isSaleWithCash,
			String walletId, String sessionToken, String receiptNumber,
			String cardholderName, String expiryDate, String totalAmount,
			String baseAmount, String phoneNumber, String emailId,
			String notes, String maskedPan, String encryptedTrack,
			String appIdentifier, String certificate, String applicationName,
			String cashAmount, String topUpId, String bslSchemeType,
			String bslSchemeName, String bslFolioNo, String bslAppNo,
			String tvr, String tsi, String emiTenure,
			String bankCode, String tipAmount, Boolean isConvenienceFeeEnabled,
			String customField1, String customField2, String customField3,
			String customField4, String customField5)
	throws Exception
	{
		// Storing Merchant Name and ID for web service communication
	 	SessionConfig.merchantKey = sessionToken;
		// Stored before anything can throw, so the session fields change even if building the
		// request fails later.
		SessionConfig.merchantUser = walletId;

		String prefix2Digits = "";
		String cardEx6 = "";
		String cardEx4 = "";
		
		// The same last-four and first-four extraction as sendCardSale; maskedPan must be
		// non-null.
		int maskedPanLength = maskedPan.length();

		if(maskedPanLength > 16)
		{
			cardEx4 = maskedPan.substring(12, maskedPanLength);
		}
		else if(maskedPanLength >= 4)
		{
			cardEx4 = maskedPan.substring(maskedPanLength - 4, maskedPanLength);
		}
		else
		{
			cardEx4 = maskedPan;
		}
		
		cardEx4 = extractDigits(cardEx4);
		
		if(maskedPanLength >= 4)
		{
			cardEx6 = maskedPan.substring(0, 4);
		}
		else
		{
			cardEx6 = maskedPan;
		}
		
		// Response is parsed in the full format
		useNewFormat = true;
		
		// The first two PAN characters decide the card type: a prefix of 34 or 37 sets T and, with
		// the convenience fee on, replaces the total with the base amount and zeroes the tip. A
		// PAN shorter than two characters is compared whole, so it never matches.
		if(maskedPanLength >= 2)
		{
			prefix2Digits = maskedPan.substring(0, 2);
		}
		else
		{
			prefix2Digits = maskedPan;
		}

		// Card Type field
		String cardTypeField = "<ao>C</ao>";

		String amt = "0.00";

		if(tipAmount.length() == 0)
		{
			amt = "0.00" ;
		}
		else
		{
			amt = tipAmount;
		}

		 if(prefix2Digits.equals("34") || prefix2Digits.equals("37"))
		 {
				  if(isConvenienceFeeEnabled == true)
				  {
					totalAmount = baseAmount;
					amt = "0.00";
				}
				
				cardTypeField = "<ao>T</ao>";
			}


		// This payload adds the application identifier, certificate, application name, TVR and
		// TSI. Unlike sendCardSale, the cardholder name has no CDATA wrapper and no KSN or CVV
		// fields appear.
		StringBuffer txBuffer = new StringBuffer("<zz>");
		txBuffer.append("<a>" + SessionConfig.merchantSecret + "</a>");
		txBuffer.append("<b>" + receiptNumber + "</b>");
		txBuffer.append("<c>" + cardholderName + "</c>");
		txBuffer.append("<d>" + cardEx4 + "</d>");
		txBuffer.append("<e>" + expiryDate + "</e>");
		txBuffer.append("<f>" + totalAmount + "</f>");
		txBuffer.append("<g>" + phoneNumber + "</g>");
		txBuffer.append("<h>" + emailId + "</h>");
		txBuffer.append("<i>" + notes + "</i>");
		txBuffer.append("<j>" + cardEx6 + "</j>");
		txBuffer.append("<k>" + baseAmount + "</k>");
		txBuffer.append("<l>" + amt + "</l>");
		txBuffer.append("<m>" + appIdentifier + "</m>");
		txBuffer.append("<n>" + certificate + "</n>");
		txBuffer.append("<o>" + applicationName + "</o>");
		txBuffer.append("<p>" + tvr + "</p>");
		txBuffer.append("<q>" + tsi + "</q>");
		txBuffer.append("<r></r>");
		txBuffer.append("<s></s>");
		txBuffer.append("<t>N</t>");

		if(isSaleWithCash == true)
		{
			// Same cash rule as sendCardSale, but under the u/v tags; a non-numeric cashAmount
			// throws NumberFormatException.
			if(cashAmount.length() != 0 && Double.parseDouble(cashAmount) != 0)
			{
				txBuffer.append("<u>" + cashAmount + "</u><v>Y</v>"); // Cash amount
			}
			else
			{
				txBuffer.append("<u></u><v>N</v>"); // Cash amount
			}
		}


		txBuffer.append("<w>" + topUpId + "</w>");
		txBuffer.append("<x>" + bslSchemeType + "</x>");
		txBuffer.append("<y>" + bslSchemeName + "</y>");
		txBuffer.append("<z>" + bslFolioNo + "</z>");
		txBuffer.append("<aa>" + bslAppNo + "</aa>");

		if(emiTenure.trim().length() != 0)
		{
			txBuffer.append("<ab>" + emiTenure + "</ab>");
			txBuffer.append("<ad>" + bankCode + "</ad>");
		}
		
		if(isConvenienceFeeEnabled == true)
		{
			txBuffer.append(cardTypeField);												// Card type for the convenience fee
		}

		// Custom fields are again skipped for pre-auth; here they use tags ae to ai.
		if(isPreAuth == false)
		{
			txBuffer.append("<ae>" + customField1 + "</ae>");
			txBuffer.append("<af>" + customField2 + "</af>");
			txBuffer.append("<ag>" + escapeXml(customField3) + "</ag>");
			txBuffer.append("<ah>" + escapeXml(customField4) + "</ah>");
			txBuffer.append("<ai>" + escapeXml(customField5) + "</ai>");
		}

		txBuffer.append("</zz>");

		String action;
		if(isPreAuth == false)
		{
			action = "wm8";
		}
		else
		{
			action = "wm55";
		}

		StringBuffer bufMID = new StringBuffer();
		bufMID.append("<d act=\"" + action + "\">");
		bufMID.append("<a>");
		bufMID.append("<b>" + CryptoHelper.crypt(walletId, 1, 1) + "</b>");
		bufMID.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
		bufMID.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");	// Merchant Key
		bufMID.append("</a>");
		// The encrypted track is placed beside the encrypted payload inside <b> as the caller
		// supplied it, without passing through CryptoHelper.
		bufMID.append("<b><c>" + CryptoHelper.crypt(txBuffer.toString(), 2, 1) + "</c>");
		bufMID.append("<d>" + encryptedTrack + "</d></b>");
		bufMID.append("</d>");
		sendText(bufMID.toString());
	}

	
	@Override
	public final void onSocketResult(String response, String error, String networkErrCode)
	{
		// error must be non-null, with an empty string meaning no transport error; a non-empty
		// error skips decryption and parsing and goes straight to the failure result.
		super.onSocketResult(response, error, networkErrCode);
		
		String str = "";
		String errorMsg = error;

		this.networkErrCode = networkErrCode;
		Message msg = new Message();
		Bundle msgData = new Bundle();

		if(errorMsg.length() == 0)
		{
			try
			{
				// decryptMessage either returns the server's failure text or stores the decrypted
				// XML under "TxMessage"; only the second case continues.
				errorMsg = decryptMessage(response);

				if(errorMsg.length() == 0)
				{
					// Decrypted response
					String decryptedResponse = responseFields.get("TxMessage");

					if(decryptedResponse != null)
					{
						// The map is cleared before parsing so fields from an earlier reply on
						// this instance cannot mix with this one.
						responseFields.clear();		// Clear all entries in the HashMap
						if(useNewFormat == true)
						{
							errorMsg = parseFullResponse(decryptedResponse);
						}
						else
						{
							errorMsg = parseShortResponse(decryptedResponse);
						}

						if(errorMsg.length() == 0)
						{
							if(useNewFormat == true)
							{
								// The "zz" marker is present only if the parser met the root
								// element, so its absence means the reply is not the expected
								// document.
								String zzStr = responseFields.get("zz");

								if(zzStr != null)
								{
									String errMsg = responseFields.get("ErrMsg");

									// An ErrMsg element means failure: its text is reported, or a
									// generic message if it is empty.
									if(errMsg != null)
									{
										if(errMsg.length() != 0)
										{
											errorMsg = errMsg;
										}
										else
										{
											errorMsg = "Invalid response from the MSwipe server, please try  again.";
										}
									}
									else
									{
										// a - Transaction Status
										String statusStr = responseFields.get("a");

										if(statusStr != null)
										{
											statusStr = statusStr.trim();

											// Status "false" in any letter case means failure,
											// with the text from tag c; any other status value is
											// treated as success at this level.
											if(statusStr.equalsIgnoreCase("false") == true)
											{
												errMsg = responseFields.get("c");

												if(errMsg != null)
												{
													errorMsg = errMsg;
												}
												else
												{
													errorMsg = "Invalid response from the MSwipe server, please try  again.";
												}
											}
											else
											{
												responseCode = responseFields.get("b");
												responseCode = (responseCode == null ? "" : responseCode);

												if(responseCode.length() == 0)
												{
													errorMsg = "Error in processing Card Sale.";
												}
												else
												{
													// Only response codes "00" or "zz" are accepted. Any
													// other code, such as "05", is reported as an error,
													// and the instance fields keep whatever they held
													// before.
													if((responseCode.equalsIgnoreCase("zz") == true) || (responseCode.equalsIgnoreCase("00") == true))
													{
														standId = responseFields.get("d");
														standId = (standId == null ? "" : standId);

														rrno = responseFields.get("e");
														rrno = (rrno == null ? "" : rrno);

														authCode = responseFields.get("f");
														authCode = (authCode == null ? "" : authCode);

														date = responseFields.get("g");
														date = (date == null ? "" : date);

														f055Tag = responseFields.get("h");
														f055Tag = (f055Tag == null ? "" : f055Tag);

														emvCardExpiry = responseFields.get("i");
														emvCardExpiry = (emvCardExpiry == null ? "" : emvCardExpiry);

														switchCardType = responseFields.get("j");
														switchCardType = (switchCardType == null ? "" : switchCardType);

														issuerAuthCode = responseFields.get("k");
														issuerAuthCode = (issuerAuthCode == null ? "" : issuerAuthCode);

														voucherNo = responseFields.get("u");
														voucherNo = (voucherNo == null ? "" : voucherNo);
													}
													else
													{
														errorMsg = "Error in processing Card Sale.";
													}
												}
											}
										}
										else
										{
											errorMsg = "Invalid response from the MSwipe server, please try  again.";
										}
									}
								}
								else
								{
									errorMsg = "Invalid response from the MSwipe server, please try  again.";
								}
							}
							else
							{
								// The short format follows the same status checks but has no
								// response-code check and reads only stand id, RRNO, auth code,
								// date and the voucher number from tag p.
								String zzStr = responseFields.get("zz");

								if(zzStr != null)
								{
									String errMsg = responseFields.get("ErrMsg");

									if(errMsg != null)
									{
										if(errMsg.length() != 0)
										{
											errorMsg = errMsg;
										}
										else
										{
											errorMsg = "Invalid response from the MSwipe server, please try  again.";
										}
									}
									else
									{
										// a - Transaction Status
										String statusStr = responseFields.get("a");

										if(statusStr != null)
										{
											statusStr = statusStr.trim();

											if(statusStr.equalsIgnoreCase("false") == true)
											{
												errMsg = responseFields.get("c");

												if(errMsg != null)
												{
													errorMsg = errMsg;
												}
												else
												{
													errorMsg = "Invalid response from the MSwipe server, please try  again.";
												}
											}
											else
											{
												standId = responseFields.get("d");
												standId = (standId == null ? "" : standId);

												rrno = responseFields.get("e");
												rrno = (rrno == null ? "" : rrno);

												authCode = responseFields.get("f");
												authCode = (authCode == null ? "" : authCode);

												date = responseFields.get("g");
												date = (date == null ? "" : date);

												voucherNo = responseFields.get("p");
												voucherNo = (voucherNo == null ? "" : voucherNo);
											}
										}
										else
										{
											errorMsg = "Invalid response from the MSwipe server, please try  again.";
										}
									}
								}
								else
								{
									errorMsg = "Invalid response from the MSwipe server, please try  again.";
								}
							}
						}
					}
					else
					{
						errorMsg = "Invalid response from the MSwipe server, please try  again.";
					}						
				}
			}
			catch(Exception ex)
			{
				// Parser and decryption exceptions become one generic message; any fields already
				// copied before the exception stay set.
				ex.printStackTrace();
				errorMsg = "Error in processing Card Sale.";
			}
		}

		// Set MID, TID and BatchNo
		if(useNewFormat == true)
		{
			merchantId = responseFields.get("r");
			merchantId = (merchantId == null ? "" : merchantId);

			terminalId = responseFields.get("s");
			terminalId = (terminalId == null ? "" : terminalId);

			batchNo = responseFields.get("t");
			batchNo = (batchNo == null ? "" : batchNo);
		}
		else
		{
			merchantId = responseFields.get("m");
			merchantId = (merchantId == null ? "" : merchantId);

			terminalId = responseFields.get("n");
			terminalId = (terminalId == null ? "" : terminalId);

			batchNo = responseFields.get("o");
			batchNo = (batchNo == null ? "" : batchNo);
		}

		if(errorMsg.length() > 0)
		{
			// A stand id means the server holds the transaction, so it is confirmed before reporting the error
			if(standId.length() > 0)
			{
				this.errorMessage = errorMsg;

				// On success this method returns with no message to handler; confirmationHandler
				// sends the single result once the confirmation request finishes.
				errorMsg = sendReceiptConfirmation();

				if(errorMsg.length() == 0)
				{
					// The result is reported by confirmationHandler
					return;
				}
				else // If Error while sending ReceiptConfirmationRequest
				{
					// If the confirmation could not be sent, the original failure text is
					// reported, not the confirmation error.
					str = "<ResultElement>";
					str = str + "<status>False</status>";
					str = str + "<ErrMsg>" + escapeXml(this.errorMessage) + "</ErrMsg> ";
					str = str + "<NetworkErrCode>" + this.networkErrCode + "</NetworkErrCode> ";
				}
			}
			else
			{
				str = "<ResultElement>";
				str = str + "<status>False</status>";
				str = str + "<ErrMsg>" + escapeXml(errorMsg) + "</ErrMsg> ";
				str = str + "<NetworkErrCode>" + this.networkErrCode + "</NetworkErrCode> ";
			}
		}
		else
		{
			// The success result differs by format: the full format adds F055 tag, EMV card
			// expiry, switch card type and issuer auth code.
			if(useNewFormat == true)
			{
				str = "<ResultElement>";
				str = str + "<status>True</status>";
				str = str + "<StandId>" + standId + "</StandId>";
				str = str + "<RRNO>" + rrno + "</RRNO>";
				str = str + "<AuthCode>" + authCode + "</AuthCode>";
				str = str + "<Date>" + date + "</Date>";
				str = str + "<F055tag>" + f055Tag + "</F055tag>";
				str = str + "<EmvCardExpdate>" + emvCardExpiry + "</EmvCardExpdate>";
				str = str + "<SwitchCardType>" + switchCardType + "</SwitchCardType>";
				str = str + "<IssuerAuthCode>" + issuerAuthCode + "</IssuerAuthCode>";
				str = str + "<MID>" + merchantId + "</MID>";
				str = str + "<TID>" + terminalId + "</TID>";
				str = str + "<BatchNo>" + batchNo + "</BatchNo>";
				str = str + "<VoucherNo>" + voucherNo + "</VoucherNo>";
				// receiptData is set only by extractReceipt, so without a receipt element in this
				// reply it keeps the constructor's "" or a previous reply's value.
				str = str + "<ReceiptData>" + receiptData+ "</ReceiptData>";
			}
			else
			{
				str = "<ResultElement>";
				str = str + "<status>True</status>";
				str = str + "<StandId>" + standId + "</StandId>";
				str = str + "<RRNO>" + rrno + "</RRNO>";
				str = str + "<AuthCode>" + authCode + "</AuthCode>";
				str = str + "<Date>" + date + "</Date>";
				str = str + "<MID>" + merchantId + "</MID>";
				str = str + "<TID>" + terminalId + "</TID>";
				str = str + "<BatchNo>" + batchNo + "</BatchNo>";
				str = str + "<VoucherNo>" + voucherNo + "</VoucherNo>";
				str = str + "<ReceiptData>" + receiptData + "</ReceiptData>";
			}
		}

		str = str + "</ResultElement>";

		// Every path except the confirmation path above ends here with exactly one message.
		msg.what = 0;
		msgData.putString("response", str);
		msg.setData(msgData);
		handler.sendMessage(msg);
	}

    
	/**
	 * Decrypts the server response into responseFields under "TxMessage".
	 * Returns the error message, or an empty string on success.
	 */
	private String decryptMessage(String ip) throws Exception
	{
		// Returns "" on success. A reply whose first five characters read "false" in any case is a
		// plain-text failure: "false:Card declined" yields "Card declined", because the text
		// starts after the sixth character.
		String errMsg = "";
		
		try
		{
			String message = ip;
			
			StringBuffer msgStart = new StringBuffer();
			// Collects the first five characters only when the message has at least five; a
			// shorter message leaves the buffer empty and is treated as encrypted data.
			for(int i = 0; i < 5; i++)
			{
				if(message.length() >= 5)
				{
					msgStart.append(message.charAt(i));
				}
				else
				{
					break;
				}
			}

			if(msgStart.toString().equalsIgnoreCase("false") == true)
			{
				errMsg = message.substring(6);
			}
			else
			{
				try
				{
					// A null decryption result is stored as "", which later makes the parser see
					// no root element and report an invalid response.
					String txMsg = CryptoHelper.crypt(message, 2, 0);
					responseFields.put("TxMessage", (txMsg == null ? "" : txMsg));
				}
				catch(Exception ex)
				{
					// Decryption failures are returned as an error message instead of thrown; only
					// failures outside this inner block are logged and rethrown.
					errMsg = "Data decryption error.";
				}
			}

			return errMsg;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}


	/**
	 * Parses the full format response into responseFields.
	 */
	private String parseFullResponse(String ip) throws Exception
	{
		String errMsg = "";
		XmlPullParser xmlParser = Xml.newPullParser();
		
		// Tags in this list are stored while skipTags is false. Reading tag o sets skipTags, after
		// which only p to u are stored. The reply must therefore list o before p to u, or those
		// later tags are dropped.
		String tags[] = { "ErrMsg",			//  0
						  "a", "b", "c",
						  "d", "e", "f",
						  "g", "h", "i",
						  "j", "k", "l",
						  "m", "n", "o"
						};

		try
		{
			xmlParser.setInput(new StringReader(ip));

			// Returns the type of the current event (START_TAG, END_TAG, TEXT, etc.)
			int eventType = xmlParser.next();
			String tag = "";
			boolean responseElement = false;
			boolean skipTags = false;
			String text = "";

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch(eventType)
				{
					case XmlPullParser.START_TAG:
					{
						tag = xmlParser.getName();

						// Matching the root name ignores case, but the list lookup below uses
						// equals, so child tags must match the list's case exactly.
						if("zz".equalsIgnoreCase(tag.trim()) == true)
						{
							responseFields.put("zz", "");
							responseElement = true;
						}
						else if(responseElement == true)
						{
							tag = xmlParser.getName().toString();

							if(skipTags == false)
							{
								// Store only those tags present in the tags array
								for(int i = 0; i < tags.length; i++)
								{
									if(tags[i].equals(tag) == true)
									{
										if((tag.equalsIgnoreCase("o") == true)
											|| (tag.equalsIgnoreCase("p") == true))
										{
											skipTags = true;
										}

										// Reading the value advances the parser inside the case.
										// The trailing next() at the loop end then skips one
										// further event, normally the END_TAG of this element.
										eventType = xmlParser.next();

										if(eventType == XmlPullParser.TEXT)
										{
											text = xmlParser.getText();
											responseFields.put(tag, (text == null ? "" : text));
										}
										else if(eventType == XmlPullParser.END_TAG)
										{
											// If value is not included for a tag in response XML
											responseFields.put(tag, "");
										}
									}
								}
							}
							else if(tag.equalsIgnoreCase("p") == true)
							{
								// Parse Receipt
								try
								{
									// The raw receipt is sliced from the decrypted text, closing
									// tag included: with "<p>" at 10 and "</p>" at 40 the slice is
									// 10 to 44. A missing tag gives index -1, the slice throws,
									// and the catch leaves receiptData unchanged.
									int idxStart = ip.indexOf("<p>");
									int idxEnd = ip.indexOf("</p>");
									
									String receiptData = (String) ip.subSequence(idxStart, idxEnd + 4);
									
									responseFields.put("receiptdata", receiptData);
									extractReceipt(receiptData);
								}
								catch(Exception ex)
								{
									// Receipt errors are ignored
								}

								// After the receipt copy, the parser only takes the first event
								// inside <p>; text there is stored under "p", while a child
								// element stores nothing.
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("q") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("r") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("s") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("t") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("u") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}	
						
						} // End of else if(responseElement == true)
						
						break;
					}
					
				} // End of switch statement

				// Move to next element inside the ip
				eventType = xmlParser.next();
			}

		}
		catch(IOException ie)
		{
			ie.printStackTrace();
			throw ie;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return errMsg;
	}


	/**
	 * Parses the short format response into responseFields.
	 */
	private String parseShortResponse(String ip) throws Exception
	{
		String errMsg = "";
		XmlPullParser xmlParser = Xml.newPullParser();
		
		// The short format uses the same scheme with tags shifted: reading k sets skipTags, after
		// which only l to p are stored, so k must come before them.
		String tags[] = { "ErrMsg",			//  0
						  "a", "b", "c",
						  "d", "e", "f",
						  "g", "h", "i",
						  "j", "k"
						};

		try
		{
			xmlParser.setInput(new StringReader(ip));

			// Returns the type of the current event (START_TAG, END_TAG, TEXT, etc.)
			int eventType = xmlParser.next();
			String tag = "";
			boolean responseElement = false;
			boolean skipTags = false;
			String text = "";

			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch(eventType)
				{
					case XmlPullParser.START_TAG:
					{
						tag = xmlParser.getName();
						
						if("zz".equalsIgnoreCase(tag.trim()) == true)
						{
							responseFields.put("zz", "");
							responseElement = true;
						}
						else if(responseElement == true)
						{
							tag = xmlParser.getName().toString();

							if(skipTags == false)
							{
								// Store only those tags present in the tags array
								for(int i = 0; i < tags.length; i++)
								{
									if(tags[i].equals(tag) == true)
									{
										if((tag.equalsIgnoreCase("k") == true)
											|| (tag.equalsIgnoreCase("l") == true))
										{
											skipTags = true;
										}

										// The parser advances here and again at the loop end, the
										// same double step as in parseFullResponse.
										eventType = xmlParser.next();

										if(eventType == XmlPullParser.TEXT)
										{
											text = xmlParser.getText();
											responseFields.put(tag, (text == null ? "" : text));
										}
										else if(eventType == XmlPullParser.END_TAG)
										{
											// If value is not included for a tag in response XML
											responseFields.put(tag, "");
										}
									}
								}
							}
							else if(tag.equalsIgnoreCase("l") == true)
							{
								// Parse Receipt
								try
								{
									// Same raw receipt slice as the full format, using the l
									// element; any failure is ignored and receiptData stays as it
									// was.
									int idxStart = ip.indexOf("<l>");
									int idxEnd = ip.indexOf("</l>");
									
									String receiptData = (String) ip.subSequence(idxStart, idxEnd + 4);
									
									responseFields.put("receiptdata", receiptData);
									extractReceipt(receiptData);
								}
								catch(Exception ex)
								{
									// Receipt errors are ignored
								}

								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("m") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("n") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("o") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
							else if(tag.equalsIgnoreCase("p") == true)
							{
								eventType = xmlParser.next();

								if(eventType == XmlPullParser.TEXT)
								{
									text = xmlParser.getText();
									responseFields.put(tag, (text == null ? "" : text));
								}
								else if(eventType == XmlPullParser.END_TAG)
								{
									// If value is not included for a tag in response XML
									responseFields.put(tag, "");
								}
							}
						}
						
						break;
					}
					
				} // End of switch statement

				// Move to next element inside the ip
				eventType = xmlParser.next();
			}

		}
		catch(IOException ie)
		{
			ie.printStackTrace();
			throw ie;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		
		return errMsg;
	}


	/**
	 * Rebuilds the receipt element as an mt2 block and stores it in receiptData.
	 */
	private String extractReceipt(String ip) throws Exception
	{
		String errMsg = "";
		// Always returns ""; its real output is the receiptData field. Parse errors are logged and
		// rethrown to the caller, which ignores them.
		XmlPullParser xmlParser = Xml.newPullParser();
		int eventType = 0; 
		String tag = "";

		try
		{
			StringBuffer tx = new StringBuffer();
			xmlParser.setInput(new StringReader(ip));

			boolean eof = false;
			boolean responseElement = false;

			// Returns the type of the current event (START_TAG, END_TAG, TEXT, etc.)
			eventType = xmlParser.getEventType();

			while((eof == false) && (eventType != XmlPullParser.END_DOCUMENT))
			{
				switch(eventType)
				{
					case XmlPullParser.START_TAG:
					{
						tag = xmlParser.getName().toString();

						// The container tags l, p and mt2 restart the buffer; any other tag after
						// them is copied as one flat <tag>text</tag> pair.
						if((tag.equalsIgnoreCase("l") == true)
							|| (tag.equalsIgnoreCase("p") == true)
							|| (tag.equalsIgnoreCase("mt2") == true))
						{
							responseElement = true;
							tx = new StringBuffer();
						}
						else if(responseElement == true)
						{
							tx.append("<" + tag + ">");
							// nextText reads up to the child's own end tag and escapes the text,
							// so <x>A&amp;B</x> is rebuilt as <x>A&amp;B</x> again. A child that
							// itself contains an element makes nextText throw
							// XmlPullParserException.
							tx.append(escapeXml(xmlParser.nextText()));
							tx.append("</" + tag + ">");
						}
						
						break;
					}
					
					case XmlPullParser.END_TAG:
					{
						tag = xmlParser.getName();

						// The first closing l or p ends the scan and wraps the buffer:
						// <p><x>1</x><y>2</y></p> becomes <mt2><x>1</x><y>2</y></mt2>. A closing
						// mt2 does not stop the loop.
						if(tag.equalsIgnoreCase("l") == true || tag.equalsIgnoreCase("p") == true)
						{
							receiptData = "<mt2>" + tx.toString() + "</mt2>";

							responseElement = true;
							eof = true;
						}
						
						break;
					}
					
				} // End of switch statement

				// Move to next element inside the ip
				eventType = xmlParser.next();
			}	

			}
			catch (IOException ie)
			{
			ie.printStackTrace();
			throw ie;
			}
			catch(Exception e)
				{
			e.printStackTrace();
				throw e;
			}
			
		return errMsg;
	}


	/**
	 * Sends the receipt confirmation for the current stand id.
	 * Returns an empty string on success, else the error message.
	 */
	private String sendReceiptConfirmation()
	{
		try
		{
			// The confirmation goes through HttpErrorManager rather than this socket, and its
			// outcome is delivered to confirmationHandler.
			HttpErrorManager httpErrorManager = new HttpErrorManager(this.context, confirmationHandler);

			// The payload carries only the merchant secret, the stand id from the failed reply and
			// a True flag; the remaining positional tags are sent empty.
			String tx = "<zz><a>" + SessionConfig.merchantSecret + "</a><b></b>";
			tx = tx + "<c></c><d>" + standId + "</d>";							// Stand Id
			tx = tx + "<e></e><f>True</f>";
			tx = tx + "<g></g><h></h>";
			tx = tx + "</zz>";

			StringBuffer bufMID = new StringBuffer();
			bufMID.append("<d act=\"wm48\">");
				bufMID.append("<a>");
					// The header reuses the wallet id and merchant key stored by the last send
					// method, so this must only run after one of them.
					bufMID.append("<b>" + CryptoHelper.crypt(SessionConfig.merchantUser, 1, 1) + "</b>");
					bufMID.append("<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1) + "</c>");
					bufMID.append("<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1) + "</d>");	// Merchant Key
				bufMID.append("</a>");
				bufMID.append("<b><c>" + CryptoHelper.crypt(tx, 2, 1) + "</c></b>");
			bufMID.append("</d>");

			httpErrorManager.sendText(bufMID.toString());

			// "" means only that sendText returned without throwing, not that the server accepted
			// the confirmation.
			return "";
		}
		catch(Exception e)
		{
			return "Error in processing Card Sale.";
		}
	}


	/**
	 * A Handler created with no Looper argument binds to the Looper of the thread that constructs
	 * this object, so that thread must have one.
	 */
	private Handler confirmationHandler = new Handler()
	{
		// The incoming message content is ignored. Whatever the confirmation outcome, the caller
		// receives a failure result built from the stored errorMessage and networkErrCode.
		public final void handleMessage(Message msg)
		{
			String str = "";
			Message reply = new Message();
			Bundle replyData = new Bundle();

			reply.what = 0;
			str = "<ResultElement>";
			str = str + "<status>False</status>";
			str = str + "<ErrMsg>" + escapeXml(errorMessage) + "</ErrMsg> ";
			str = str + "<NetworkErrCode>" + networkErrCode + "</NetworkErrCode> ";
			str = str + "</ResultElement>";

			replyData.putString("response", str);
			reply.setData(replyData);
			handler.sendMessage(reply);
		}
	};

}
