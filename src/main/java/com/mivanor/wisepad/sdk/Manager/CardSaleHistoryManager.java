/*
 * Builds an encrypted "wm77" request from a card BIN and amount, sends it through the inherited
 * sendText, and turns the reply into a ResultElement XML string posted to the caller's Handler.
 * The reply passes through three stages that share parsedFields. decryptResponse stores the body
 * under "TxMessage". parseEmiResponse fills resultXml, entryCount and emiPlans from the "zz"
 * records. onSocketResult checks those results. sendSaleHistoryRequest must run before a reply is
 * parsed, since it creates the emiPlans list.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.security.crypto.CryptoHelper;
import com.mivanor.wisepad.sdk.Data.DataConstants;
import com.mivanor.wisepad.sdk.Data.SessionConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the EMI plans for a card BIN and amount as action "wm77" and returns them as
 * ResultElement XML.
 */
final public class CardSaleHistoryManager extends WebSocketRequest {

	/**
	 * Scratch map shared by the reply stages: "TxMessage" from decryptResponse, then "zz" and
	 * "ErrMsg" from parseEmiResponse after a clear.
	 */
	private HashMap<String, String> parsedFields = new HashMap<String, String>();
	/**
	 * Complete zz records in the last parsed reply; zero makes onSocketResult report "record not
	 * found".
	 */
	private int entryCount = 0;
	private String resultXml = "";
	
	private ArrayList<DataConstants> emiPlans;
	
	private Context context = null;
	private Handler handler = null;
	
	public CardSaleHistoryManager(Context context, Handler handler) {
		super(context);
		
		this.context = context;
		this.handler = handler;
	}

	public final void sendSaleHistoryRequest(final String merchant, final String merchantKey, final String cardBin, final String transactionAmount) throws Exception {
		
		// These static session values are overwritten on every request, so later readers of
		// SessionConfig see the latest merchant.
		SessionConfig.merchantKey = merchantKey;
		SessionConfig.merchantUser = merchant;
		
		// parseEmiResponse appends one entry per zz record to this list.
		emiPlans = new ArrayList<DataConstants>();
		// Inner payload of secret, BIN and amount, encrypted as one block below, unlike the header
		// fields, which are encrypted one by one.
		String szRequest = "<zz><a>" + SessionConfig.merchantSecret + "</a><b>" + cardBin + "</b>";
		szRequest = szRequest + "<c>" + transactionAmount + "</c>";
		szRequest = szRequest + "</zz>";
		
		StringBuffer request = new StringBuffer();
		request.append("<d act=\"" );
		request.append("wm77\"");
		request.append( ">" );
		
		request.append( "<a>" ); 
			request.append( "<b>" + CryptoHelper.crypt(merchant, 1, 1) + "</b>" );  
			request.append( "<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1)  + "</c>" );  
			request.append( "<d>" + CryptoHelper.crypt(merchantKey, 1, 1)  + "</d>" );  
		request.append( "</a>" );
		
		request.append( "<b>" ); 		
			request.append( "<c>" + CryptoHelper.crypt(szRequest, 2, 1)  + "</c>" );    
		request.append( "</b>" );
		request.append("</d>");
		
		sendText(request.toString());
	}
	
	@Override
	public final void onSocketResult(String szResponse, String szErrString, String szNetworkErrorCode) {
		
		super.onSocketResult(szResponse, szErrString, szNetworkErrorCode);

		String szErrMsg = szErrString;
		Message msg = new Message();
		Bundle b = new Bundle();
		
		boolean bNoResult = false;
		
		// A non-empty network error skips all parsing and goes straight to the failure XML with
		// that text.
		if (szErrString.length() == 0) {
			
			try {
				
				parsedFields.clear();
				szErrMsg = decryptResponse(szResponse);
				if (szErrMsg.length() == 0) {
					
					szResponse = parsedFields.get("TxMessage");
					if (szResponse == null) {
						szErrMsg = "Invalid response from the MSwipe server, please try  again.";
					}
					else {
						
						parsedFields.clear();
						szErrMsg = parseEmiResponse(szResponse);
						
						if (szErrMsg.length() == 0) {
							
							szResponse = parsedFields.get("zz");
							if (szResponse == null) {
								
								szErrMsg = "Invalid response from the MSwipe server, please try  again.";
							}
							else {
								
								// An ErrMsg inside the reply is an error. An empty one counts as
								// an invalid reply, and "record not found" in any letter case is
								// flagged so it can be normalised below.
								szErrMsg = parsedFields.get("ErrMsg");
								if (szErrMsg != null) {
									
									if (szErrMsg.length() == 0)
										szErrMsg = "Invalid response from the MSwipe server, please try  again.";
									else {
										
										if (szErrMsg.equalsIgnoreCase("record not found"))
											bNoResult = true;
									}
								}
								else {
									
									// With no ErrMsg, zero records means nothing was found;
									// otherwise two plans give
									// <de><data>…</data><data>…</data></de>.
									if (entryCount == 0)
										szErrMsg = "record not found";
									else {
										resultXml = "<de>" + resultXml + "</de>";
										szErrMsg = "";
									}
								}
							}
						}
					}
				}
				
				if (szErrMsg.length() > 0) {
					
					// Rewrites text such as "Record Not Found" to the lower-case form that an
					// empty result also produces.
					if (bNoResult)
						szErrMsg = "record not found";
				}
			}
			catch (Exception ex) {
				
				// Any exception from decryption or XML parsing ends here as this generic message.
				szErrMsg = "Error in processing card sale history, please try again.";
				ex.printStackTrace();
			}
		}
		
		if(szErrMsg.length() > 0)
        {
            szResponse = "<ResultElement><status>False</status>";
            szResponse +="<ErrMsg>"+TextUtils.htmlEncode(szErrMsg) + "</ErrMsg> ";            
            szResponse +="<NetworkErrCode>"+szNetworkErrorCode + "</NetworkErrCode> ";                        
            szResponse +="</ResultElement>";
        }
        else
        {
            szResponse  ="<ResultElement>";        
            szResponse +=resultXml;
            szResponse +="</ResultElement>";       
        }
		
		// Success and failure use the same what and key; only the failure XML has a status
		// element.
		msg.what = 0;
		b.putString("response", szResponse);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	// A reply starting with "false" carries an error message; anything else is decrypted
	private String decryptResponse(final String szTxMessage) throws Exception	{
		
		String szErrMsg = "";
		String szDecrypted = "";

		try {
			
			szDecrypted = szTxMessage;
			
			StringBuffer eStatus = new StringBuffer();
			// Collects the first five characters only when the reply has at least five; shorter
			// replies go to decryption.
			for (int idx = 0; idx < 5 && szDecrypted.length() >= 5; idx++) {
				eStatus.append(szDecrypted.charAt(idx));
			}

			if(eStatus.toString().equalsIgnoreCase("false")) {
				// Skips the character after "false", so "false:Bad key" yields "Bad key".
				szErrMsg = szDecrypted.substring(6);
			}
			else {
				
				try {

					// A null result becomes an empty string, so "TxMessage" is set whenever
					// decryption does not throw.
					szDecrypted = CryptoHelper.crypt(szTxMessage, 2, 0);
					if (szDecrypted == null)
						szDecrypted = "";
						
					parsedFields.put("TxMessage", szDecrypted);
				}
				catch (Exception ex) {
					
					szErrMsg = "Data decryption error.";
				}
			}
		}
		catch (Exception ex) {
			
			ex.printStackTrace();
			throw ex;
		}

		return szErrMsg;
	}

	/**
	 * Pull-parses the decrypted XML into one <data> element per zz record, renaming EMI_Month to
	 * EMI_TENURE, and returns an empty string; malformed XML surfaces as an exception.
	 */
	private String parseEmiResponse(final String szData) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		boolean bInZZTag = false;
		boolean bInDataTag = false;
		boolean bParseError = false;
		
		String szFieldKey = "";
		String szErrMessage = "";
		DataConstants emiConstants = null;
		
		resultXml = "";
		entryCount = 0;
		
		try {
			
			String dataString = "";
			
			// Tags must come in this order: localTag points at the next expected one, so a tag out
			// of order, repeated or not listed is skipped without advancing it.
			String[] szPullTags =  new String[6];
			szPullTags[0]  = "EMIBankCode";
			szPullTags[1]  = "EMI_Month";
			szPullTags[2]  = "EMI_Rate";
			szPullTags[3]  = "EMI_Amt";
			szPullTags[4]  = "Cash_Back_Rate";
			szPullTags[5]  = "Cash_Back_Amt";
			
			int localTag = 0;
		
			parser.setInput(new StringReader(szData));
			int currentEvent = XmlPullParser.START_TAG;
			
			while(currentEvent != XmlPullParser.END_DOCUMENT) {
				
				currentEvent = parser.next();
				switch(currentEvent){
					
					case XmlPullParser.START_TAG:
						// Each opening zz starts a record; bInDataTag stays true until its closing
						// tag, so fields between records are ignored.
						if ("zz".equalsIgnoreCase(parser.getName().trim())) {
						
							parsedFields.put("zz", "");
							
							bInZZTag = true;
							bInDataTag = true;
							
							emiConstants = new DataConstants();
							break;
						}
						
						// An ErrMsg sets bParseError, which stops field collection and record
						// closing for the rest of the parse, so a record still open then is never
						// added.
						if ("ErrMsg".equalsIgnoreCase(parser.getName().trim())) {
						
							szFieldKey = parser.getName().toString();
							currentEvent = parser.next();
							
							bParseError = true;
							
							if (currentEvent == XmlPullParser.TEXT) {
									
									String data = parser.getText();
									if (data == null) {
										
										parsedFields.put(szFieldKey, "");
									}
									else {	
										
										parsedFields.put(szFieldKey, data);
									}
								}
								else if (currentEvent == XmlPullParser.END_TAG) {  
									
									parsedFields.put(szFieldKey, "");
								}

							break;
						}
						
						if (bInZZTag && bInDataTag && !bParseError) {
							
							szFieldKey = parser.getName().toString();
							if (localTag < szPullTags.length && szPullTags[localTag].equals(szFieldKey)) {
								
								// Reads one event past the start tag; an empty element such as
								// <EMI_Rate/> leaves tagString empty and gives
								// <EMI_Rate></EMI_Rate>.
								currentEvent = parser.next();
								String tagString = "";
								if (currentEvent == XmlPullParser.TEXT) {
									
									tagString = parser.getText();
								}
								
								if (localTag == 0) {
									dataString += "<EMIBankCode>" + tagString + "</EMIBankCode>";
								}
								else if (localTag == 1) {
									dataString += "<EMI_TENURE>" + tagString + "</EMI_TENURE>";
								}
								else if (localTag == 2) {
									dataString += "<EMI_Rate>" + tagString + "</EMI_Rate>";
								}
								else if (localTag == 3) {
									dataString += "<EMI_Amt>" + tagString + "</EMI_Amt>";
								}
								else if (localTag == 4) {
									dataString += "<Cash_Back_Rate>" + tagString + "</Cash_Back_Rate>";
								}
								else if (localTag == 5) {
									dataString += "<Cash_Back_Amt>" + tagString + "</Cash_Back_Amt>";
								}
								
								localTag++;
							}
						}
						break;
						
					case XmlPullParser.END_TAG:
						if (!bParseError && bInDataTag) {
							
							// Closing zz emits the record; bank code X and month 6 give
							// <data><EMIBankCode>X</EMIBankCode><EMI_TENURE>6</EMI_TENURE></data>.
							// Resetting localTag lets the next record match from EMIBankCode.
							if ("zz".equalsIgnoreCase(parser.getName().trim())) {
								
								bInDataTag = false;
								
								resultXml += "<data>" + dataString + "</data>";
								dataString = "";
								
								entryCount++;
								emiPlans.add(emiConstants);
								emiConstants = null;
								localTag = 0;								
							}
						}
						break;
				}
			}
		}
		catch (IOException ex) {
			
			ex.printStackTrace();
			throw ex;
		}
		catch (Exception ex) {
			
			ex.printStackTrace();
			throw ex;
		}
		
		return szErrMessage;
	}
}
