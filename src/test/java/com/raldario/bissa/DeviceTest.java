package com.raldario.bissa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.raldario.bissa.Printer.SomeActivity;

import org.junit.Test;

/** Job 19: plugging and unplugging the USB printer, as the system tells the manifest's PmrtReceiver. */
public class DeviceTest extends AppTest {

    @Test
    public void printerPlugAndUnplug() {
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "POS",
                "Imprimante", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        waitForToast("Imprimante connectée");
        assertTrue(SomeActivity.printerConfiguredAndPlugged);
        assertTrue(PmrtReceiver.printerJustPluged);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitForToast("Imprimante déconnectée");
        assertFalse(SomeActivity.printerConfiguredAndPlugged);
        assertFalse(PmrtReceiver.printerJustPluged);
    }
}
