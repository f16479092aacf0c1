// Stand-in for the Flutter embedding (an engine that can't run here): the Dart side's door.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries method calls between the platform channels and whoever plays the Dart side: send hands
 * a call to the handler registered for its channel; what the code sends with invokeMethod goes to
 * the Dart listener.
 */
public class BinaryMessenger {
    public interface DartListener {
        void onMethodCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // Calls run at once on the caller's thread; Flutter passes messages asynchronously.
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, String method, Object arguments) {
        if (dartListener != null) dartListener.onMethodCall(channel, method, arguments);
    }
}
