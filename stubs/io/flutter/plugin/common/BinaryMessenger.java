// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger. The Flutter
// engine and its Dart side are not rebuilt: messages are handed on as MethodCall objects, not
// encoded bytes, to whoever holds the messenger (see DartExecutor), who plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: registers (or, with null, removes) the handler of a channel's incoming calls. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: sends a call to the Dart side of a channel; result may be null. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
