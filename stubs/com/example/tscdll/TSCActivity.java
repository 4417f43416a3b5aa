// Stand-in for TSC's printer SDK (the printer is a device). No Bluetooth I/O: each call logs, under
// the tag TSCActivity, the TSPL text it would send to the printer at the opened address.
package com.example.tscdll;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class TSCActivity {
    private static final String TAG = "TSCActivity";

    private String address;

    public void openport(String address) {
        this.address = address;
        Log.i(TAG, "open " + address);
    }

    public void clearbuffer() {
        sendcommand("CLS");
    }

    public void setup(int width, int height, int speed, int density, int sensor, int sensor_distance, int sensor_offset) {
        sendcommand("SIZE " + width + " mm, " + height + " mm");
        sendcommand((sensor == 0 ? "GAP " : "BLINE ") + sensor_distance + " mm, " + sensor_offset + " mm");
        sendcommand("SPEED " + speed);
        sendcommand("DENSITY " + density);
    }

    public void sendcommand(String command) {
        Log.i(TAG, address + " " + command.trim());
    }

    public void sendbitmap(int x_coordinates, int y_coordinates, Bitmap bitmap) {
        // Logs only the BITMAP header, with the width in bytes as (w + 7) / 8, for example 38 for
        // 300 dots. No pixel data is sent.
        sendcommand("BITMAP " + x_coordinates + "," + y_coordinates + "," + (bitmap.getWidth() + 7) / 8 + "," + bitmap.getHeight() + ",0");
    }

    public void sendpicture_resize(int x_coordinates, int y_coordinates, String path, int width, int height) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        sendbitmap(x_coordinates, y_coordinates, Bitmap.createScaledBitmap(picture, width, height, false));
    }

    public void printlabel(int quantity, int copy) {
        sendcommand("PRINT " + quantity + "," + copy);
    }

    public void closeport() {
        Log.i(TAG, "close " + address);
    }
}
