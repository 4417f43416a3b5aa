/*
 * Holds process-wide static state shared between screens. btAddress stays null until a device is
 * chosen.
 */
package com.dordevex.sparrow_flutter.base;

public class AppInfo {
    /** The printer's Bluetooth address, chosen on the search screen; print jobs read it. */
    public static String btAddress;
}
