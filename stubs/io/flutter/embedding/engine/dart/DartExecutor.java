// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor, the engine's
// BinaryMessenger. No Dart code runs: whoever holds this messenger plays the Dart side. It calls a
// channel's native handler with call() and reads the Reply, and registers with setDartHandler()
// what receives the calls that native code invokes; with no Dart handler, invokeMethod is
// answered notImplemented, as a Dart side without that handler would.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new LinkedHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new LinkedHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            nativeHandlers.remove(channel);
        } else {
            nativeHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        MethodChannel.Result reply = result != null ? result : new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** The channels that have a native handler now, in the order they were registered. */
    public List<String> getRegisteredChannels() {
        return new ArrayList<>(nativeHandlers.keySet());
    }

    /** Dart side: receives what native code invokes on the channel (null removes it). */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** Dart side: calls a method of the channel's native handler; the reply may come later. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = nativeHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The answer to one call: success with a value, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public boolean implemented = true;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            check();
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            check();
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            check();
            implemented = false;
        }

        private void check() {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
        }
    }
}
