/*
 * Tests MswipeWisepadController against ReaderController: Bluetooth connection by device or by
 * paired name, card checks for swipes and their PIN rules, and the chip flow through online
 * processing and reversal. Harness feeds reader events and records each listener call in events as
 * an array whose element 0 is the callback name and whose later elements are its arguments; last
 * returns the latest one for a name, or null. setUp links a fresh controller to the listener,
 * resets it and clears the log, so each test starts with no reader linked and no events.
 */
package com.mivanor.wisepad.sdk;

import static com.mivanor.wisepad.sdk.Harness.events;
import static com.mivanor.wisepad.sdk.Harness.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.CheckCardResult;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.PinEntry;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.PinEntryResult;
import com.mivanor.wisepad.sdk.MswipeWisePadDeviceListener.TransactionResult;
import com.reader.sdk.ReaderController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reader link, swipe read and chip read: the controller with the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    private MswipeWisepadController controller;

    @Before
    public void setUp() throws Exception {
        controller = Harness.controller(null);
        controller.initMswipeWisePadDevice(Harness.deviceListener());
        controller.resetWisePadSwiperController();
        // Clears events recorded during setup so that the assertNull checks see only this test's
        // calls.
        events.clear();
    }

    @Test
    public void readerLinkConnectsByDeviceOrPairedNameAndDisconnects() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Connecting by device object reports that same device to the listener and marks the
        // reader present.
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
        controller.startBTv2(reader);
        assertEquals(reader, last("onBTv2Connected")[1]);
        assertTrue(controller.isDevicePresent());

        controller.getDeviceInfo();
        // Device info carries the linked device's address under bluetoothAddress.
        assertEquals("00:11:22:33:44:55", ((Hashtable<?, ?>) last("onReturnDeviceInfo")[1]).get("bluetoothAddress"));

        controller.stopBTv2();
        assertTrue(last("onBTv2Disconnected") != null);
        assertFalse(controller.isDevicePresent());

        // A by-name connection with no bonded device reports not found instead of connecting.
        controller.startBTv2(new String[] {"WisePad", "WP"});
        assertTrue(last("onBTv2DeviceNotFound") != null);

        // With BLUETOOTH_CONNECT granted and one bonded device named "WP2-4466", the same name
        // list now connects to that device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(paired).setName("WP2-4466");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        controller.startBTv2(new String[] {"WisePad", "WP"});
        assertEquals(paired, last("onBTv2Connected")[1]);

        // Resetting also ends the link, as isDevicePresent shows.
        controller.resetWisePadSwiperController();
        assertFalse(controller.isDevicePresent());
    }

    @Test
    public void swipeWithPinBinAsksPinThenReportsTheCard() {
        // checkCard only announces waiting; the card arrives through Harness.swipe.
        controller.checkCard();
        assertTrue(last("onWaitingForCard") != null);

        // A PAN starting 512652 asks for the magnetic-card PIN first, and the card result is held
        // back until the PIN result arrives.
        Harness.swipe("512652******1234");
        assertEquals(PinEntry.PIN_ENTRY_MAGCARD, last("onRequestPinEntry")[1]);
        assertNull("the card result waits for the PIN", last("onReturnCheckCardResult"));

        // The PIN result passes its epb and ksn on as the second and third arguments, after which
        // the held card result arrives with expiry and cardholder name from the swipe.
        Hashtable<String, String> pin = new Hashtable<String, String>();
        pin.put("epb", "0A1B2C3D4E5F6071");
        pin.put("ksn", "FFFF0000000000A1");
        Harness.reader().onReturnPinEntryResult(ReaderController.PinResult.ENTERED, pin);
        assertArrayEquals(new Object[] {"onReturnPinEntryResult", PinEntryResult.ENTERED, "0A1B2C3D4E5F6071", "FFFF0000000000A1"},
                last("onReturnPinEntryResult"));
        Object[] card = last("onReturnCheckCardResult");
        assertEquals(CheckCardResult.MCR, card[1]);
        assertEquals("1225", ((Hashtable<?, ?>) card[2]).get("expiryDate"));
        assertEquals("DOE/JANE", ((Hashtable<?, ?>) card[2]).get("cardholderName"));

        // A swipe whose PIN entry is cancelled leaves nothing behind for the chip card that follows.
        Harness.swipe("512652******1234");
        // Swipe, cancelled PIN, then a chip-card result: the chip's PIN request is a plain
        // PIN_ENTRY, and a PIN entered for it releases no stale swipe result.
        Harness.reader().onReturnPinEntryResult(ReaderController.PinResult.CANCEL, null);
        Harness.reader().onReturnCheckCardResult(ReaderController.CheckResult.ICC, null);
        events.clear();
        Harness.reader().onRequestPinEntry();
        assertEquals(PinEntry.PIN_ENTRY, last("onRequestPinEntry")[1]);
        Harness.reader().onReturnPinEntryResult(ReaderController.PinResult.ENTERED, pin);
        assertNull(last("onReturnCheckCardResult"));

        // Cancelling while a check is running reports true; a second cancel with nothing to cancel
        // reports false.
        controller.checkCard();
        controller.cancelCheckCard();
        assertEquals(true, last("onReturnCancelCheckCardResult")[1]);
        controller.cancelCheckCard();
        assertEquals(false, last("onReturnCancelCheckCardResult")[1]);
    }

    @Test
    public void swipeRulesAmexChipServiceCodeBadSwipeAndPinRanges() {
        // A PAN starting 37 gets MCR_AMEXCARD rather than MCR.
        Harness.swipe("371234*****1234");
        assertEquals(CheckCardResult.MCR_AMEXCARD, last("onReturnCheckCardResult")[1]);

        // With service code 201 the controller asks for the chip instead of accepting the swipe.
        Harness.swipe("411111******1111", "201", "2512", "76", "37");
        assertEquals(CheckCardResult.SERVICECODE_FAIL_USE_CHIPCARD, last("onReturnCheckCardResult")[1]);

        // After the reader said NOT_ICC, the same chip card may be swiped.
        Harness.reader().onReturnCheckCardResult(ReaderController.CheckResult.NOT_ICC, null);
        Harness.swipe("411111******1111", "201", "2512", "76", "37");
        assertEquals(CheckCardResult.MCR, last("onReturnCheckCardResult")[1]);

        // An empty last swipe argument gives BAD_SWIPE with no card table, while an empty fourth
        // argument still gives MCR.
        Harness.swipe("411111******1111", "101", "2512", "76", "");
        assertEquals(CheckCardResult.BAD_SWIPE, last("onReturnCheckCardResult")[1]);
        assertNull(last("onReturnCheckCardResult")[2]);
        Harness.swipe("411111******1111", "101", "2512", "", "37");
        assertEquals("a track 2 alone is enough", CheckCardResult.MCR, last("onReturnCheckCardResult")[1]);

        events.clear();
        // A BIN inside a range and a service code ending in 0 each lead to a PIN request; a card
        // with neither goes straight to MCR.
        Harness.swipe("601120******1234");
        assertTrue("a range BIN asks for the PIN", last("onRequestPinEntry") != null);
        Harness.swipe("411111******1111", "120", "2512", "76", "37");
        assertTrue("a service code ending in 0 asks for the PIN", last("onRequestPinEntry") != null);
        events.clear();
        Harness.swipe("411111******1111");
        assertNull(last("onRequestPinEntry"));
        assertEquals(CheckCardResult.MCR, last("onReturnCheckCardResult")[1]);
    }

    @Test
    public void chipReadGivesOnlineFieldsAndTheHostResult() {
        // The chip flow runs startEmv, the amount request, setAmount with "150.00" and "0356", and
        // the application choice, which reaches the reader's selectedApplication field.
        controller.startEmv();
        assertTrue(last("onRequestSetAmount") != null);
        controller.setAmount("150.00", "0356");
        assertEquals(true, last("onReturnAmountConfirmResult")[1]);
        controller.selectApplication(1);
        assertEquals(1, ReaderController.getInstance(null, null).selectedApplication);

        // Inserting the card drives the reader to the online request, whose map carries the chip
        // data's fields under the keys checked below.
        Harness.insert("4761739001010119");
        @SuppressWarnings("unchecked")
        HashMap<String, String> online = (HashMap<String, String>) last("onRequestOnlineProcess")[1];
        assertEquals("DOE/JOHN", online.get("CardHolderName"));
        assertEquals("A0000000031010", online.get("AppIdentifier"));
        assertEquals("0000008000", online.get("TVR"));
        assertEquals("E800", online.get("TSI"));
        assertEquals("VISA CREDIT", online.get("ApplicationName"));
        assertEquals("4761739001010119", online.get("CreditCardNo"));
        assertEquals("1225", online.get("ExpiryDate"));
        assertEquals("1122334455667788", online.get("Certif"));
        String chip = Harness.chipData("4761739001010119");
        // TlvDataCoAndC3 is the chip data from the first "C00A" to its end.
        assertEquals(chip.substring(chip.indexOf("C00A")), online.get("TlvDataCoAndC3"));

        // The host reply 8A023030 ends as APPROVED, 8A023035 as DECLINED with "E1" as a further
        // argument.
        controller.sendOnlineProcessResult("8A023030");
        assertEquals(TransactionResult.APPROVED, last("onReturnTransactionResult")[1]);
        controller.sendOnlineProcessResult("8A023035");
        assertArrayEquals(new Object[] {"onReturnTransactionResult", TransactionResult.DECLINED, "E1"}, last("onReturnTransactionResult"));
    }

    @Test
    public void reversalFlaggedBeforeADeclineReportsAutoReversal() {
        // The reader reports a chip card first; a reversal request before the host reply turns the
        // next decline into AUTO_REVERSAL_TRX, still with "E1".
        Harness.reader().onReturnCheckCardResult(ReaderController.CheckResult.ICC, null);
        controller.startEmv();
        Harness.reader().onRequestReversal();
        controller.sendOnlineProcessResult("8A023035");
        assertArrayEquals(new Object[] {"onReturnTransactionResult", TransactionResult.AUTO_REVERSAL_TRX, "E1"}, last("onReturnTransactionResult"));

        // A new chip card clears the flag; a cancelled selection then ends as CANCEL.
        Harness.reader().onReturnCheckCardResult(ReaderController.CheckResult.ICC, null);
        // After a fresh chip-card result, cancelling application selection ends the transaction as
        // CANCEL rather than as a reversal.
        controller.cancelSelectApplication();
        assertEquals(TransactionResult.CANCEL, last("onReturnTransactionResult")[1]);
    }
}
