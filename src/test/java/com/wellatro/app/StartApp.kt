package com.wellatro.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: launches MainActivity under Robolectric and prints each channel it registered. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchMain().get()
        val dart = activity.flutterEngine!!.dartExecutor
        println("MainActivity started; route ${activity.flutterEngine!!.navigationChannel.initialRoute}")
        dart.registeredChannels.forEach { println("channel registered: $it") }
    }
}
