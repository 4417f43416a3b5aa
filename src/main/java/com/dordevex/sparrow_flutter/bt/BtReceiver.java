/*
 * Routes Bluetooth broadcasts to a BtInterface. The owner registers this receiver with
 * getIntentFilter(), and onReceive calls the one callback that matches each action, passing the
 * intent through unchanged. The filter and the switch list the same six actions, so adding an
 * action means changing both. The owner must unregister the receiver, since it holds the interface
 * for as long as it stays registered.
 */
package com.dordevex.sparrow_flutter.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands each Bluetooth broadcast to the matching method of its BtInterface.
 */
public class BtReceiver extends BroadcastReceiver {
    /**
     * Callbacks run where onReceive runs, which is the main thread when the receiver is registered
     * with registerReceiver without a Handler.
     */
    private final BtInterface btInterface;

    public BtReceiver(BtInterface btInterface) {
        this.btInterface = btInterface;
    }

    /**
     * Builds a new filter on every call; the caller passes it straight to registerReceiver.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the filter above, only these six actions arrive. An action with no case falls
        // through and nothing is called.
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_FOUND:
                btInterface.btFoundDevice(intent);
                break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                btInterface.btBondStatusChange(intent);
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                btInterface.btPairingRequest(intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                btInterface.btStatusChanged(intent);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                btInterface.btStartDiscovery(intent);
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                btInterface.btFinishDiscovery(intent);
                break;
        }
    }
}
