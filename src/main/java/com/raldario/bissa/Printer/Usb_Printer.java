/*
 * Handles the answer to the USB permission request; a granted device is opened, and a refusal
 * marks the printer as unavailable.
 */
package com.raldario.bissa.Printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Answer to the USB permission request made by PrinterDevice.openUsbDevice
 */
public class Usb_Printer {

    public static final String ACTION_USB_PERMISSION = "com.raldario.bissa.USB_PERMISSION";

    /**
     * A static receiver that PrinterDevice registers once for ACTION_USB_PERMISSION.
     */
    public static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The device is opened only when permission was granted and the device extra is
                // present; any other answer clears the flag.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    PrinterDevice.open((UsbManager) context.getSystemService(Context.USB_SERVICE), device);
                } else {
                    PrinterDevice.printerConfiguredAndPlugged = false;
                }
            }
        }
    };
}
