package com.wellatro.app

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the system would, resumed, with the Flutter stand-in's engine. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** The Dart side of the running activity's engine. */
val MainActivity.dart: DartExecutor get() = flutterEngine!!.dartExecutor

/** Runs the main looper, and waits for background threads, until [done] holds. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** Calls a native method from the Dart side and waits for its answer. */
fun DartExecutor.callAndWait(channel: String, method: String, arguments: Any? = null): DartExecutor.Reply {
    val reply = call(channel, method, arguments)
    idleUntil { reply.answered }
    return reply
}
