package com.wellatro.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var automationBridge: AutomationBridge? = null
    private var speechBridge: SpeechBridge? = null
    private var biometricBridge: BiometricBridge? = null
    private var fileBridge: FileBridge? = null
    private var remindersChannel: MethodChannel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The engine, and with it the bridges, is configured inside super.onCreate.
        super.onCreate(savedInstanceState)
        handleIntent(intent, fromNewIntent = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent, fromNewIntent = true)
    }

    /** Widgets, reminders and prompts open a Flutter route through the launch-route extra. */
    override fun getInitialRoute(): String? =
        intent?.getStringExtra(EXTRA_LAUNCH_ROUTE)?.takeIf { it.isNotBlank() } ?: super.getInitialRoute()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        automationBridge = AutomationBridge(this).also { it.attach(messenger) }
        speechBridge = SpeechBridge(this).also { it.attach(messenger) }
        biometricBridge = BiometricBridge(this).also { it.attach(messenger) }
        fileBridge = FileBridge(this).also { it.attach(messenger) }
        remindersChannel = MethodChannel(messenger, ReminderNativeScheduler.CHANNEL_NAME).also { channel ->
            channel.setMethodCallHandler { call, result ->
                if (!ReminderNativeScheduler.handleCommonMethodCall(applicationContext, call, result)) {
                    result.notImplemented()
                }
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        remindersChannel?.setMethodCallHandler(null)
        remindersChannel = null
        automationBridge?.detach()
        automationBridge = null
        speechBridge?.shutdown()
        speechBridge = null
        biometricBridge?.shutdown()
        biometricBridge = null
        fileBridge?.shutdown()
        fileBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onResume() {
        super.onResume()
        AutoBillNativeInbox.mainActivityInForeground = true
    }

    override fun onPause() {
        AutoBillNativeInbox.mainActivityInForeground = false
        automationBridge?.onHostActivityPaused()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (speechBridge?.onRequestPermissionsResult(requestCode, permissions, grantResults) != true) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (fileBridge?.onActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleIntent(intent: Intent?, fromNewIntent: Boolean) {
        intent ?: return
        // A prompt's tap carries its notification id so the opened activity clears it.
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
        }
        if (fromNewIntent) {
            intent.getStringExtra(EXTRA_LAUNCH_ROUTE)?.takeIf { it.isNotBlank() }?.let { route ->
                flutterEngine?.navigationChannel?.pushRoute(route)
            }
        }
        val bridge = automationBridge ?: return
        // On create Flutter is not listening yet: the link and payloads are only stored for it to
        // fetch. A new intent reaches a running Flutter side first.
        if (!bridge.captureIntent(intent, dispatch = fromNewIntent)) {
            bridge.captureExternalIntent(intent, async = fromNewIntent)
        }
    }

    companion object {
        private const val EXTRA_LAUNCH_ROUTE = ReminderNativeScheduler.EXTRA_LAUNCH_ROUTE
        private const val EXTRA_NOTIFICATION_ID = AutoBillPromptNotifier.EXTRA_NOTIFICATION_ID
    }
}
