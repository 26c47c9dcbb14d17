/*
 * Connects a card reader held by a manager object to a remote gateway behind one entry point. The
 * constructor sets the gateway environment and registers the connection listener. The reader
 * methods forward to the manager in device. Each transaction method checks its inputs, runs
 * checkDeviceMac, copies the address into SessionConfig.merchantSecret and hands the work and the
 * caller's Handler to a dedicated request class. Card sales read card fields such as maskedPan,
 * ksn and encryptedTrack from device, and most of them share a last amount, PAN and KSN record in
 * CryptoHelper that blocks an immediate repeat. Failures detected here are posted to the same
 * Handler as a markup string.
 */
package com.mivanor.wisepad.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.security.crypto.CryptoHelper;
import com.mivanor.wisepad.sdk.Data.SessionConfig;
import com.mivanor.wisepad.sdk.Manager.MSWebSocketsClient;
import com.mivanor.wisepad.sdk.Manager.BankHistoryRequest;
import com.mivanor.wisepad.sdk.Manager.BankSummaryRequest;
import com.mivanor.wisepad.sdk.Manager.CardHistoryRequest;
import com.mivanor.wisepad.sdk.Manager.CardSummaryRequest;
import com.mivanor.wisepad.sdk.Manager.CashHistoryRequest;
import com.mivanor.wisepad.sdk.Manager.SaleTransaction;
import com.mivanor.wisepad.sdk.Manager.ReceiptUploader;
import com.mivanor.wisepad.sdk.Manager.CashSummaryRequest;
import com.mivanor.wisepad.sdk.Manager.ChangePasswordRequest;
import com.mivanor.wisepad.sdk.Manager.CardSaleClient;
import com.mivanor.wisepad.sdk.Manager.ReceiptUploadManager;
import com.mivanor.wisepad.sdk.Manager.CardSaleHistoryManager;
import com.mivanor.wisepad.sdk.Manager.PreauthDetailsRequest;
import com.mivanor.wisepad.sdk.Manager.VoidCardSaleRequest;
import com.mivanor.wisepad.sdk.Manager.TransactionTask;
import com.mivanor.wisepad.sdk.Manager.LoginTask;
import com.mivanor.wisepad.sdk.Manager.WisePadManager;
import com.mivanor.wisepad.sdk.Manager.ReceiptResender;
import com.mivanor.wisepad.sdk.Manager.VoidTrxRequest;
import com.mivanor.wisepad.sdk.Manager.CardSaleAutoReversal;

import java.util.HashMap;
import java.util.Objects;

/**
 * Holds only the application Context, the reader manager and the last device address. The gateway
 * environment, merchant secret, network type and duplicate record are static or live in helper
 * classes, so they are shared by every instance.
 */
public class MswipeWisepadController {

	/**
	 * Set once by the constructor. It is passed to the reader manager and to every request class,
	 * and checkDeviceMac uses it to look up the WiFi service.
	 */
	private Context appContext = null;

	/**
	 * Stored in the static SessionConfig.gatewayEnv by the constructor. LABS also turns on the
	 * fixed per-wallet identifiers in checkDeviceMac.
	 */
	public enum GATEWAYENV {
		LABS, PRODUCTION
	}

	/**
	 * Chooses where checkDeviceMac reads the address from. WIFI uses the WifiManager connection
	 * info, and any other value reads interface eth0 through CryptoHelper.
	 */
	public enum NETWORK_TYPE {
		WIFI, EHTERNET
	}

	public HashMap<String,String> hashMember = new HashMap<String, String>();
	public static final String log_tab = "MswipeWisepadController=>";
	/**
	 * Overwritten by each checkDeviceMac call that gets past reading the address, then copied into
	 * SessionConfig.merchantSecret by the caller. If the read throws, the previous value stays, so
	 * only read it right after a check that returned an empty string.
	 */
	private String deviceMacAddress = "";
	/**
	 * Null until initMswipeWisePadDevice runs. The reader pass-through methods dereference it
	 * without a check, while the card-sale methods turn a null into an error message.
	 */
	private WisePadManager device = null;
	/**
	 * Static with a WIFI default, so setMACADDType changes the address source for every controller
	 * instance, not just one.
	 */
	private static NETWORK_TYPE networkType = NETWORK_TYPE.WIFI;

	/**
	 * Takes effect on the next checkDeviceMac call because the field is read there each time. For
	 * example, setting EHTERNET before a sale makes that sale's check read eth0.
	 */
	public static void setMACADDType(NETWORK_TYPE _networkType){
		networkType = _networkType;
	}


	/**
	 * Initializes the SDK with the gateway environment and the gateway connection listener.
	 */
	public MswipeWisepadController(Context aContext, GATEWAYENV env, MswipeWisePadGatewayConnectionListener connectionListener) {
		// The environment is written to a static field, so constructing a second controller with
		// another GATEWAYENV switches the environment for all instances. Opening the socket is a
		// separate step done by startMswipeGatewayConnection.
		this.appContext = aContext;
		SessionConfig.gatewayEnv = env;
		// The listener is registered on the shared client instance returned by getSharedInstance,
		// not on anything owned by this controller.
		MSWebSocketsClient.getSharedInstance().setConnectionStatusDelegate(connectionListener);
		SessionConfig.getInstance().initPreferences(appContext);
	}

	/**
	 * Static call on the socket client class, so it acts on the shared connection. Pair it with
	 * stopMswipeGatewayConnection.
	 */
	public void startMswipeGatewayConnection(){
		MSWebSocketsClient.connect();
	}

	public void stopMswipeGatewayConnection(){
		MSWebSocketsClient.close();
	}

	/**
	 * Builds the manager only on the first call. Later calls keep the existing manager and ignore
	 * the listener they are given, so a different listener needs a new controller.
	 */
	public void initMswipeWisePadDevice(MswipeWisePadDeviceListener wisePadSwiperControllerListner){
		if(this.device == null){
			this.device = new WisePadManager(appContext, wisePadSwiperControllerListner);
		}
	}

	/**
	 * Goes to the inner reader held by the manager (device.device). It fixes the transaction type
	 * to GOODS, passes an empty string as the second argument, and supplies the manager's
	 * currencies. It throws NullPointerException if the manager was never created.
	 */
	public void setAmount(String amount, String currencyCode){
		this.device.device.setAmount(amount, "", currencyCode, com.reader.sdk.ReaderController.TransactionType.GOODS, this.device.currencies);
	}

	/**
	 * The index is passed to the inner reader unchanged; no range check is made here.
	 */
	public void selectApplication(int selectApp){
		this.device.device.selectApplication(selectApp);
	}

	/**
	 * Forwards straight to the inner reader, like the other one-line methods below that use
	 * device.device.
	 */
	public void cancelSelectApplication(){
		this.device.device.cancelSelectApplication();
	}

	/**
	 * Hands the caller's string to the manager's own setAmount overload, not to the inner reader's
	 * setAmount used above.
	 */
	public void sendOnlineProcessResult(String emvDataBundle){
		this.device.setAmount(emvDataBundle);
	}

	/**
	 * Answered by the inner reader. A missing manager raises NullPointerException instead of
	 * returning false.
	 */
	public boolean isDevicePresent(){
		return this.device.device.isDevicePresent();
	}

	/**
	 * Goes through the manager rather than the inner reader. The manager is also where the sale
	 * methods later read maskedPan, ksn and the track fields.
	 */
	public void checkCard(){
		this.device.checkCard();
	}

	/**
	 * Calls the manager's startTransaction. The EMV sale methods read appIdentifier, certificate
	 * and applicationName from the same manager.
	 */
	public void startEmv(){
		this.device.startTransaction();
	}

	/**
	 * This overload takes an array and goes to the inner reader's connectBluetooth.
	 */
	public void startBTv2(String[] selectedDevice){
		this.device.device.connectBluetooth(selectedDevice);
	}

	/**
	 * This overload takes a BluetoothDevice and goes to the manager's connect rather than the
	 * inner reader.
	 */
	public void startBTv2(BluetoothDevice bluetoothdevice){
		this.device.connect(bluetoothdevice);
	}

	/**
	 * Disconnects through the inner reader, whichever overload was used to connect.
	 */
	public void stopBTv2(){
		this.device.device.disconnectBluetooth();
	}

	public void getDeviceInfo(){
		this.device.device.getDeviceInfo();
	}

	/**
	 * Resets the inner reader only. The manager object and its card fields are not cleared here.
	 */
	public void resetWisePadSwiperController(){
		this.device.device.reset();
	}

	/**
	 * Cancels through the inner reader. The manager's card fields are left as they are.
	 */
	public void cancelCheckCard(){
		this.device.device.cancelCheckCard();
	}

	/**
	 * Reads the device MAC address used to identify this terminal and returns
	 * an error message, or an empty string when the address is usable.
	 */
	private String checkDeviceMac(String walletId){
		// An empty string means success, and every caller tests only its length. Any exception in
		// the block, including a null WifiManager or connection info, is caught below and becomes
		// a generic message instead of propagating.
		String error = "";
		try{
			try{
				// Read the WiFi or Ethernet MAC address
				String mac = "";
				// Read on every call, so a setMACADDType change between two transactions applies
				// to the second one.
				if(networkType == NETWORK_TYPE.WIFI){
					WifiManager wifiMan = (WifiManager) appContext.getSystemService(
							appContext.WIFI_SERVICE);

					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					mac = wifiInf.getMacAddress();
				}else{
					// Any non-WIFI value reads interface eth0.
					mac = CryptoHelper.getMacAddress("eth0");
				}

				// A null address and one starting with thirteen zeros both count as unreadable.
				// For example, "0000000000000ABC" becomes empty and, without a labs override,
				// produces the error below.
				if(mac == null){
					mac = "";
				}else {
					if(mac.startsWith("0000000000000")){
						mac = "";
					}
				}

				// Stored before the overrides so they can replace it.
				deviceMacAddress = mac;

				// Fixed device identifiers for the test merchants in the labs environment
				if(SessionConfig.gatewayEnv == GATEWAYENV.LABS){
					// Wallet ids are compared case-insensitively. Because this runs before the
					// emptiness test, these ids pass on LABS even when no address could be read.
					if(walletId.equalsIgnoreCase("9100000072") || walletId.equalsIgnoreCase("7777777777")){
						deviceMacAddress = "820C1B21098C7AD0DB14BE01B9590A5A4AFAB5CB";
					}else if(walletId.equalsIgnoreCase("9100000032") || walletId.equalsIgnoreCase("9999999999")){
						deviceMacAddress = "911235701122400";
					}
				}

				// Reached only without an exception. The wording depends on networkType, so a WIFI
				// failure and an eth0 failure give different messages.
				if (deviceMacAddress.length() == 0){
					if(networkType == NETWORK_TYPE.WIFI){
						error = "Error identifying WIFI mac address, please make sure if WIFI option exists or use the proper permission in Manifest file.";
					}else {
						error = "Error identifying Ethernet address, please make sure if ethernet adapter exists or use the proper permission in Manifest file.";
					}
				}
			}catch (Exception e) {
				throw e;
			}
		}catch(Exception e){
			// No exception escapes this method; callers see only this non-empty string.
			error = "Incorrect device used with Merchant id, please make sure to add the proper permissions in  android Manifest file";
			e.printStackTrace();
		}

		return error;
	}

	public void CreditSale_MCR(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							   final String cvvNumber, final String totalAmount, final String baseAmount, final String phoneNumber, final String emailId,
							   final String notes, final String tipAmount, final Boolean isConviencefeeEnabled, final String customField1, final String customField2, final String customField3,
							   final String customField4, final String customField5) {
		// Checks run in a fixed order and only the first failure is kept. For example, an empty
		// sessionToken together with an empty walletId reports only the session message. The MAC
		// check runs only when these pass, the sale is sent only when that passes too, and any
		// error is posted once at the end.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			// The address is read only after the cheap input checks, so a malformed call never
			// reaches WifiManager.
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				// Written before any request object is built, so the request classes find this
				// device's address in the shared static field. Every controller writes to the same
				// field.
				SessionConfig.merchantSecret = deviceMacAddress;
				// Reject a repeated sale with the same amount and the same card read
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					// All three values must match exactly as text. For example, totalAmount "100"
					// after "100.00" passes because Objects.equals compares the strings, not the
					// numbers. The rejection is posted here and returns at once, which skips the
					// shared error post at the end.
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				// Recorded before the request is built, so the record stays even if building or
				// sending throws. A retry with the same read is then rejected as a duplicate.
				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// The flags false, false mark an ordinary sale; PreAuth_MCR sets the first and
				// SaleWithCash_MCR the second. The run of empty strings fills the cash, group and
				// EMI slots that other entry points use, and tipAmount is forwarded without
				// defaulting.
				cardSaleClient.sendCardSale(false,false, walletId, sessionToken, this.device.ksn,
						this.device.pinKsn, receiptNumber, this.device.cardholderName,
						cvvNumber, this.device.expiryDate, this.device.partialTrack,
						this.device.encryptedTrack, this.device.encryptedPin, totalAmount,
						baseAmount, phoneNumber, emailId, notes, this.device.maskedPan,
						"", "", "", "", "", "", "", "", tipAmount,isConviencefeeEnabled,
						customField1, customField2, customField3, customField4, customField5);

			} catch (Exception e) {
				// Any exception from the duplicate bookkeeping or the request class ends up as
				// this one message, and the stack trace goes only to standard error.
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		// Shared failure path: the Bundle holds one string under "response". For example, an empty
		// wallet id gives <Result><status>False</status><ErrMsg>Invalid Reference Id</ErrMsg>
		// </Result>, with a space before the closing tag.
		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void EMI_MCR(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							   final String cvvNumber, final String totalAmount, final String phoneNumber, final String emailId,
							   final String notes, final String emiTenure, final String bankCode, final String customField1,
						final String customField2, final String customField3, final String customField4, final String customField5){
		// Uses the same validation order, MAC check and duplicate record as CreditSale_MCR, keyed
		// on totalAmount.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// totalAmount is sent in both amount slots. The tip is fixed at "0.00" and the
				// convenience-fee flag at false, while emiTenure and bankCode take the slots that
				// the other card sales leave empty.
				cardSaleClient.sendCardSale(false,false, walletId, sessionToken, this.device.ksn,
						this.device.pinKsn, receiptNumber, this.device.cardholderName,
						cvvNumber, this.device.expiryDate, this.device.partialTrack,
						this.device.encryptedTrack, this.device.encryptedPin, totalAmount,
						totalAmount, phoneNumber, emailId, notes,this.device.maskedPan,
						"", "", "", "", "", "", emiTenure, bankCode, "0.00",false,
						customField1, customField2, customField3, customField4, customField5);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void GrpCust_MCR(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							   final String cvvNumber, final String totalAmount, final String phoneNumber, final String emailId,
							   final String notes, final String topUpId, final String bslSchemeType, final String bslSchemeName,
							   final String bslFolioNo, final String bslAppNo){
		// Validated like the other card sales, but this path makes no duplicate check and leaves
		// the shared last amount, PAN and KSN record untouched.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Without a duplicate record here, a group sale neither blocks nor is blocked by a
				// repeat of the same card read.
				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// topUpId and the four bsl values follow the empty cash slot. The tip is "0.00",
				// the fee flag is false and the custom fields are sent empty.
				cardSaleClient.sendCardSale(false,false, walletId, sessionToken, this.device.ksn,
						this.device.pinKsn, receiptNumber, this.device.cardholderName,
						cvvNumber, this.device.expiryDate, this.device.partialTrack,
						this.device.encryptedTrack, this.device.encryptedPin, totalAmount,
						totalAmount, phoneNumber, emailId, notes,this.device.maskedPan,
						"", topUpId, bslSchemeType, bslSchemeName, bslFolioNo, bslAppNo, "", "", "0.00",false,
						"", "", "", "", "");
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void PreAuth_MCR(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
						final String cvvNumber, final String totalAmount, final String baseAmount, final String phoneNumber, final String emailId,
							final String notes, String tipAmount) {
		// Same checks and duplicate record as CreditSale_MCR. tipAmount is not final because it
		// may be replaced below.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				// The tip is trimmed only for the test. For example, "  " becomes "0", while " 5"
				// is sent as given, including the space.
				if(tipAmount.trim().length() == 0)
					tipAmount = "0";

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// A true first flag is what separates this from CreditSale_MCR. The fee flag is
				// fixed at false and the custom fields are empty.
				cardSaleClient.sendCardSale(true,false, walletId, sessionToken, this.device.ksn,
						this.device.pinKsn, receiptNumber, this.device.cardholderName,
						cvvNumber, this.device.expiryDate, this.device.partialTrack,
						this.device.encryptedTrack, this.device.encryptedPin, totalAmount,
						baseAmount, phoneNumber, emailId, notes,this.device.maskedPan,
						"", "", "", "", "", "", "", "", tipAmount,false,
						"", "", "", "", "");
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void SaleWithCash_MCR(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							final String cvvNumber, final String totalAmount, final String baseAmount, final String phoneNumber, final String emailId,
								 final String notes, final String cashAmount, String tipAmount,final String customField1, final String customField2, final String customField3,
								 final String customField4, final String customField5) {
		// Same checks and duplicate record as CreditSale_MCR, plus the tip defaulting used by
		// PreAuth_MCR.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				if(tipAmount.trim().length() == 0)
					tipAmount = "0";

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// A true second flag with cashAmount in the slot that ordinary sales leave empty.
				cardSaleClient.sendCardSale(false,true, walletId, sessionToken, this.device.ksn,
						this.device.pinKsn, receiptNumber, this.device.cardholderName,
						cvvNumber, this.device.expiryDate, this.device.partialTrack,
						this.device.encryptedTrack, this.device.encryptedPin, totalAmount,
						baseAmount, phoneNumber, emailId, notes,this.device.maskedPan,
						cashAmount,"","","","","","","", tipAmount,false,
						customField1, customField2, customField3, customField4, customField5);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void CreditSale_EMV(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							   final String totalAmount, final String baseAmount, final String phoneNumber, final String emailId,
							   final String notes, final String tvr, final String tsi, final String tipAmount, final Boolean isConviencefeeEnabled,
							   final String customField1, final String customField2, final String customField3, final String customField4, final String customField5) {
		// EMV counterpart of CreditSale_MCR, with the same validation, MAC check and duplicate
		// record keyed on totalAmount. It sends through sendEmvSale with the application fields
		// read from the manager and the caller's tvr and tsi.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// No CVV, ksn, pinKsn, partial track or PIN block is passed here, although ksn
				// still takes part in the duplicate test above. The tip is forwarded without
				// defaulting.
				cardSaleClient.sendEmvSale(false,false,walletId,sessionToken, receiptNumber,
						this.device.cardholderName,this.device.expiryDate, totalAmount,baseAmount, phoneNumber, emailId,
						notes,this.device.maskedPan, this.device.encryptedTrack, this.device.appIdentifier, this.device.certificate, this.device.applicationName, "", "", "",
						"", "", "", tvr, tsi, "","",tipAmount,isConviencefeeEnabled,
						customField1,customField2,customField3,customField4,customField5);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void EMI_EMV(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber, final String baseAmount, final String phoneNumber,
						final String emailId, final String notes, final String tvr, final String tsi, final String emiTenure, final String bankCode, final String customField1,
						final String customField2, final String customField3, final String customField4, final String customField5) {
		// Has no totalAmount parameter, so baseAmount serves every amount role below.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// baseAmount takes the place of totalAmount both in this duplicate test and in the
				// recorded last amount. It is therefore compared against totals recorded by the
				// other sale methods.
				if (Objects.equals(CryptoHelper.getLastAmount(), baseAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(baseAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// baseAmount is sent in both amount slots, with emiTenure and bankCode after tvr
				// and tsi, and a fixed "0.00" tip.
				cardSaleClient.sendEmvSale(false,false, walletId, sessionToken, receiptNumber,
						this.device.cardholderName,this.device.expiryDate, baseAmount,baseAmount, phoneNumber, emailId,
						notes,this.device.maskedPan, this.device.encryptedTrack, this.device.appIdentifier, this.device.certificate, this.device.applicationName,  "", "", "", "", "",
						"", tvr, tsi, emiTenure, bankCode,"0.00",false,
						customField1,customField2,customField3,customField4,customField5);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void GrpCust_EMV(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber,
							final String baseAmount, final String phoneNumber, final String emailId,
							final String notes, final String topUpId, final String bslSchemeType, final String bslSchemeName,
							final String bslFolioNo, final String bslAppNo, final String tvr, final String tsi) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// As in GrpCust_MCR, no duplicate check is made and no last-read record is
				// written.
				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// topUpId and the bsl values take the group slots after the empty cash amount,
				// followed by tvr and tsi. The custom fields are sent empty.
				cardSaleClient.sendEmvSale(false,false,walletId, sessionToken, receiptNumber,
						this.device.cardholderName,this.device.expiryDate, baseAmount,baseAmount, phoneNumber, emailId,
						notes,this.device.maskedPan, this.device.encryptedTrack, this.device.appIdentifier, this.device.certificate, this.device.applicationName, "", topUpId, bslSchemeType, bslSchemeName,
						bslFolioNo, bslAppNo,tvr, tsi, "","","0.00",false,
						"","","","","");
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void PreAuth_EMV(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber, final String totalAmount,
							final String baseAmount, final String phoneNumber, final String emailId, final String notes,
							final String tvr, final String tsi, String tipAmount) {
		// Same checks and duplicate record as CreditSale_EMV, with a blank tip replaced by "0"
		// below.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				if(tipAmount.trim().length() == 0)
					tipAmount = "0";

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// A true first flag makes this the EMV pre-authorisation path. The fee flag is
				// false and the custom fields are empty.
				cardSaleClient.sendEmvSale(true,false, walletId, sessionToken, receiptNumber,
						this.device.cardholderName,this.device.expiryDate, totalAmount,baseAmount, phoneNumber, emailId,
						notes,this.device.maskedPan, this.device.encryptedTrack, this.device.appIdentifier, this.device.certificate, this.device.applicationName,  "", "", "",
						"", "", "", tvr, tsi, "","",tipAmount,false,
						"","","","","");
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void SaleWithCash_EMV(final Handler cardSaleManager, String walletId, final String sessionToken, final String receiptNumber, final String totalAmount,
								 final String baseAmount, final String phoneNumber, final String emailId, final String notes,
								 final String cashAmount, final String tvr, final String tsi, String tipAmount, final String customField1, final String customField2,
								 final String customField3, final String customField4, final String customField5) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleManager == null) {
			error = "Invalid Handler.";
		} else if(device == null){
			error = "MswipeWisePadDevice initialization is required before calling this method.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				if (Objects.equals(CryptoHelper.getLastAmount(), totalAmount)
						&& Objects.equals(CryptoHelper.getLastMaskedPan(), this.device.maskedPan)
						&& Objects.equals(CryptoHelper.getLastKsn(), this.device.ksn)) {
					error = "Duplicate transactions exceeds, please execute the transaction by using the card again.";
					Message msg = new Message();
					Bundle b = new Bundle();
					String hdr = "<Result>";
					String status = "<status>False</status>";
					hdr += status;
					String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
					hdr += error1;
					hdr += "</Result>";
					b.putString("response", hdr);
					msg.setData(b);
					cardSaleManager.sendMessage(msg);
					return;
				}

				CryptoHelper.setLastAmount(totalAmount);
				CryptoHelper.setLastMaskedPan(this.device.maskedPan);
				CryptoHelper.setLastKsn(this.device.ksn);

				CardSaleClient cardSaleClient = new CardSaleClient(appContext,
						cardSaleManager);

				// Here the tip is defaulted after the client is built, but the client does not
				// receive tipAmount until the call below, so the order has no effect.
				if(tipAmount.trim().length() == 0)
					tipAmount = "0";

				// A true second flag with cashAmount in the first slot after applicationName.
				cardSaleClient.sendEmvSale(false,true, walletId, sessionToken, receiptNumber,
						this.device.cardholderName,this.device.expiryDate, totalAmount,baseAmount, phoneNumber, emailId,
						notes,this.device.maskedPan, this.device.encryptedTrack, this.device.appIdentifier, this.device.certificate, this.device.applicationName,  cashAmount, "", "", "", "",
						"", tvr, tsi, "","",tipAmount,false,
						customField1,customField2,customField3,customField4,customField5);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleManager.sendMessage(msg);
		}
	}

	public void UploadCardSaleSignature(final Handler cardSaleReceiptManager, String walletId, final String sessionToken, final String lastFourDigits,
										final String amount, final String standId, byte[] imageData, final String tvr, final String tsi,
										final boolean pinRequired) {
		// No reader check, since nothing here reads the manager. The MAC check must still pass
		// before anything is uploaded.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cardSaleReceiptManager == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			// Set outside the try in this method, so the catch covers only building and running
			// the upload.
			SessionConfig.merchantSecret = deviceMacAddress;
			try {
				ReceiptUploadManager receiptUploader = new ReceiptUploadManager(
						appContext, cardSaleReceiptManager);

				// imageData goes to the uploader unchanged, with no local null or size check.
				receiptUploader.uploadReceipt(walletId, sessionToken, lastFourDigits, amount, standId,
						imageData, tvr, tsi, pinRequired);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cardSaleReceiptManager.sendMessage(msg);
		}
	}

	public void AutoReversalCardSaleTrx(final Handler AutoReversalManager, String walletId, final String sessionToken, final String formattedDate,
										final String amount, final String lastFourDigits, final String standId, final String f055Tag, final String offlineDeclineTag) {
		// Same validation and MAC check as the other non-card calls. The reversal is not recorded
		// in the duplicate record.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (AutoReversalManager == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				CardSaleAutoReversal cardSaleReversal = new CardSaleAutoReversal(appContext, AutoReversalManager);

				// f055Tag and offlineDeclineTag are forwarded unchanged; this controller does not
				// build or inspect them.
				cardSaleReversal.sendAutoReversal(walletId, sessionToken, formattedDate, amount, lastFourDigits, standId, f055Tag,offlineDeclineTag);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			AutoReversalManager.sendMessage(msg);
		}
	}

	public void BankSaleTrx(final Handler bankSaleHandler, String walletId, final String sessionToken, final String receiptNumber,
							final String phoneNumber, final String emailId,
							final String amount, final String notes, final String chequeDate, final String chequeNumber) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (bankSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Cheque and cash sales share SaleTransaction and differ only in submitCheque
				// versus submitCash. Neither uses the reader, so there is no device check or
				// duplicate record.
				SaleTransaction bankSale = new SaleTransaction(appContext, bankSaleHandler);
				// chequeDate and chequeNumber are passed through with no format check here.
				bankSale.submitCheque(walletId, sessionToken, receiptNumber, phoneNumber, emailId, amount, notes, chequeDate, chequeNumber);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			bankSaleHandler.sendMessage(msg);
		}
	}

	public void CashSaleTrx(final Handler cashSaleHandler, String walletId, final String sessionToken, final String receiptNumber,
							final String phoneNumber, final String emailId,
							final String amount, final String notes) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cashSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				SaleTransaction cashSale = new SaleTransaction(appContext, cashSaleHandler);
				// Same class as the cheque path, called without cheque fields.
				cashSale.submitCash(walletId, sessionToken, receiptNumber, phoneNumber, emailId, amount, notes);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cashSaleHandler.sendMessage(msg);
		}
	}

	public void UploadCashSignature(final Handler cashSignatureHandler, String walletId, final String sessionToken, final String invoiceNumber,
									final String voucherNumber,	byte[] imageData) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (cashSignatureHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			SessionConfig.merchantSecret = deviceMacAddress;
			try {
				// A different uploader from the card receipt path, keyed by invoice and voucher
				// numbers instead of card digits and amount.
				ReceiptUploader receiptUploader = new ReceiptUploader(
						appContext, cashSignatureHandler);

				receiptUploader.uploadReceipt(walletId, sessionToken, invoiceNumber, voucherNumber, imageData);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			cashSignatureHandler.sendMessage(msg);
		}
	}

	public void Get_VoidCardSaleTrx(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
									final String amount, final String lastFourDigits) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// This lookup differs from Get_RefundTrx only in that refundFlag is left unset.
				VoidCardSaleRequest voidCardSaleRequest = new VoidCardSaleRequest(appContext, voidCardSaleHandler);

				voidCardSaleRequest.sendVoidCardSale(walletId, sessionToken, formattedDate, amount, lastFourDigits);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			// Void and refund paths wrap the error in <VoidResult> instead of <Result>, so code
			// parsing these handlers must expect that root.
			String hdr = "<VoidResult>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</VoidResult>";
			b.putString("response", hdr);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void Set_VoidCardSaleTrx(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
									final String amount, final String lastFourDigits, final String standId, final String voucherNumber) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				VoidTrxRequest voidTrxRequest = new VoidTrxRequest(appContext, voidCardSaleHandler);

				// Both flags false means a plain void. Set_PreauthTrxCompletion sends true, false
				// and Set_RefundTrx sends false, true through this same class, and every caller
				// here passes an empty last argument.
				voidTrxRequest.sendVoidTrx(false,false, walletId, sessionToken, formattedDate, amount, lastFourDigits, standId, voucherNumber,"");

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<VoidResult>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</VoidResult>";
			b.putString("response", hdr);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void Get_PreauthDetailsForCompletion(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
												final String amount, final String lastFourDigits) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				PreauthDetailsRequest preauthorizationRequest = new PreauthDetailsRequest(appContext, voidCardSaleHandler);

				// The argument order differs from the other requests: sessionToken comes first and
				// walletId last.
				preauthorizationRequest.sendRequest(sessionToken,lastFourDigits,amount, formattedDate, walletId);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			// This is the one failure path without the markup string. It posts a boolean "status"
			// of false and the text under "errMsg", so its handler must read different keys.
			b.putBoolean("status", false);
			b.putString("errMsg",error);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void Set_PreauthTrxCompletion(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
										 final String amount, final String lastFourDigits, final String standId, final String voucherNumber) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Completion reuses the void request class rather than a dedicated one; the first
				// flag below selects it.
				VoidTrxRequest voidTrxRequest = new VoidTrxRequest(appContext, voidCardSaleHandler);

				voidTrxRequest.sendVoidTrx(true,false, walletId, sessionToken, formattedDate, amount, lastFourDigits, standId, voucherNumber,"");

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<VoidResult>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</VoidResult>";
			b.putString("response", hdr);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void Get_RefundTrx(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
							  final String amount, final String lastFourDigits) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				VoidCardSaleRequest voidCardSaleRequest = new VoidCardSaleRequest(appContext, voidCardSaleHandler);
				// Set before the send so the request reads it; otherwise this would behave exactly
				// like Get_VoidCardSaleTrx.
				voidCardSaleRequest.refundFlag = true;
				voidCardSaleRequest.sendVoidCardSale(walletId, sessionToken, formattedDate, amount, lastFourDigits);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<VoidResult>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</VoidResult>";
			b.putString("response", hdr);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void Set_RefundTrx(final Handler voidCardSaleHandler, String walletId, final String sessionToken, final String formattedDate,
							  final String amount, final String lastFourDigits, final String standId, final String voucherNumber) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (voidCardSaleHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				VoidTrxRequest voidTrxRequest = new VoidTrxRequest(appContext, voidCardSaleHandler);
				// Refund is marked twice: through this public field and through the second flag of
				// sendVoidTrx.
				voidTrxRequest.refundFlag = true;
				voidTrxRequest.sendVoidTrx(false,true, walletId, sessionToken, formattedDate, amount, lastFourDigits, standId, voucherNumber,"");

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<VoidResult>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</VoidResult>";
			b.putString("response", hdr);
			msg.setData(b);
			voidCardSaleHandler.sendMessage(msg);
		}
	}

	public void AuthenticateMerchant(final Handler loginHandler, String userId, final String password) {
		// Password length must be 6 to 10 characters inclusive. For example, "abc12" (5) gets the
		// minimum-length message, an 11-character password gets the range message, and "secret"
		// (6) passes.
		String msg = "";
		if (userId.equals("")) {
			msg = "Please enter a valid User Id and Password.";
		} else if (password.equals("")) {
			msg = "Please enter a valid User Id and Password.";
		} else if (password.length() < 6) {
			msg = "Minimum length of the password should be 6 characters.";
		} else if (password.length() > 10) {
			msg = "Length of the password should be between 6 and 10 characters.";
		} else if (loginHandler == null) {
			msg = "Invalid Handler.";
		}

		if(msg.length() == 0){
			// The user id stands in for the wallet id here, so on LABS the fixed identifiers in
			// checkDeviceMac apply when the user id equals one of those values.
			msg = checkDeviceMac(userId);
		}

		if (msg.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				LoginTask loginTask = new LoginTask(appContext, loginHandler);

				loginTask.sendLoginRequest(userId, password);

			} catch (Exception e) {
				msg = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (msg.length() > 0) {
			// Named message because msg already holds the error text.
			Message message = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error = "<ErrMsg>"+msg+"</ErrMsg> ";
			hdr += error;
			hdr += "</Result>";
			b.putString("response", hdr);
			message.setData(b);
			loginHandler.sendMessage(message);
		}
	}

	public void LastTrxStatus(final Handler lstTrxStatusHandler, String walletId, final String sessionToken) {
		String error = "";
		// Same session, wallet and handler checks as the other non-card calls.
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (lstTrxStatusHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Only walletId and sessionToken are sent, and the handler is handed to
				// TransactionTask.
				TransactionTask transactionTask = new TransactionTask(appContext, lstTrxStatusHandler);

				transactionTask.sendTransaction(walletId, sessionToken);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			lstTrxStatusHandler.sendMessage(msg);
		}
	}

	public void ResentReceipt(final Handler resentReceiptHandler, String walletId, final String sessionToken, final String amount,
							  final String lastFourDigits, final String standId) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (resentReceiptHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;

				// The receipt is identified by amount, last four digits and standId. Nothing
				// beyond the common checks is validated locally.
				ReceiptResender receiptResenderTask = new ReceiptResender(
						appContext, resentReceiptHandler);

				receiptResenderTask.resendReceipt(walletId, sessionToken, amount,
						lastFourDigits, standId);

			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			resentReceiptHandler.sendMessage(msg);
		}
	}

	public void getCardHistory(final Handler CardHistoryHandler, String walletId, final String sessionToken) {
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (CardHistoryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// The card, cash and bank history calls below differ only in the request class
				// they build.
				CardHistoryRequest cardHistoryTask = new CardHistoryRequest(appContext, CardHistoryHandler);

				cardHistoryTask.sendRequest(walletId, sessionToken);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			CardHistoryHandler.sendMessage(msg);
		}
	}

	public void getEmiDetails(final Handler emiDetialHandler, String walletId, final String sessionToken, final String cardBin, final String transactionAmount){
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (emiDetialHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// The request goes through CardSaleHistoryManager.sendSaleHistoryRequest, which
				// receives cardBin and transactionAmount after the wallet id and token, with no
				// local check on either.
				CardSaleHistoryManager emiDetailsTask = new CardSaleHistoryManager(appContext, emiDetialHandler);
				emiDetailsTask.sendSaleHistoryRequest(walletId,sessionToken,cardBin,transactionAmount);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			emiDetialHandler.sendMessage(msg);
		}
	}

	public void getCashHistory(final Handler CashHistoryHandler, String walletId, final String sessionToken){
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (CashHistoryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Same flow as getCardHistory with the cash request class.
				CashHistoryRequest cashHistoryTask = new CashHistoryRequest(appContext, CashHistoryHandler);
				cashHistoryTask.sendRequest(walletId, sessionToken);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			CashHistoryHandler.sendMessage(msg);
		}
	}

	public void getBankHistory(final Handler BankHistoryHandler, String walletId, final String sessionToken){
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (BankHistoryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Same flow as getCardHistory with the bank request class.
				BankHistoryRequest bankHistoryTask = new BankHistoryRequest(appContext, BankHistoryHandler);
				bankHistoryTask.sendRequest(walletId, sessionToken);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			BankHistoryHandler.sendMessage(msg);
		}
	}

	public void getCardSummary(final Handler CardSummaryHandler, String walletId, final String sessionToken, final String mSelectedDate){

		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (CardSummaryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// mSelectedDate is forwarded unchanged. The cash and bank summaries below follow
				// the same pattern with their own request classes.
				CardSummaryRequest cardSummaryTask = new CardSummaryRequest(appContext, CardSummaryHandler);

				cardSummaryTask.sendRequest(walletId, sessionToken, mSelectedDate);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			CardSummaryHandler.sendMessage(msg);
		}
	}

	public void getCashSummary(final Handler CashSummaryHandler, String walletId, final String sessionToken, final String mSelectedDate){

		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (CashSummaryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Same flow as getCardSummary with the cash request class.
				CashSummaryRequest cashSummaryTask = new CashSummaryRequest(appContext, CashSummaryHandler);
				cashSummaryTask.sendRequest(walletId, sessionToken, mSelectedDate);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			CashSummaryHandler.sendMessage(msg);
		}
	}

	public void getBankSummary(final Handler BankSummaryHandler, String walletId, final String sessionToken, final String mSelectedDate){

		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (BankSummaryHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				// Same flow as getCardSummary with the bank request class.
				BankSummaryRequest bankSummaryTask = new BankSummaryRequest(appContext, BankSummaryHandler);
				bankSummaryTask.sendRequest(walletId, sessionToken, mSelectedDate);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			BankSummaryHandler.sendMessage(msg);
		}
	}

	public void ChangePassword(final Handler changePwdHandler, String oldPass, String newPass, String walletId, final String sessionToken){
		// Unlike AuthenticateMerchant, no length rule is applied to oldPass or newPass; only the
		// session, wallet and handler checks run.
		String error = "";
		if (sessionToken.length() == 0) {
			error = "Invalid Session tokenizer.";
		} else if (walletId.length() == 0) {
			error = "Invalid Reference Id";
		} else if (changePwdHandler == null) {
			error = "Invalid Handler.";
		}

		if (error.length() == 0) {
			error = checkDeviceMac(walletId);
		}

		if (error.length() == 0) {
			try {
				SessionConfig.merchantSecret = deviceMacAddress;
				ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(appContext, changePwdHandler);

				// Both passwords are passed ahead of the wallet id and token, an order that
				// differs from the other requests.
				changePasswordRequest.sendRequest(oldPass, newPass, walletId, sessionToken);
			} catch (Exception e) {
				error = "Data encryption error.";
				e.printStackTrace();
			}
		}

		if (error.length() > 0) {
			Message msg = new Message();
			Bundle b = new Bundle();
			String hdr = "<Result>";
			String status = "<status>False</status>";
			hdr += status;
			String error1 = "<ErrMsg>"+error+"</ErrMsg> ";
			hdr += error1;
			hdr += "</Result>";
			b.putString("response", hdr);
			msg.setData(b);
			changePwdHandler.sendMessage(msg);
		}
	}

}
