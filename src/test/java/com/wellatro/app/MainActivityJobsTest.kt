/*
 * Robolectric tests that drive MainActivity through its Flutter method channels and intents, and
 * check what reaches the Dart side. Each test launches the activity. It then either calls a
 * channel method as Dart would, or installs a recording Dart handler and feeds in new intents,
 * broadcasts, alarms, permission results or fake audio. The main looper is idled so that posted
 * work runs before the asserts. Deep links and shared content travel over the automation channel,
 * launch routes over navigation, reminders over the reminder channel plus AlarmManager and the
 * boot broadcast, and recognition and WAV capture over the speech channel.
 */
package com.wellatro.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import java.util.Calendar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Channel names come from the bridge classes themselves, so these tests keep using the same
 * strings the bridges register.
 */
private const val AUTOMATION = AutomationBridge.CHANNEL_NAME
private const val REMINDERS = ReminderNativeScheduler.CHANNEL_NAME
private const val SPEECH = SpeechBridge.CHANNEL_NAME
/**
 * Intent extras that MainActivity reads; the reminder test also reads ROUTE back from the tap
 * intent of a posted notification.
 */
private const val ROUTE = "com.wellatro.app.extra.LAUNCH_ROUTE"
private const val NOTIFICATION_ID = "com.wellatro.app.extra.NOTIFICATION_ID"

/** Serves one PNG as content://com.wellatro.test.images/receipt.png. */
class ImageProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Every URI, whatever its path, opens the same PNG read-only; the share test compares the
     * cached copy byte for byte against this file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(PNG, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Only getType and openFile return real data; query and insert answer null, and delete and
     * update report zero rows.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
        /**
         * A relative path, so it resolves against the working directory of the test process; the
         * file must exist there for openFile and the byte comparison.
         */
        val PNG = File("src/main/res/mipmap/ic_launcher.png")
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Getters rather than stored values, so each access asks the current application for the
     * service; the !! fails the test at once if the service is absent.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)!!

    /**
     * Runs every task queued on the paused main looper; needed after sends and broadcasts whose
     * handling is posted rather than run inline.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A Dart handler on [channel] that records each call and answers [answer] to it. */
    private fun DartExecutor.record(
        channel: String,
        answer: (MethodCall) -> Any? = { true },
    ): MutableList<MethodCall> {
        // The handler appends each call as it arrives, so callers can wait on the list's size; the
        // default answer is true.
        val calls = mutableListOf<MethodCall>()
        setDartHandler(channel) { call, result -> calls += call; result.success(answer(call)) }
        return calls
    }

    /**
     * A newbill link in the launch intent is held for Dart: peeking leaves it in place and
     * consuming removes it once. A later newbill link arrives live as onDeepLink and is not
     * queued, while reminder links give no callback at all.
     */
    @Test
    fun newbillLinkIsCapturedOnceAndDeliveredOnNewIntent() {
        val link = "wellatro://newbill?amount=12.5"
        val controller = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val dart = controller.get().dart
        // Two peeks return the same link, so peeking does not clear it; only the first consume
        // returns it, and the second gets null.
        assertEquals(link, dart.callAndWait(AUTOMATION, "peekPendingDeepLink").value)
        assertEquals(link, dart.callAndWait(AUTOMATION, "peekPendingDeepLink").value)
        assertEquals(link, dart.callAndWait(AUTOMATION, "consumePendingDeepLink").value)
        assertNull(dart.callAndWait(AUTOMATION, "consumePendingDeepLink").value)

        // From here a Dart handler exists, so the next link is expected as a live call rather than
        // as a pending value.
        val calls = dart.record(AUTOMATION)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wellatro://newbill?amount=7")))
        idleUntil { calls.isNotEmpty() }
        assertEquals("onDeepLink" to "wellatro://newbill?amount=7", calls[0].method to calls[0].arguments)
        assertNull(dart.callAndWait(AUTOMATION, "peekPendingDeepLink").value)

        // Neither reminder-style link may reach onDeepLink or become pending: the call count stays
        // 1 and peek stays null.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wellatro://reminder-open/3")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("wellatro://reminder/3")))
        idle()
        assertEquals(1, calls.size)
        assertNull(dart.callAndWait(AUTOMATION, "peekPendingDeepLink").value)
    }

    /**
     * A text share at launch is queued. Image, process-text and shortcut intents that arrive as
     * new intents are offered live as onSharedPayload. Those that Dart answers false to land in
     * the queue in arrival order.
     */
    @Test
    fun sharedTextImageProcessTextAndShortcutBecomePayloads() {
        // Registers the provider under the authority of the image URI below, so resolving that URI
        // reaches ImageProvider.
        Robolectric.setupContentProvider(ImageProvider::class.java, "com.wellatro.test.images")
        val controller = launchMain(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " 午饭 23.5 "),
        )
        val dart = controller.get().dart
        // Each map is one payload carrying kind, source and either text, imagePaths or
        // shortcutAction, depending on the kind.
        fun queued() = dart.callAndWait(AUTOMATION, "consumePendingSharedPayloads").value as List<Map<*, *>>
        // On create the payload is only queued for Flutter to fetch.
        val text = queued().single()
        // Surrounding spaces are trimmed: " 午饭 23.5 " arrives as "午饭 23.5", with source "share".
        assertEquals(listOf("text", "午饭 23.5", "share"), listOf(text["kind"], text["text"], text["source"]))

        // On new intent it is sent; Flutter takes the image and declines the rest, which is queued.
        val sent = dart.record(AUTOMATION) { (it.arguments as Map<*, *>)["kind"] == "image" }
        controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.wellatro.test.images/receipt.png")),
        )
        controller.newIntent(
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "打车 18"),
        )
        // The shortcut intent is built by AutomationBridge itself, with action "smart_bill" and
        // source "shortcut".
        controller.newIntent(AutomationBridge.buildShortcutIntent(app, "smart_bill", "shortcut"))
        // Three live sends are expected, one for each new intent, whether Dart accepts it or not.
        idleUntil { sent.size == 3 }
        assertTrue(sent.all { it.method == "onSharedPayload" })
        val image = sent[0].arguments as Map<*, *>
        assertEquals("image", image["kind"])
        // Dart receives a single local path, not the content URI; the copy must lie under the
        // cache directory and hold exactly the provider's bytes.
        val copy = File((image["imagePaths"] as List<*>).single() as String)
        assertTrue(copy.path.startsWith(app.cacheDir.path))
        assertArrayEquals(ImageProvider.PNG.readBytes(), copy.readBytes())

        // Declined payloads queue in order, process text first and then the shortcut; the
        // destructuring throws if fewer than two are queued.
        val (selection, shortcut) = queued()
        assertEquals(listOf("text", "打车 18", "process_text"), listOf(selection["kind"], selection["text"], selection["source"]))
        assertEquals(
            listOf("shortcut", "smart_bill", "shortcut"),
            listOf(shortcut["kind"], shortcut["shortcutAction"], shortcut["source"]),
        )
    }

    /**
     * Two notifications are posted. Launching with route "/record/new" and id 41 sets the initial
     * route and cancels only 41. A new intent then pushes "/stats" and cancels 42, leaving the
     * initial route unchanged.
     */
    @Test
    fun launchRouteOpensOnCreateAndIsPushedOnNewIntentAndNotificationIsCancelled() {
        notifications.createNotificationChannel(
            NotificationChannel("t", "t", NotificationManager.IMPORTANCE_DEFAULT),
        )
        listOf(41, 42).forEach {
            notifications.notify(it, Notification.Builder(app, "t").setSmallIcon(android.R.drawable.ic_popup_reminder).build())
        }
        val controller = launchMain(Intent().putExtra(ROUTE, "/record/new").putExtra(NOTIFICATION_ID, 41))
        val navigation = controller.get().flutterEngine!!.navigationChannel
        assertEquals("/record/new", navigation.initialRoute)
        // Only 42 is still active, so the launch cancelled exactly the id carried in
        // NOTIFICATION_ID.
        assertEquals(listOf(42), shadowOf(notifications).activeNotifications.map { it.id })

        controller.newIntent(Intent().putExtra(ROUTE, "/stats").putExtra(NOTIFICATION_ID, 42))
        // On a new intent the route is pushed, not set as the initial route.
        assertEquals(listOf("/stats"), navigation.pushedRoutes)
        assertEquals("/record/new", navigation.initialRoute)
        assertTrue(shadowOf(notifications).activeNotifications.isEmpty())
    }

    @Test
    fun remindersChannelArmsFiresReschedulesAndCancels() {
        // Granted up front so that the posted reminder and the areNotificationsEnabled and
        // diagnostics checks below can expect true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dart = launchMain().get().dart
        val alarms = shadowOf(alarmManager)
        // Maps the reminder id saved in each alarm's intent (-1 if absent) to its trigger time;
        // two alarms with one id would collapse into one entry.
        fun armed() = alarms.scheduledAlarms.associate {
            shadowOf(it.operation).savedIntent.getIntExtra(ReminderNativeScheduler.EXTRA_REMINDER_ID, -1) to it.triggerAtTime
        }
        // Next year, so the one-time reminder on 9 March at 18:05 lies in the future whatever day
        // the test runs.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        dart.callAndWait(REMINDERS, "syncReminders", mapOf("reminders" to listOf(
            mapOf("id" to 1, "hour" to 7, "minute" to 30, "title" to "记账", "route" to "/record/new?from=reminder"),
            mapOf("id" to 2, "kind" to "once", "year" to year, "month" to 3, "day" to 9, "hour" to 18, "minute" to 5),
            mapOf("id" to 3, "kind" to "once", "fireAtEpochMs" to System.currentTimeMillis() - 60_000),
        )))
        // Reminder 1 has no kind and repeats daily: its trigger is 07:30:00 at the next
        // occurrence, between 1 ms and one day (86_400_000 ms) from now.
        val daily = Calendar.getInstance().apply { timeInMillis = armed().getValue(1) }
        assertEquals(listOf(7, 30, 0), listOf(daily.get(Calendar.HOUR_OF_DAY), daily.get(Calendar.MINUTE), daily.get(Calendar.SECOND)))
        assertTrue(daily.timeInMillis - System.currentTimeMillis() in 1..86_400_000)
        val once = Calendar.getInstance().apply { clear(); set(year, Calendar.MARCH, 9, 18, 5) }
        // Exactly reminders 1 and 2 are armed; reminder 3's fireAtEpochMs is a minute in the past,
        // so it gets no alarm.
        assertEquals(mapOf(1 to daily.timeInMillis, 2 to once.timeInMillis), armed())

        // The alarm fires: its PendingIntent reaches ReminderAlarmReceiver, which posts the notification.
        alarms.scheduledAlarms.first { it.triggerAtTime == daily.timeInMillis }.operation!!.send()
        idle()
        // The notification is posted under the reminder's id, 1. Its content intent opens
        // MainActivity with the reminder's route in ROUTE.
        val posted = shadowOf(notifications).getNotification(1)
        val tap = shadowOf(posted!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("/record/new?from=reminder", tap.getStringExtra(ROUTE))

        // A reboot loses the alarms; BOOT_COMPLETED arms them again.
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        // Every alarm was cancelled above, so any alarm found afterwards was armed by the boot
        // broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(setOf(1, 2), armed().keys)

        // The string id "1" gives no error, but it cancels nothing: both alarms stay armed, and
        // only the integer id 2 below removes one.
        assertNull(dart.callAndWait(REMINDERS, "cancelReminder", mapOf("id" to "1")).errorCode)
        assertEquals(setOf(1, 2), armed().keys)
        dart.callAndWait(REMINDERS, "cancelReminder", mapOf("id" to 2))
        assertEquals(setOf(1), armed().keys)
        // cancelAll clears the remaining daily alarm as well.
        dart.callAndWait(REMINDERS, "cancelAll")
        assertTrue(armed().isEmpty())

        assertEquals(true, dart.callAndWait(REMINDERS, "areNotificationsEnabled").value)
        val diagnostics = dart.callAndWait(REMINDERS, "getDeliveryDiagnostics").value as Map<*, *>
        assertEquals(true, diagnostics["notificationsEnabled"])
        // Each settings method starts one activity; nextStartedActivity takes it off the stack, so
        // the four actions are read in call order.
        val started = listOf("openNotificationSettings", "openExactAlarmSettings", "openAutostartSettings",
            "openBatteryOptimizationSettings").map {
            dart.callAndWait(REMINDERS, it)
            shadowOf(app).nextStartedActivity.action
        }
        assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), started)
        // A method the channel does not know answers notImplemented.
        assertEquals(false, dart.callAndWait(REMINDERS, "noSuchMethod").implemented)
    }

    @Test
    fun speechChannelRecognizesAndRecordsWav() {
        // A fake service with the RecognitionService intent filter, plus a built-in mic input
        // device, so both recognition and WAV capture can report supported.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Service")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()),
        )
        val controller = launchMain()
        val activity = controller.get()
        val dart = activity.dart
        // Speech events are answered with null; the returned list collects them in arrival order.
        val events = dart.record(SPEECH) { null }

        // Denied: the request goes through MainActivity.onRequestPermissionsResult.
        val denied = dart.call(SPEECH, "startListening", mapOf("locale" to "zh-CN"))
        // Reuses the request code Robolectric recorded, so the denial is routed back to the
        // pending startListening call.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { denied.answered }
        assertEquals("PERMISSION_DENIED", denied.errorCode)

        // Once granted, both capability maps report supported and permissionGranted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val capability = dart.callAndWait(SPEECH, "getCapability").value as Map<*, *>
        assertEquals(listOf(true, true), listOf(capability["supported"], capability["permissionGranted"]))
        val wavCapability = dart.callAndWait(SPEECH, "getWavCaptureCapability").value as Map<*, *>
        assertEquals(listOf(true, true), listOf(wavCapability["supported"], wavCapability["permissionGranted"]))

        // startListening now answers true and creates the recognizer that the shadow drives next.
        assertEquals(true, dart.callAndWait(SPEECH, "startListening", mapOf("locale" to "zh-CN")).value)
        val speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(text: String) = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        }
        // A partial result is forwarded as onSpeechPartial and the final one as onSpeechFinal,
        // each with the first recognition string as text.
        speech.triggerOnPartialResults(heard("午饭"))
        speech.triggerOnResults(heard("午饭 二十元"))
        idle()
        assertEquals(
            listOf("onSpeechPartial" to "午饭", "onSpeechFinal" to "午饭 二十元"),
            events.map { it.method to (it.arguments as Map<*, *>)["text"] },
        )
        events.clear()
        dart.callAndWait(SPEECH, "startListening", mapOf("locale" to "zh-CN"))
        // ERROR_NETWORK reaches Dart as onSpeechError with code "NETWORK_REQUIRED".
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        idle()
        assertEquals("onSpeechError" to "NETWORK_REQUIRED", events.single().method to (events.single().arguments as Map<*, *>)["code"])

        // The microphone gives [budget] bytes of a ramp, then nothing: first none, then 9600.
        val budget = AtomicInteger(0)
        val fed = AtomicInteger(0)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Returns at most what is left of the budget, so every read after the budget runs
                // out returns 0. The bytes continue a ramp from fed, wrapping every 256.
                val n = minOf(size, budget.get() - fed.get())
                for (i in 0 until n) data[offset + i] = (fed.get() + i).toByte()
                return n.also { fed.addAndGet(it) }
            }
        })
        assertEquals(true, dart.callAndWait(SPEECH, "startWavRecording").value)
        // With a budget of 0 no samples arrive, so stopping returns EMPTY_AUDIO instead of a file.
        assertEquals("EMPTY_AUDIO", dart.callAndWait(SPEECH, "stopWavRecording").errorCode)
        budget.set(9600)
        assertEquals(true, dart.callAndWait(SPEECH, "startWavRecording").value)
        // Waits until all 9600 bytes have been read before stopping.
        idleUntil { fed.get() == 9600 }
        val wav = dart.callAndWait(SPEECH, "stopWavRecording").value as ByteArray
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Chunk tags sit at offsets 0, 8, 12 and 36. The RIFF size is the total minus 8, the fmt
        // size 16, the rate 16000 Hz, the byte rate 32000 (16000 × 1 channel × 2 bytes) and the
        // data size the total minus 44.
        assertEquals("RIFF WAVE fmt  data", listOf(0, 8, 12, 36).joinToString(" ") { String(wav, it, 4) })
        assertEquals(listOf(wav.size - 8, 16, 16000, 32000, wav.size - 44),
            listOf(header.getInt(4), header.getInt(16), header.getInt(24), header.getInt(28), header.getInt(40)))
        // PCM format 1, one channel, block align 2 and 16 bits per sample.
        assertEquals(listOf<Short>(1, 1, 2, 16),
            listOf(header.getShort(20), header.getShort(22), header.getShort(32), header.getShort(34)))
        // After the 44-byte header come exactly the 9600 ramp bytes, which is 300 ms at 32000
        // bytes per second.
        assertArrayEquals(ByteArray(9600) { it.toByte() }, wav.copyOfRange(44, wav.size))
    }
}
