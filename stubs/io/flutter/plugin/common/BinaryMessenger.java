// Stand-in for the Flutter engine's messenger. It keeps each channel's handler under the channel's
// name and, in place of the Dart side, delivers a MethodCall with its Result to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Calls the handler directly with no encoding; a channel with no handler throws
        // NullPointerException here.
        handlers.get(channel).onMethodCall(call, result);
    }
}
