/*
 * Hosts the Flutter engine. Once the base class has configured the engine, a new FlutterPlugin
 * receives the engine, this activity and CHANNEL. CHANNEL is the channel name that the tests also
 * send their method calls on.
 */
package com.dordevex.sparrow_flutter;

import com.dordevex.sparrow_flutter.plugin.FlutterPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "com.dordevex.sparrow_flutter/plugin";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new FlutterPlugin().init(flutterEngine, CHANNEL, this);
    }
}
