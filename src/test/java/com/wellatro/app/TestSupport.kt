package com.wellatro.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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

/** Posts another app's notification to the listener service, as the system would. */
fun postNotification(pkg: String, title: String, text: String, flags: Int = 0) {
    val notification = Notification.Builder(RuntimeEnvironment.getApplication(), "pay")
        .setContentTitle(title).setContentText(text).build()
    notification.flags = notification.flags or flags
    Robolectric.setupService(AutoBillNotificationListenerService::class.java).onNotificationPosted(
        StatusBarNotification(pkg, pkg, text.hashCode(), null, 10_123, 0, notification,
            Process.myUserHandle(), null, System.currentTimeMillis()),
    )
}
