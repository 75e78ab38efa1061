// Stand-in for Flutter's embedding (not served by any reachable registry): carries channel calls between
// the Dart side and the native handlers, by channel name, without encoding them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, where Flutter's BinaryMessenger is an interface that DartExecutor implements.
 */
public class BinaryMessenger {
    /** The Dart side's end: receives what the native side invokes. */
    public interface DartHandler {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartHandler dart;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    public void setDartHandler(DartHandler handler) {
        dart = handler;
    }

    /** A call from the Dart side to the handler registered under [channel]; none answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }

    void toDart(String channel, MethodCall call) {
        if (dart != null) dart.onMethodCall(channel, call);
    }
}
