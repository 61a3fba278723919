package com.raldario.bissa.Printer;

// The printer is a device: this class only opens it through UsbManager and records whether it
// could; nothing is printed from here.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;

public class PrinterDevice {

    public static boolean printerConfiguredAndPlugged = false;
    // kept so the opened device is not closed when the connection is collected
    static UsbDeviceConnection connection;
    private static PrinterDevice printer;
    Context context;

    private PrinterDevice(Context context) {
        this.context = context.getApplicationContext();
        // registered once with the single instance: the answers to every permission request
        IntentFilter filter = new IntentFilter(Usb_Printer.ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(Usb_Printer.mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(Usb_Printer.mUsbReceiver, filter);
        }
    }

    public static PrinterDevice getPrinter(Context context) {
        if (printer == null) {
            printer = new PrinterDevice(context);
        }
        return printer;
    }

    public void openUsbDevice() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> devices = manager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            printerConfiguredAndPlugged = false;
            return;
        }
        UsbDevice device = devices.next();
        if (manager.hasPermission(device)) {
            open(manager, device);
        } else {
            // Mutable so the system can add the device and the answer to the intent; the package
            // makes it explicit, which a mutable PendingIntent needs from API 34 on.
            Intent answer = new Intent(Usb_Printer.ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE));
        }
    }

    /** Opens the device that the app may use, and records whether it could. */
    static void open(UsbManager manager, UsbDevice device) {
        connection = manager.openDevice(device);
        printerConfiguredAndPlugged = connection != null;
        Log.d("PrinterDevice", "printer opened: " + printerConfiguredAndPlugged);
    }
}
