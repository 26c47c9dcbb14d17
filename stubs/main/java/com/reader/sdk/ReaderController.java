/*
 * Stand-in for the card reader's SDK (a Bluetooth device that no registry serves). It is not a
 * reader: each command answers at once with the event a reader gives for it, and what a card
 * holds (swipe data, PIN block, chip data) is played through the public field listener.
 */
package com.reader.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mivanor.wisepad.sdk.tlv.TlvEntry;
import com.mivanor.wisepad.sdk.tlv.TlvParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class ReaderController {

    public enum CheckCardMode {SWIPE_OR_INSERT}

    public enum EmvOption {START}

    public enum CurrencySymbol {RUPEE}

    public enum TransactionType {GOODS}

    // The constants below keep the order of the SDK listener enums they are mapped to by ordinal.
    public enum CheckResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR
    }

    public enum PinResult {ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN, WRONG_PIN_LENGTH, INCORRECT_PIN}

    public enum DisplayMessage {
        AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_PIN, INCORRECT_PIN,
        INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE,
        TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED,
        PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY, SELECT_ACCOUNT, ENTER_AMOUNT,
        INSERT_OR_TAP_CARD, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED
    }

    public enum BatteryState {LOW, CRITICALLY_LOW}

    public enum ErrorCode {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2,
        FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED
    }

    public enum TransactionStatus {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, APPLICATION_BLOCKED,
        ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA, NO_EMV_APPS
    }

    /** Reader events, as the SDK's forwarder receives them. */
    public interface ReaderListener {
        void onWaitingForCard();

        void onReturnCheckCardResult(CheckResult result, Hashtable<String, String> decodeData);

        void onRequestSetAmount();

        void onReturnAmountConfirmResult(boolean isConfirmed);

        void onRequestSelectApplication(ArrayList<String> appList);

        void onRequestPinEntry();

        void onReturnPinEntryResult(PinResult result, Hashtable<String, String> pinData);

        void onRequestTerminalTime();

        void onRequestFinalConfirm();

        void onRequestCheckServerConnectivity();

        void onRequestOnlineProcess(String tlv);

        void onRequestReversal();

        void onReturnBatchData(String tlv);

        void onRequestDisplayText(DisplayMessage message);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

        void onBatteryLow(BatteryState state);

        void onBluetoothDetected();

        void onBluetoothConnected(BluetoothDevice device);

        void onBluetoothDeviceNotFound();

        void onBluetoothDisconnected();

        void onError(ErrorCode error);

        void onReturnCancelCheckCardResult(boolean isCancelled);

        void onReturnTransactionResult(TransactionStatus status);
    }

    private static ReaderController instance;

    public ReaderListener listener;
    private BluetoothDevice connected;
    private boolean waitingForCard;
    public int selectedApplication = -1;

    public static synchronized ReaderController getInstance(Context context, ReaderListener listener) {
        if (instance == null) {
            instance = new ReaderController();
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * The options are ignored here, and no card result ever follows from this call. A reader
     * reports the card through onReturnCheckCardResult once one is swiped or inserted; in this
     * stub, that call is left to whatever drives the public listener.
     */
    public void checkCard(Hashtable<String, Object> options) {
        waitingForCard = true;
        listener.onWaitingForCard();
    }

    public void cancelCheckCard() {
        listener.onReturnCancelCheckCardResult(waitingForCard);
        waitingForCard = false;
    }

    public void startPinEntry(Hashtable<String, Object> options) {
        listener.onRequestPinEntry();
    }

    public void startEmv(Hashtable<String, Object> options) {
        listener.onRequestSetAmount();
    }

    public void setAmount(String amount, String cashback, String currencyCode, TransactionType type, CurrencySymbol[] symbols) {
        listener.onReturnAmountConfirmResult(amount != null && amount.matches("\\d+(\\.\\d{1,2})?"));
    }

    public void selectApplication(int index) {
        selectedApplication = index;
    }

    public void cancelSelectApplication() {
        selectedApplication = -1;
        listener.onReturnTransactionResult(TransactionStatus.CANCEL);
    }

    /** The host's answer to the online request: approved only when its tag 8A holds "00". */
    public void setAmount(String onlineResult) {
        TlvEntry responseCode = TlvParser.findTag(TlvParser.parse(onlineResult), "8A");
        boolean approved = responseCode != null && responseCode.value.equals("3030");
        listener.onReturnTransactionResult(approved ? TransactionStatus.APPROVED : TransactionStatus.DECLINED);
    }

    public void connectBluetooth(BluetoothDevice device) {
        connected = device;
        listener.onBluetoothConnected(device);
    }

    /** Connects the first paired device whose name starts with one of the given names. */
    public void connectBluetooth(String[] deviceNames) {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            for (String name : deviceNames) {
                if (device.getName() != null && device.getName().startsWith(name)) {
                    listener.onBluetoothDetected();
                    connectBluetooth(device);
                    return;
                }
            }
        }
        listener.onBluetoothDeviceNotFound();
    }

    public void disconnectBluetooth() {
        if (connected != null) {
            connected = null;
            listener.onBluetoothDisconnected();
        }
    }

    public boolean isDevicePresent() {
        return connected != null;
    }

    public void getDeviceInfo() {
        if (connected == null) {
            listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED);
            return;
        }
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("bluetoothAddress", connected.getAddress());
        listener.onReturnDeviceInfo(info);
    }

    /** Drops the link and any command in progress. */
    public void reset() {
        waitingForCard = false;
        selectedApplication = -1;
        disconnectBluetooth();
    }

    /**
     * Empty in this stub, so the time reaches no device and no further event follows. The reader
     * SDK passes it on to the connected reader.
     */
    public void sendTerminalTime(String time) {
    }

    /**
     * Empty in this stub, so the confirmation is dropped rather than sent to a reader.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
    }

    /**
     * Empty in this stub, so the connectivity answer is dropped rather than sent to a reader.
     */
    public void sendServerConnectivity(boolean isConnected) {
    }
}
