// Stand-in for the Flutter engine's Android embedding: the engine is not served here, so this
// in-process version carries the plug-in's calls between native code and whoever plays the Dart side.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Hands a call on a channel name to the handler set for it, and what native code sends to the Dart side. */
public class BinaryMessenger {
    /** Whoever plays the Dart side: receives invokeMethod calls, and event-sink events as "success",
     *  "error" or "endOfStream" on the event channel's name. */
    public interface DartSide {
        void receive(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final DartSide dartSide;

    public BinaryMessenger(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    void receive(String channel, String method, Object arguments) {
        dartSide.receive(channel, method, arguments);
    }

    /** The Dart side calls a method on a channel; a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }

    /** The Dart side starts listening on an event channel. */
    public void listen(String channel) {
        streamHandlers.get(channel).onListen(null, new EventChannel.EventSink() {
            @Override public void success(Object event) { receive(channel, "success", event); }
            @Override public void error(String code, String message, Object details) { receive(channel, "error", message); }
            @Override public void endOfStream() { receive(channel, "endOfStream", null); }
        });
    }
}
