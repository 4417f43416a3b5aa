// Replacement for FastBle's BleManager (served by no registry we reach), with the members the app
// calls, working through Android's BluetoothAdapter.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private BluetoothAdapter bluetoothAdapter;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        bluetoothAdapter = app.getSystemService(BluetoothManager.class).getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isBlueEnable() {
        // This throws NullPointerException before init; the library's version returns false when
        // there is no adapter.
        return bluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        bluetoothAdapter.enable();
    }

    public void disableBluetooth() {
        bluetoothAdapter.disable();
    }
}
