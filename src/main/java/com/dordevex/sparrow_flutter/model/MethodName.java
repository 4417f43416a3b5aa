/*
 * Method-name strings sent from Flutter over the method channel; FlutterPlugin.onMethodCall
 * switches on these values to choose a handler.
 */
package com.dordevex.sparrow_flutter.model;

public class MethodName {
    public static final String ENABLE_BLUE = "enableBlue";
    public static final String GET_BLUE_LIST = "getBlueList";
    public static final String IS_ENABLE_BLUE = "isEnable";
    public static final String SEARCH_BLE = "search_ble";
    public static final String PRINT_PIC = "print_pic";
    public static final String PRINT_PDF = "print_pdf";
    public static final String DISABLE_BLUE = "disableBlue";
    public static final String PDA_SCAN = "pda_scan";


}
