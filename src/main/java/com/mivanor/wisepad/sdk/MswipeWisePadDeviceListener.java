/*
 * Declares the callbacks a card-reader client implements to follow a payment on the device, from
 * card detection and PIN entry through online processing and the final result. It also covers
 * Bluetooth, audio, printer and terminal-setting events. The nested enums carry the outcome codes
 * these callbacks pass. Every method is abstract, so all behaviour lies in the implementing class.
 */
package com.mivanor.wisepad.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public interface MswipeWisePadDeviceListener {

    public void onWaitingForCard();

    public void onRequestInsertCard();

    /**
     * decodeData carries string key and value pairs next to the CheckCardResult; a Hashtable holds
     * no null keys or values.
     */
    public void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);

    public void onReturnStartEmvResult(StartEmvResult result, String panNo);

    public void onRequestSetAmount();

    public void onReturnAmountConfirmResult(boolean isSuccess);

    public void onRequestSelectApplication(ArrayList<String> appList);

    public void onRequestPinEntry(PinEntry pinEntry);

    public void onReturnPinEntryResult(PinEntryResult pinResult, String pin, String pinKsn);

    public void onRequestTerminalTime();

    public void onRequestCheckServerConnectivity();

    public void onRequestFinalConfirm();

    /**
     * emvData is a mutable string map handed to the implementer; its keys come from the caller.
     */
    public void onRequestOnlineProcess(HashMap<String,String> emvData);

    public void onRequestReferProcess(String arg);

    public void onRequestAdviceProcess(String out);

    public void onReturnReversalData(String arg);

    public void onReturnBatchData(HashMap<String, String> batchDataList);

    /**
     * decision arrives as plain text beside the TransactionResult constant.
     */
    public void onReturnTransactionResult(TransactionResult transactionResult, String decision);

    public void onReturnTransactionLog(String signingBlock);

    public void onRequestDisplayText(DisplayText displayText);

    public void onRequestClearDisplay();

    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

    public void onBatteryLow(BatteryStatus batteryStatus);

    public void onBTv2DeviceNotFound();

    public void onBTv2Detected();

    public void onBTv2Connected(BluetoothDevice bluetoothDevice);

    public void onBTv2Disconnected();

    /**
     * Error here is the nested enum, which hides java.lang.Error by its simple name inside this
     * interface and its implementers.
     */
    public void onError(Error error);

    public void onAudioDeviceNotFound();

    public void onBTv4Connected();

    /**
     * Receives a whole List of BluetoothDevice objects, whereas onBTv2Connected receives a single
     * device.
     */
    public void onBTv4DeviceListRefresh(List<BluetoothDevice> deviceList);

    public void onBTv4Disconnected();

    public void onBTv4ScanStopped();

    public void onBTv4ScanTimeout();

    public void onDevicePlugged();

    public void onDeviceUnplugged();

    /**
     * Each call passes an int line and a boolean isPrint flag.
     */
    public void onRequestPrinterData(int line, boolean isPrint);

    public void onReturnPrinterResult(PrinterResult printerResult);

    public void onPrinterOperationEnd();

    public void onRequestVerifyID(String arg);

    public void onReturnAmount(String arg, String arg1);

    public void onReturnEncryptDataResult(String arg, String arg1);

    public void onReturnEnableInputAmountResult(boolean arg);

    public void onReturnDisableInputAmountResult(boolean arg);

    public void onReturnPhoneNumber(PhoneEntryResult result, String arg);

    public void onReturnCancelCheckCardResult(boolean isSuccess);

    public void onReturnInjectSessionKeyResult(boolean isSuccess);

    public void onReturnEmvCardDataResult(boolean isSuccess, String arg);

    public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus arg);

    public void onReturnReadTerminalSettingResult(TerminalSettingStatus arg, String arg1);

    /**
     * Has no constants, so null is the only value a variable of this type can hold; ReferralResult
     * is the same.
     */
    public enum TransactionType {
    }

    /**
     * Passed as the result argument of onReturnCheckCardResult.
     */
    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, USE_ICC_CARD, TAP_CARD_DETECTED, KEY_ERROR, MCR_AMEXCARD, SERVICECODE_FAIL_USE_CHIPCARD;
    }

    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCEL,
        CAPK_FAIL,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        APPLICATION_BLOCKED,
        ICC_CARD_REMOVED,
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA,
        NO_EMV_APPS,
        AUTO_REVERSAL_TRX;
    }

    /**
     * The constants passed to onError.
     */
    public enum Error {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR,
        FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, COMM_LINK_UNINITIALIZED, BTV2_ALREADY_STARTED, BTV4_ALREADY_STARTED, BTV4_NOT_SUPPORTED,
        FAIL_TO_START_SERIAL;
    }

    public enum ReferralResult {
    }

    public enum TerminalSettingStatus {SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_INCORRECT, BOOTLOADER_NOT_SUPPORT}

    public enum PhoneEntryResult {ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS}

    public enum PrinterResult {SUCCESS, NO_PAPER, WRONG_CMD;}

    public enum PinEntry {PIN_ENTRY_MAGCARD, PIN_ENTRY;}

    public enum PinEntryResult {ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN, WRONG_PIN_LENGTH, INCORRECT_PIN}

    public enum BatteryStatus {LOW, CRITICALLY_LOW;}

    /**
     * Letters A to Z come first, followed by currency symbols and punctuation; this declaration
     * order fixes each constant's ordinal.
     */
    public enum CurrencyCharacter {
        A, B, C, D, E, F, G, H, I, J, K, L, M, N,
        O, P, Q, R, S, T, U, V, W, X, Y, Z,

        RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2,

        DOLLAR, SPACE, SLASH_AND_DOT, DOT,
    }

    /**
     * The constants passed to onRequestDisplayText.
     */
    public enum DisplayText {
        AMOUNT_OK_OR_NOT,
        APPROVED,
        CALL_YOUR_BANK,
        CANCEL_OR_ENTER,
        CARD_ERROR,
        DECLINED,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        PROCESSING_ERROR,
        REMOVE_CARD,
        USE_CHIP_READER,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        TRY_ANOTHER_INTERFACE,
        ONLINE_REQUIRED,
        PROCESSING,
        WELCOME,
        PRESENT_ONLY_ONE_CARD,
        CAPK_LOADING_FAILED,
        LAST_PIN_TRY,
        SELECT_ACCOUNT,
        ENTER_AMOUNT,
        INSERT_OR_TAP_CARD,
        APPROVED_PLEASE_SIGN,
        TAP_CARD_AGAIN,
        AUTHORISING,
        INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        ENTER_PIN_BYPASS;
    }

    /**
     * The constructor discards its argument, so the 0 given to SUCCESS is neither stored nor
     * readable.
     */
    public enum StartEmvResult {
        SUCCESS(0);

        private StartEmvResult(int value) {
        }
    }
}
