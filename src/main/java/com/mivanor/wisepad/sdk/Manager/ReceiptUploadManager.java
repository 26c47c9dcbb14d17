/*
 * Uploads a sale receipt as action "wm48". uploadReceipt builds an XML request, frames it with an
 * optional image into one byte array and sends it through the inherited sendBytes. The reply comes
 * back through onSocketResult. decryptResponse stores the decrypted body in parsedFields, and
 * parseResponseXml records tags a to e of the zz element there. onSocketResult then reads the b
 * status and e message and posts a ResultElement XML to the caller's Handler.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.security.crypto.CryptoHelper;
import com.mivanor.wisepad.sdk.Data.SessionConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

final public class ReceiptUploadManager extends WebSocketRequest {

	/**
	 * Shared between reply stages: "TxMessage" from decryptResponse, then "zz" and a–e from
	 * parseResponseXml after a clear.
	 */
	private HashMap<String, String> parsedFields = new HashMap<String, String>();
	
	private Context context = null;
	private Handler handler = null;
	
	public ReceiptUploadManager(Context context, Handler handler) {
		super(context);
		
		this.context = context;
		this.handler = handler;
	}

	public final void uploadReceipt(final String merchant, final String merchantKey, final String lastFourDigits, final String sAmount, final String standId, byte[] imageBytes, final String tvr, final String tsi, boolean pinRequired) throws Exception {
		
		SessionConfig.merchantKey = merchantKey;
		SessionConfig.merchantUser = merchant;
		byte[] actName = "wm48".getBytes();
		// Inner payload holds the secret, last four digits, amount and stand id in a–d, fixed
		// e/f/j values, and tvr and tsi in g and h. It is encrypted as one block below.
		String szRequest = "<zz><a>" + SessionConfig.merchantSecret + "</a><b>" + lastFourDigits + "</b>";
		szRequest = szRequest + "<c>" + sAmount + "</c><d>" + standId + "</d>";
		szRequest = szRequest + "<e></e><f>True</f>";
		szRequest = szRequest + "<g>" + tvr + "</g><h>" + tsi + "</h>";
		szRequest = szRequest + "<j>true</j>";
		szRequest = szRequest + "</zz>";
		
		StringBuffer request = new StringBuffer();
		request.append("<d act=\"" );
		request.append("wm48\"");
		request.append( ">" );
		
		request.append( "<a>" ); 
			request.append( "<b>" + CryptoHelper.crypt(SessionConfig.merchantUser, 1, 1) + "</b>" );  
			request.append( "<c>" + CryptoHelper.crypt("VER3.0.0", 1, 1)  + "</c>" );  
			request.append( "<d>" + CryptoHelper.crypt(SessionConfig.merchantKey, 1, 1)  + "</d>" );  
			// The marker in e is sent as plain text, unlike the encrypted header fields.
			request.append( "<e>" + "base64IMG" + "</e>" );
		request.append( "</a>" );
		
		request.append( "<b>" ); 		
			request.append( "<c>" + CryptoHelper.crypt(szRequest, 2, 1)  + "</c>" );    
		request.append( "</b>" );
		request.append("</d>");
		
		// Frame: action name, XML length as four digits, the XML, then the image bytes
		byte[] bXMLData = request.toString().getBytes();
		// The length counts encoded bytes from getBytes, not characters. %04d pads 812 to "0812"
		// but needs five digits from 10000 bytes up, which widens the field.
		byte[] byteFormatBuffer = String.format("%04d", bXMLData.length).getBytes(); 
		// Sized for all four parts back to back; the image is left out when there is none or the
		// sale required a PIN.
		boolean withImage = imageBytes != null && !pinRequired;
		byte[] frame = new byte[actName.length+byteFormatBuffer.length+bXMLData.length+(withImage ? imageBytes.length : 0)];
		System.arraycopy(actName, 0, frame, 0, actName.length);
		System.arraycopy(byteFormatBuffer, 0, frame, actName.length, byteFormatBuffer.length);
		System.arraycopy(bXMLData, 0, frame, actName.length+byteFormatBuffer.length, bXMLData.length);
		if (withImage)
			System.arraycopy(imageBytes, 0, frame, actName.length+byteFormatBuffer.length+bXMLData.length, imageBytes.length);
		
		sendBytes(frame);
	}
	
	@Override
	public final void onSocketResult(String szResponse, String szErrString, String szNetworkErrorCode) {
		
		super.onSocketResult(szResponse, szErrString, szNetworkErrorCode);

		String szErrMsg = szErrString;
		Message msg = new Message();
		Bundle b = new Bundle();
		
		// A network error skips all parsing and is reported as is.
		if (szErrMsg.length() == 0) {
			
			try {
				
				szErrMsg = decryptResponse(szResponse);
				if (szErrMsg.length() == 0) {
					
					szResponse = parsedFields.get("TxMessage");
					if (szResponse == null) {
						szErrMsg = "Invalid response from the MSwipe server, please try  again.";
					}
					else {
						
						parsedFields.clear();
						szErrMsg = parseResponseXml(szResponse);
						
						if (szErrMsg.length() == 0) {
							
							szResponse = parsedFields.get("zz");
							if (szResponse == null) {
								
								szErrMsg = "Invalid response from the MSwipe server, please try  again.";
							}
							else {
								
								// e carries the server's message and b the status; e becomes the
								// error text when b is "n" (trimmed, any case) or missing.
								String szExtraData = parsedFields.get("e");
								if (szExtraData == null)
									szExtraData = "";
							
								szResponse = parsedFields.get("b");
								if (szResponse != null) {
									
									if (szResponse.trim().equalsIgnoreCase("n")) {
										
										if (szExtraData.length() == 0)
											szErrMsg = "Unable to  uploading the signature..";
										else
											szErrMsg = szExtraData;
									}
									else {
										// Any b other than "n" counts as success, whatever e
										// holds.
										szErrMsg = "";
									}
								}
								else {
									
									if (szExtraData.length() > 0)
										szErrMsg = szExtraData;
									else
										szErrMsg = "Invalid response from the MSwipe server, please try  again.";	
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Malformed XML or any exception thrown by decryptResponse ends here as this
				// generic message.
				szErrMsg = "Error in uploading the receipt to MSwipe server.";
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
            // Success carries no data, only status True, while failure adds the encoded message
            // and network code.
            szResponse = "<ResultElement><status>True</status>";        
            szResponse +="</ResultElement>";       
        }
		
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
			// Collects five characters only from replies of at least five; shorter ones go to
			// decryption.
			for (int idx = 0; idx < 5 && szDecrypted.length() >= 5; idx++) {
				eStatus.append(szDecrypted.charAt(idx));
			}

			if(eStatus.toString().equalsIgnoreCase("false")) {
				// Drops the character after "false", so "false:Bad key" yields "Bad key".
				szErrMsg = szDecrypted.substring(6);
			}
			else {
				
				try {

					// A throw here becomes "Data decryption error." rather than reaching the
					// caller.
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
	 * Records the text of tags a to e seen after zz opens into parsedFields and returns an empty
	 * string; malformed XML surfaces as an exception.
	 */
	private String parseResponseXml(final String szData) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		boolean bInZZTag = false;
		String szFieldKey = "";
		String szErrMessage = "";

		try {
			
			String[] szPullTags =  new String[5];
			szPullTags[0]  = "a";
			szPullTags[1]  = "b";
			szPullTags[2]  = "c";
			szPullTags[3]  = "d";
			szPullTags[4]  = "e";
		
			parser.setInput(new StringReader(szData));
			int currentEvent = XmlPullParser.START_TAG;
			
			while(currentEvent != XmlPullParser.END_DOCUMENT) {
				
				currentEvent = parser.next();
				switch(currentEvent){
					
					case XmlPullParser.START_TAG:
						// Nothing handles END_TAG, so once zz opens, any later a–e element is
						// recorded, and a repeated name overwrites the earlier value.
						if ("zz".equalsIgnoreCase(parser.getName().trim())) {
						
							parsedFields.put("zz", "");
							bInZZTag = true;
							break;
						}
						
						if (bInZZTag) {
							
							szFieldKey = parser.getName().toString();
							for (int i = 0; i < szPullTags.length; i++) {
								if (szPullTags[i].equals(szFieldKey)) {
									
									// An empty element such as <b/> yields END_TAG and is stored
									// as an empty string; for b that counts as success in
									// onSocketResult.
									currentEvent = parser.next();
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
									// Stops the tag search once a name matches; the outer break
									// below leaves the switch.
									break;                   
								}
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
