// Stand-in for the card reader SDK's BluetoothStruct (a device SDK): one device found by a scan.
package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;

public class BluetoothStruct {

    private final String mac;

    public BluetoothStruct(String name, String mac, BluetoothDevice device) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
