/*
 * Checks two device events. A USB printer attach and detach broadcast must flip both printer flags
 * and show a toast each time. An SMS carrying a card code must fill the open card dialog. The
 * printer is added to the shadow UsbManager before the attach broadcast, and the SMS intent goes
 * straight to SmsListner.onReceive.
 */
package com.raldario.bissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;

import com.raldario.bissa.Printer.PrinterDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The USB printer as the system tells the manifest's PmrtReceiver; and the SMS that brings a card code. */
public class DeviceTest extends AppTest {

    @Test
    public void printerPlugAndUnplug() {
        // Builds a USB device record with no configurations for the shadow manager to list.
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "POS",
                "Imprimante", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true grants permission for the device, so the receiver has nothing to request.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        // The intent carries no device extra, so the printer is known only through the manager's
        // device list.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        waitForToast("Imprimante connectée");
        assertTrue(PrinterDevice.printerConfiguredAndPlugged);
        assertTrue(PmrtReceiver.printerJustPluged);

        // Detach carries no extra either, and both static flags must return to false.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitForToast("Imprimante déconnectée");
        assertFalse(PrinterDevice.printerConfiguredAndPlugged);
        assertFalse(PmrtReceiver.printerJustPluged);
    }

    @Test
    public void smsCodeFillsTheCardField() {
        TopUp t = login("ADMIN", "1234");
        t.findViewById(R.id.giftCard).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // an SMS-DELIVER PDU from +213550000000, text in UCS-2
        byte[] text = "Votre code: 1234567812345678 merci".getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0, 4, 12, (byte) 0x91, 0x12, 0x53, 0x05, 0, 0, 0, 0, 8,
                0x42, 0x10, 0x71, 0x21, 0x43, 0x65, 0, (byte) text.length});
        pdu.writeBytes(text);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // The receiver is called directly on a new instance instead of through a broadcast.
        new SmsListner().onReceive(app, sms);
        // Only the sixteen digits land in the field, without the words around them.
        assertEquals("1234567812345678", ((EditText) d.findViewById(R.id.cardCode)).getText().toString());
    }
}
