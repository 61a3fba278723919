/*
 * Reacts to USB attach and detach broadcasts for the printer. A detach clears
 * PrinterDevice.printerConfiguredAndPlugged and printerJustPluged. An attach opens the USB device
 * only when Usb_Printer.mUsbReceiver is set. It then raises printerJustPluged, which
 * LoginActivity.onDestroy reads to relaunch the login screen.
 */
package com.raldario.bissa;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.raldario.bissa.Printer.PrinterDevice;
import com.raldario.bissa.Printer.Usb_Printer;

public class PmrtReceiver extends BroadcastReceiver {

    Context ctx;

    /**
     * Static so that LoginActivity can read and clear it even though the system creates a new
     * receiver instance for each broadcast.
     */
    static boolean printerJustPluged = false;
    PrinterDevice printer;
    ProgressDialog dialogWait;

    BroadcastReceiver detachReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;


        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

            PrinterDevice.printerConfiguredAndPlugged = false;
                Toast.makeText(context, "Imprimante déconnectée", Toast.LENGTH_SHORT).show();

            printerJustPluged = false;


        }

        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {

            Toast.makeText(context, "Imprimante connectée", Toast.LENGTH_SHORT).show();

            // Without a registered Usb_Printer.mUsbReceiver, an attach only shows the toast.
            if (Usb_Printer.mUsbReceiver != null) {

                asyncPrinterConfig();
            }
        }
    }

    /**
     * Uses the context saved in onReceive to get the printer, opens its USB device, and then sets
     * the flag for LoginActivity.
     */
    public void asyncPrinterConfig(){

        printer = PrinterDevice.getPrinter(ctx);

            printer.openUsbDevice();

            printerJustPluged = true;
    }


}
