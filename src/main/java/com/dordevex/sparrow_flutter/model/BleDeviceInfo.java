/*
 * Package-private pair of a device name and its MAC address string.
 */
package com.dordevex.sparrow_flutter.model;

class BleDeviceInfo {

    String name;
    String mac;

}
