/*
 * Wraps a card reader controller: the constructor builds fixed option tables and registers an
 * inner forwarder as the reader's listener, the public methods start amount entry, Bluetooth
 * connection, card checks and EMV transactions, and the forwarder turns reader callbacks into
 * calls on the app's listener. For swiped cards the forwarder parses and reformats the card data
 * into the public fields and decides from the service code and card number prefix whether to start
 * PIN entry first; when it does, the card report waits for the PIN result. The flags notIcc,
 * pinBypass, autoReversal and zeroAmount carry state from one callback to the next, so the order
 * of reader events matters. Reader enums are mapped to listener enums by ordinal.
 */
package com.mivanor.wisepad.sdk.Manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.BatteryStatus;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.CheckCardResult;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.DisplayText;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.PinEntry;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.PinEntryResult;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.TransactionResult;
import com.reader.sdk.ReaderController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Owns one reader controller and one forwarder; all card and PIN state lives in this object's
 * fields and is overwritten by each new card check.
 */
public final class WisePadManager
{
	public WisePadManager(final Context context, final MswipeWisePadDeviceListener listener)
	{
		final String[] deviceNames=new String[]{"WisePad","WP","MPOS","M36","M188","WP2"};
			
		// The forwarder is created before getInstance so the reader gets it as its listener; it
		// reads the listener field only when events arrive, after the constructor has set it.
		callback=new ReaderEventForwarder();
		this.device=ReaderController.getInstance(context,callback);
		this.listener=listener;
		
		// Each option table is built once and passed unchanged on every startPinEntry, checkCard
		// and startEmv call, so editing one changes every later request.
		this.pinOptions=new Hashtable<String,Object>();
		this.pinOptions.put("pinEntryTimeout",120);
		
		this.checkCardOptions=new Hashtable<String,Object>();
		this.checkCardOptions.put("checkCardMode",ReaderController.CheckCardMode.SWIPE_OR_INSERT);
		this.checkCardOptions.put("checkCardTimeout",120);
		
		this.transactionOptions=new Hashtable<String,Object>();
		this.transactionOptions.put("emvOption",ReaderController.EmvOption.START);
		this.transactionOptions.put("onlineProcessTimeout",90);
		this.transactionOptions.put("pinEntryTimeout",120);
	}
	
	private ReaderEventForwarder callback=null;
	public ReaderController device=null;
	private MswipeWisePadDeviceListener listener=null;
	
	/**
	 * Reused for every swipe: handleCardData clears and refills it, and the same object is handed
	 * to the listener.
	 */
	private Hashtable<String,String> cardData=new Hashtable<String,String>();
	/**
	 * Ordinal of the reader's check result for the last swipe, kept so the card report deferred
	 * until after PIN entry can map it back to a listener result.
	 */
	private int cardType=0;
	
	/**
	 * Set after a NOT_ICC check result; the next swipe then skips the chip-card service code
	 * check, and the flag is cleared once a swipe gets past that check.
	 */
	boolean notIcc=false;
	/**
	 * True while a PIN entry started for a swiped card is pending; it defers the card report to
	 * the PIN result and changes the PIN prompt and display text sent to the listener.
	 */
	boolean pinBypass=false;
	/**
	 * Set when the reader asks for a reversal and the amount was not null; it turns any
	 * non-approved transaction result into AUTO_REVERSAL_TRX and is cleared on an ICC check
	 * result.
	 */
	boolean autoReversal=false;
	/**
	 * True only when the last setAmount got null; connect and each setAmount clear it first.
	 */
	boolean zeroAmount;
	
	/**
	 * Card details of the last card read, cleared on every check-card result and refilled from
	 * swipe data or from EMV online-process data.
	 */
	public String cardholderName="";
	public String maskedPan="";
	public String expiryDate="";
	public String encryptedTrack="";
	public String ksn="";
	public String pinKsn="";
	public String partialTrack="";
	public String encryptedPin="";
		
	public String appIdentifier="";
	public String certificate="";
	public String applicationName="";
	
	public ReaderController.CurrencySymbol[] currencies=new ReaderController.CurrencySymbol[]{ReaderController.CurrencySymbol.RUPEE};
	
	Hashtable<String, Object> pinOptions=null;
	private Hashtable<String,Object> checkCardOptions=null;
	private Hashtable<String,Object> transactionOptions=null;
	
	
	/**
	 * Uses transactionOptions, so the EMV flow begins with the START option and the timeouts set
	 * in the constructor.
	 */
	public final void startTransaction(){
		this.device.startEmv(this.transactionOptions);
	}
	
	public final void setAmount(final String amount)
	{
		// Reset before the null check so a non-null amount clears a flag left by an earlier null
		// one.
		zeroAmount=false;
		if (amount == null)
		{
			zeroAmount=true;
		}
		this.device.setAmount(amount);	
	}
	public final void connect(final BluetoothDevice device)
	{
		zeroAmount=false;
		this.device.connectBluetooth(device);
	}
	public final void checkCard()
	{
		this.device.checkCard(this.checkCardOptions);
	}
	/**
	 * Bound to the enclosing manager through outer; each callback either forwards directly or
	 * updates the manager's fields before forwarding.
	 */
	final class ReaderEventForwarder implements ReaderController.ReaderListener
	{
		private WisePadManager outer;
		
		ReaderEventForwarder()
		{
			outer=WisePadManager.this;
		}
		
		@Override
		public final void onWaitingForCard()
		{
			outer.listener.onWaitingForCard();
		}
		@Override
		public final void onReturnCheckCardResult(final ReaderController.CheckResult cardType, final Hashtable<String,String> decodeData)
		{
			// Clears every card field before looking at the result, so values from an earlier card
			// never carry over, even for results that bring no data.
			outer.cardholderName="";
			outer.maskedPan="";
			outer.expiryDate="";
			outer.partialTrack="";	
			outer.encryptedTrack="";
			outer.encryptedPin="";
			outer.ksn="";
			outer.pinKsn="";
			outer.appIdentifier="";
			outer.certificate="";
			outer.applicationName="";
			
			// Both magnetic stripe results go through handleCardData, which makes its own listener
			// calls, so returning here avoids a second report.
			if (cardType == ReaderController.CheckResult.MCR)
			{
				handleCardData(cardType,decodeData);
				return;
			}
				if (cardType == ReaderController.CheckResult.TRACK2_ONLY)
			{
					handleCardData(cardType,decodeData);
				return;
			}
			if (cardType == ReaderController.CheckResult.ICC)
			{
				outer.autoReversal=false;
				outer.notIcc=false;
			}
			else if (cardType == ReaderController.CheckResult.NOT_ICC)
			{
				outer.notIcc=true;
			}
			// Other results go out without card data, mapped by ordinal; this holds only while
			// CheckCardResult lists these constants in the same order as the reader's CheckResult.
			outer.listener.onReturnCheckCardResult(CheckCardResult.values()[cardType.ordinal()],null);
		}
		
		/**
		 * Parses the swipe into the manager's fields, rejects bad or chip-only swipes, and then
		 * either reports the card at once or starts PIN entry and leaves the report to
		 * onReturnPinEntryResult.
		 */
		private void handleCardData(final ReaderController.CheckResult cardType, final Hashtable<String,String> decodeData)
		{
			int track2Length=0;
			int track1Length=0;
			final String serviceCode=decodeData.get("serviceCode");
			outer.maskedPan=(decodeData.get("maskedPAN")==null)?"":decodeData.get("maskedPAN");
			outer.ksn=(decodeData.get("ksn")==null)?"":decodeData.get("ksn");
			outer.partialTrack=(decodeData.get("partialTrack")==null)?"":decodeData.get("partialTrack");
			outer.cardholderName=(decodeData.get("cardholderName")==null)?"":decodeData.get("cardholderName");
			outer.encryptedTrack=decodeData.get("encTrack1")+decodeData.get("encTrack2");
			
			// A missing name becomes the placeholder XXXX-XXXX; otherwise text from the first
			// caret on is dropped, so ABC^DEF becomes ABC, while a caret at index 0 leaves the
			// name as it is.
			if(outer.cardholderName.length()<=0)
			{
				outer.cardholderName="XXXX-XXXX";
			}
			else
			{
				final int tempIndex = outer.cardholderName.indexOf("^");
				if (tempIndex > 0)
				{
					try 
					{
						outer.cardholderName=outer.cardholderName.substring(0,tempIndex);
					}
					catch (Exception ex)
					{
					}
				}
			}
			outer.expiryDate=(decodeData.get("expiryDate")==null)?"":decodeData.get("expiryDate");
			
			// Swaps the two-character halves: a four-character YYMM becomes MMYY, and a
			// five-character YY/MM drops the middle character and also becomes MMYY; other lengths
			// pass through unchanged.
			if (outer.expiryDate.length() == 5)
			{
				outer.expiryDate=outer.expiryDate.substring(3,5)+outer.expiryDate.substring(0,2);
			}
			else if (outer.expiryDate.length() == 4)
			{
				outer.expiryDate=outer.expiryDate.substring(2,4)+outer.expiryDate.substring(0,2);
			}
			outer.cardData.clear();
			outer.cardData.put("serviceCode",serviceCode);
			outer.cardData.put("maskedPAN",outer.maskedPan);
			outer.cardData.put("cardholderName",outer.cardholderName);
			outer.cardData.put("expiryDate",outer.expiryDate);
			outer.cardType=cardType.ordinal();
			try
			{
				// Track 2 is parsed first, so a track 1 length that fails to parse leaves the
				// parsed track 2 length in place.
				track2Length=Integer.parseInt(decodeData.get("track2Length"));
				track1Length=Integer.parseInt(decodeData.get("track1Length"));
			}
			catch (Exception ex)
			{
			}
			// If the track 2 length is missing or unparsable, it stays 0 and the swipe is reported as
			// BAD_SWIPE without card data. Track 1 may be absent.
			if (track2Length==0)
			{
				outer.listener.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE,null);
				return;
			}
			// A service code starting with 2 or 6 is turned away with
			// SERVICECODE_FAIL_USE_CHIPCARD unless the previous check result was NOT_ICC.
			if (!outer.notIcc && (serviceCode.startsWith("2") || serviceCode.startsWith("6")))
			{
				outer.notIcc=false;
				outer.listener.onReturnCheckCardResult(CheckCardResult.SERVICECODE_FAIL_USE_CHIPCARD,null);
				return;
			}
			
			// Past the chip check, the NOT_ICC allowance is used up and any earlier PIN state is
			// dropped.
			outer.notIcc=false;
			outer.pinBypass=false;
			
			// Service codes ending in 0 or 6 always start PIN entry; for other codes PIN entry
			// starts only when the first six digits of the card number hit the list or ranges
			// below, and never when the number has fewer than six characters.
			if (!serviceCode.endsWith("0") && !serviceCode.endsWith("6"))
			{
				if (outer.maskedPan.length() >= 6)
				{
					int binNumber=0;
					try
					{
						// If the prefix is not numeric, binNumber stays 0, which matches no list
						// entry or range, so no PIN is requested.
						binNumber=Integer.parseInt(outer.maskedPan.substring(0,6));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					// Card ranges for which PIN entry is requested on a magnetic stripe swipe
					final int pinBypassList[]=new int[]
					{
						512652,557554,549752,549753,519617,521074,526419,531831,512968,514834,
						532676,535938,557633,557664,557665,521075,514837,531820,532700,555942,
						532711,514260,528756,532673,532728,558963,511878,528095,535930,543765,
						557582,557677,428414,434676,461732,437501,437502,437503,442411,462244,
						483580,483581,462851
					};
					// A list match sets pinBypass, which skips the range checks below, and the
					// break keeps PIN entry from starting twice.
					for (int i=0;i < pinBypassList.length;i++)
					{
						if (binNumber == pinBypassList[i])
						{
							outer.pinBypass=true;
							outer.device.startPinEntry(outer.pinOptions);
							break;
						}
					}
					if (!outer.pinBypass)
					{
						// Each range is inclusive: 505000 falls in the first one and starts PIN
						// entry, and one-value ranges such as 601174 match that number only.
						if ((binNumber >= 500000 && binNumber <= 509999) || (binNumber >= 600000 && binNumber <= 699999))
						{
							outer.pinBypass=true;
							outer.device.startPinEntry(outer.pinOptions);
						}
						else if ((binNumber >= 407660 && binNumber <= 407699) || (binNumber >= 459150 && binNumber <= 459299))
						{
							outer.pinBypass=true;
							outer.device.startPinEntry(outer.pinOptions);
						}
						else if ((binNumber >= 300000 && binNumber <= 305999) || (binNumber >= 309500 && binNumber <= 309599) || (binNumber >= 360000 && binNumber <= 369999) || (binNumber >= 380000 && binNumber <= 399999) || (binNumber >= 601100 && binNumber <= 601109) || (binNumber >= 601120 && binNumber <= 601149) || (binNumber >= 601174 && binNumber <= 601174) || (binNumber >= 601177 && binNumber <= 601179) || (binNumber >= 601186 && binNumber <= 601199) || (binNumber >= 644000 && binNumber <= 659999))
						{
							outer.pinBypass=true;
							outer.device.startPinEntry(outer.pinOptions);
						}
						else if (binNumber >= 777766 && binNumber <= 777766)
						{
							outer.pinBypass=true;
							outer.device.startPinEntry(outer.pinOptions);
						}
					}
				}
			}
			else
			{
				outer.pinBypass=true;
				outer.device.startPinEntry(outer.pinOptions);
			}
			// Without PIN entry the card goes out now with cardData; a 34 or 37 prefix is reported
			// as MCR_AMEXCARD instead of the mapped check result.
			if (!outer.pinBypass)
			{
				String first2Digits;
				if (outer.maskedPan.length() >= 2)
				{
					first2Digits=outer.maskedPan.substring(0,2);
				}
				else
				{
					first2Digits=outer.maskedPan;
				}
				if (first2Digits.equals("34") || first2Digits.equals("37"))
				{
					outer.listener.onReturnCheckCardResult(CheckCardResult.MCR_AMEXCARD,outer.cardData);
					return;
				}
				outer.listener.onReturnCheckCardResult(CheckCardResult.values()[cardType.ordinal()],outer.cardData);
			}
		}
		
		@Override
		public final void onRequestSetAmount()
		{
			outer.listener.onRequestSetAmount();
		}
		@Override
		public final void onReturnAmountConfirmResult(final boolean isConfirm)
		{
			outer.listener.onReturnAmountConfirmResult(isConfirm);
		}
		@Override
		public final void onRequestSelectApplication(final ArrayList<String> aidList)
		{
			outer.listener.onRequestSelectApplication(aidList);
		}
		@Override
		public final void onRequestPinEntry()
		{
			// pinBypass is set only by handleCardData, so a PIN request in a swipe flow is tagged
			// PIN_ENTRY_MAGCARD and one in any other flow PIN_ENTRY.
			if (outer.pinBypass)
			{
				outer.listener.onRequestPinEntry(PinEntry.PIN_ENTRY_MAGCARD);
				return;
			}
			outer.listener.onRequestPinEntry(PinEntry.PIN_ENTRY);
		}
		@Override
		public final void onReturnPinEntryResult(final ReaderController.PinResult pinResult, final Hashtable<String,String> pinData)
		{
			// This is true only when a PIN entry started by handleCardData ends with ENTERED or
			// NO_PIN. CANCEL, TIMEOUT and KEY_ERROR clear pinBypass and send only the PIN result.
			boolean reportCard=false;
			
			// Only ENTERED stores the encrypted PIN block and PIN key serial; keys missing from
			// pinData leave the values cleared at the last check-card result.
			if(pinResult == ReaderController.PinResult.ENTERED)
			{
				if(pinData.containsKey("epb"))
				{
					outer.encryptedPin=pinData.get("epb");
				}
				if(pinData.containsKey("ksn"))
				{
					outer.pinKsn=pinData.get("ksn");
				}
				if (outer.pinBypass)
				{
					reportCard=true;
				}
				outer.pinBypass=false;
			}
			else if (pinResult == ReaderController.PinResult.CANCEL || pinResult == ReaderController.PinResult.TIMEOUT || pinResult == ReaderController.PinResult.KEY_ERROR)
			{
				outer.pinBypass=false;
			}
			else if (pinResult == ReaderController.PinResult.NO_PIN)
			{
				if (outer.pinBypass)
				{
					reportCard=true;
				}
				outer.pinBypass=false;
			}
			// The PIN result is sent first, then the card report held back by handleCardData,
			// using the same 34 or 37 prefix rule and the stored cardType ordinal.
			if (reportCard)
			{
				outer.listener.onReturnPinEntryResult(PinEntryResult.values()[pinResult.ordinal()],outer.encryptedPin,outer.pinKsn);
				String first2Digits;
				if (outer.maskedPan.length() >= 2)
				{
					first2Digits=outer.maskedPan.substring(0,2);
				}
				else
				{
					first2Digits=outer.maskedPan;
				}
				if (first2Digits.equals("34") || first2Digits.equals("37"))
				{
					outer.listener.onReturnCheckCardResult( CheckCardResult.MCR_AMEXCARD,null);
				}
				else
				{
					outer.listener.onReturnCheckCardResult( CheckCardResult.values()[outer.cardType],outer.cardData);
				}
			}
			else
			{
				outer.listener.onReturnPinEntryResult( PinEntryResult.values()[pinResult.ordinal()],outer.encryptedPin,outer.pinKsn);
			}
		}
		@Override
		public final void onRequestTerminalTime()
		{
			// Gives a 12-digit string of two-digit year, month, day, hour, minute and second in
			// the device's default time zone.
			final String sdf = "yyMMddHHmmss";
			final String dateFormat = new SimpleDateFormat(sdf).format(Calendar.getInstance().getTime());
			outer.device.sendTerminalTime(dateFormat);
		}
		@Override
		public final void onRequestFinalConfirm()
		{
			// The final confirmation is always answered with true.
			outer.device.sendFinalConfirmResult(true);
		}
		@Override
		public final void onRequestCheckServerConnectivity()
		{
			try
			{
				// Waits one second on the calling thread and then always reports connectivity as
				// true; an interrupt only ends the wait early.
				Thread.sleep(1000L);
			}
			catch (Exception ex)
			{
			}
			outer.device.sendServerConnectivity(true);
		}
		@Override
		public final void onRequestOnlineProcess(final String rawData)
		{
			final HashMap<String,String> dataMap=new HashMap<String,String>();
			
			// The parser fills dataMap from the raw string; the keys read below must match the
			// ones it writes.
			new EmvTagParser().extractTlvFields(rawData,dataMap);
			
			try
			{
				// If a key read here is absent, the null value makes a later call throw, the catch
				// skips the rest of the block, and the map is forwarded as the parser left it.
				outer.cardholderName= dataMap.get("CardHolderName");
				
				if (outer.cardholderName.length() <= 0)
				{
					outer.cardholderName="XXXX-XXXX";
				}
				else
				{
					final int index=outer.cardholderName.indexOf("^");
					if(index > 0)
					{
						try
						{
							outer.cardholderName=outer.cardholderName.substring(0,index);
						}
						catch(Exception ex)
						{
							
						}
					}
				}
				dataMap.put("CardHolderName",outer.cardholderName);
				outer.appIdentifier=dataMap.get("AppIdentifier");
				outer.certificate = dataMap.get("Certif");
				outer.applicationName=dataMap.get("ApplicationName");
				outer.encryptedTrack = dataMap.get("TlvDataCoAndC3");
				outer.maskedPan=dataMap.get("CreditCardNo");
				outer.expiryDate=dataMap.get("ExpiryDate");
				
				
				// A six-character expiry keeps its first four characters before the swap, so
				// YYMMDD becomes YYMM and then MMYY.
				if (outer.expiryDate.length() == 6)
				{
					outer.expiryDate=outer.expiryDate.substring(0,4);
				}
				if (outer.expiryDate.length() == 5)
				{
					outer.expiryDate=outer.expiryDate.substring(3,5)+outer.expiryDate.substring(0,2);
					
				}
				else if (outer.expiryDate.length() == 4)
				{
					outer.expiryDate=outer.expiryDate.substring(2,4)+outer.expiryDate.substring(0,2);
				}
				dataMap.put("ExpiryDate",outer.expiryDate);
			}
			catch (Exception ex)
			{
				
			}
			outer.listener.onRequestOnlineProcess(dataMap);
		}
		@Override
		public final void onRequestReversal()
		{
			// A null amount sets no reversal flag, so that flow reports its transaction result
			// unchanged.
			if (!outer.zeroAmount)
			{
				outer.autoReversal=true;
			}
		}
		@Override
		public final void onReturnBatchData(final String rawData)
		{
			final HashMap<String,String> dataMap=new HashMap<String,String>();
			
			// Batch data uses the static field extractor, and only the certificate is copied out
			// before forwarding.
			EmvTagParser.extractEmvFields(rawData,dataMap);
			try
			{
				outer.certificate=dataMap.get("Certif");
			}
			catch (Exception ex)
			{
				
			}
			outer.listener.onReturnBatchData(dataMap);
		}
		@Override
		public final void onRequestDisplayText(final ReaderController.DisplayMessage message)
		{
			// ENTER_PIN reaches the listener only as ENTER_PIN_BYPASS and only while pinBypass is
			// set; every other message is mapped by ordinal.
			if (message == ReaderController.DisplayMessage.ENTER_PIN)
			{
				if (outer.pinBypass)
				{
					outer.listener.onRequestDisplayText( DisplayText.ENTER_PIN_BYPASS);
					return;
				}
			}
			else
			{
				outer.listener.onRequestDisplayText(DisplayText.values()[message.ordinal()]);
			}
		}
		@Override
		public final void onReturnDeviceInfo(final Hashtable<String,String> deviceData)
		{
			outer.listener.onReturnDeviceInfo(deviceData);
		}
		@Override
		public final void onBatteryLow(final ReaderController.BatteryState batteryState)
		{
			outer.listener.onBatteryLow(BatteryStatus.values()[batteryState.ordinal()]);
		}
		
		@Override
		public final void onBluetoothDetected()
		{
			// Bluetooth events are forwarded one to one to the listener's BTv2 callbacks.
			outer.listener.onBTv2Detected();
		}
		
		@Override
		public final void onBluetoothConnected(final BluetoothDevice device)
		{
			outer.listener.onBTv2Connected(device);
		}
		
		@Override
		public final void onBluetoothDeviceNotFound()
		{
			outer.listener.onBTv2DeviceNotFound();
		}
		@Override
		public final void onBluetoothDisconnected()
		{
			outer.listener.onBTv2Disconnected();
		}
		@Override
		public final void onError(final ReaderController.ErrorCode error)
		{
			// Error codes map by ordinal, so both enums must list their constants in the same
			// order.
			outer.listener.onError( MswipeWisePadDeviceListener.Error.values()[error.ordinal()]);
		}
		@Override
		public final void onReturnCancelCheckCardResult(final boolean isCancelled)
		{
			outer.listener.onReturnCancelCheckCardResult(isCancelled);
		}
		@Override
		public final void onReturnTransactionResult(final ReaderController.TransactionStatus transactionResult)
		{
			// Any status but APPROVED counts as not approved; TERMINATED carries the decision code
			// E2, DECLINED carries E1, and all others carry an empty one.
			boolean notApproved=true;
			String fDecision="";
			
			if (transactionResult == ReaderController.TransactionStatus.APPROVED)
			{
				notApproved=false;
			}
			else if (transactionResult == ReaderController.TransactionStatus.TERMINATED)
			{
				fDecision="E2";
			}
			else if (transactionResult == ReaderController.TransactionStatus.DECLINED)
			{
				fDecision="E1";
			}
			// With a pending reversal, a non-approved result is replaced by AUTO_REVERSAL_TRX;
			// autoReversal stays set here and is cleared only by the next ICC check result.
			if ((notApproved) && (outer.autoReversal ))
			{
				outer.listener.onReturnTransactionResult( TransactionResult.AUTO_REVERSAL_TRX,fDecision);
				return;
			}
			outer.listener.onReturnTransactionResult( TransactionResult.values()[transactionResult.ordinal()],fDecision);
		}
		
	}
}
