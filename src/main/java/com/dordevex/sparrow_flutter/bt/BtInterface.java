/*
 * Declares six callbacks, each handed the broadcast Intent of one Bluetooth event; implementers
 * decide how to react.
 */
package com.dordevex.sparrow_flutter.bt;

import android.content.Intent;

public interface BtInterface {
    public void btFoundDevice(Intent intent);
    public void btBondStatusChange(Intent intent);
    public void btStatusChanged(Intent intent);
    public void btPairingRequest(Intent intent);
    public void btStartDiscovery(Intent intent);
    public void btFinishDiscovery(Intent intent);

}
