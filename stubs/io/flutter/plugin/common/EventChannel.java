// Stand-in for the Flutter engine's EventChannel: only the two types that the plugin names.
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Empty here; Flutter's EventSink declares success, error and endOfStream.
     */
    public interface EventSink {
    }
}
