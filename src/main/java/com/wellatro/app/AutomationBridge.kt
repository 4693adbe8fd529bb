/*
 * Connects Flutter to the Android automation features over one method channel. It answers Flutter
 * calls for deep links, permission status, capture config, prompts, settings screens, offline OCR
 * and home-screen widgets. It also pushes deep links, shared payloads, prompt actions and captured
 * payment events up to Flutter. attach must run first: it creates the channel and installs this
 * bridge's three callbacks on AutoBillNativeInbox, and detach removes only callbacks that still
 * belong to this instance. Pushes that Flutter does not answer with true fall back to the inbox
 * queues, and a live event's settled flag lets only the first rejection, timeout or flush hand it
 * to the fallback.
 */
package com.wellatro.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * activity defaults to the given context when that context is an Activity. Otherwise it is null,
 * and settings screens are started from the application context with FLAG_ACTIVITY_NEW_TASK.
 */
class AutomationBridge(context: Context, private val activity: Activity? = context as? Activity) {
    /**
     * Inbox calls, services, stores and background work all use the application context rather
     * than the constructor argument.
     */
    private val appContext = context.applicationContext
    /**
     * Null before attach and after detach. Every push checks it first and either returns false or
     * falls back when it is null.
     */
    private var channel: MethodChannel? = null
    /**
     * MethodChannel calls are made on the main thread, so work from other threads is posted
     * through this handler. The handler also schedules the live-capture timeouts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Live events pushed to Flutter and still waiting for a reply, keyed by captureId. Entries are
     * removed with remove(key, value), so a reply for an older event cannot remove a newer entry
     * that has the same captureId.
     */
    private val pendingLiveCaptures = ConcurrentHashMap<String, PendingLiveCapture>()
    /**
     * Last captured deep link. It is kept until Flutter either consumes it with
     * consumePendingDeepLink or answers onDeepLink with true for the same URI.
     */
    private var pendingDeepLinkUri: String? = null
    /**
     * The three hooks are stored as fields so detach can compare them by identity (===) and clear
     * an inbox hook only if it is still this bridge's. A newly built lambda would never match.
     */
    private val liveCaptureDispatcher: (Context, CapturedPaymentEvent, Long) -> Boolean =
        { targetContext, event, ackTimeoutMs ->
            dispatchCapturedEventLive(targetContext, event, ackTimeoutMs)
        }
    /**
     * Returns true as soon as the push is posted. If Flutter later answers with anything but true,
     * errors, or has no handler, the payload is queued in the inbox instead. With no channel it
     * returns false and queues nothing, leaving that to the caller.
     */
    private val sharedListener: (Map<String, Any?>) -> Boolean = { map ->
        invokeFlutter("onSharedPayload", map) {
            AutoBillNativeInbox.enqueueSharedPayload(appContext, map)
        }
    }
    /**
     * Same contract as sharedListener, for prompt actions: pushes that Flutter does not handle are
     * queued with enqueuePromptAction.
     */
    private val actionListener: (Map<String, Any?>) -> Boolean = { map ->
        invokeFlutter("onPromptAction", map) {
            AutoBillNativeInbox.enqueuePromptAction(appContext, map)
        }
    }

    /**
     * Registers Flutter call handling on a new channel, then installs this bridge as the inbox's
     * live dispatcher and listeners, replacing whatever was installed before.
     */
    fun attach(messenger: BinaryMessenger) {
        val methodChannel = MethodChannel(messenger, CHANNEL_NAME)
        methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        channel = methodChannel
        AutoBillNativeInbox.liveCaptureDispatcher = liveCaptureDispatcher
        AutoBillNativeInbox.sharedListener = sharedListener
        AutoBillNativeInbox.actionListener = actionListener
    }

    fun detach() {
        // Each identity check leaves the hook alone if another bridge attached after this one, so
        // detaching an older bridge does not unhook the newer one.
        if (AutoBillNativeInbox.liveCaptureDispatcher === liveCaptureDispatcher) {
            AutoBillNativeInbox.liveCaptureDispatcher = null
        }
        if (AutoBillNativeInbox.sharedListener === sharedListener) {
            AutoBillNativeInbox.sharedListener = null
        }
        if (AutoBillNativeInbox.actionListener === actionListener) {
            AutoBillNativeInbox.actionListener = null
        }
        // Runs while the channel still exists: each waiting event has its timeout cancelled and,
        // if still unsettled, goes to the fallback.
        flushPendingLiveCapturesToFallback()
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /** 宿主 Activity 暂停时：仍在等待确认的实时事件立即转交回退处理。*/
    fun onHostActivityPaused() {
        // Flushing also cancels each pending timeout, so the timeout cannot report the same event
        // a second time.
        flushPendingLiveCapturesToFallback()
    }

    /**
     * Takes a wellatro deep link out of the intent and stores it as pendingDeepLinkUri, returning
     * true when captured. With dispatch false the link is only stored, for Flutter to pull with
     * consumePendingDeepLink or peekPendingDeepLink.
     */
    fun captureIntent(intent: Intent?, dispatch: Boolean = true): Boolean {
        val uri = intent?.data ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // Only the wellatro scheme is captured here. The reminder and reminder-open hosts return
        // false and are not stored.
        if (scheme != "wellatro" || host == "reminder" || host == "reminder-open") {
            return false
        }
        val rawUri = uri.toString()
        // Clearing the data makes any later captureIntent call on this same intent return false,
        // so the link is stored only once.
        intent?.data = null
        pendingDeepLinkUri = rawUri
        val methodChannel = channel
        if (dispatch && methodChannel != null) {
            mainHandler.post {
                methodChannel.invokeMethod(
                    "onDeepLink",
                    rawUri,
                    object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            // The link stays pending unless Flutter answers exactly true. The
                            // equality check keeps a newer link, captured while this reply was
                            // pending, from being cleared. Errors and a missing handler leave the
                            // link pending for a later consume.
                            if (result == true && pendingDeepLinkUri == rawUri) {
                                pendingDeepLinkUri = null
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?,
                        ) {
                        }

                        override fun notImplemented() {}
                    },
                )
            }
        }
        return true
    }


    /**
     * Imports shared content from an external intent and returns false only for a null or
     * non-capturable intent. In async mode the capture runs on ioExecutor and each payload is
     * offered to Flutter first. In sync mode the payloads go straight into the inbox queue.
     */
    fun captureExternalIntent(intent: Intent?, async: Boolean): Boolean {
        if (intent == null || !AutoBillIntentCapture.isCapturable(intent)) return false
        if (async) {
            // The copy is made before AutoBillIntentCapture.clearHandled is applied to the
            // original, so the background capture works on the intent as it arrived.
            val copy = Intent(intent)
            AutoBillIntentCapture.clearHandled(intent)
            ioExecutor.execute {
                val payloads = AutoBillIntentCapture.capture(appContext, copy)
                for (payload in payloads) {
                    deliverSharedPayload(payload)
                }
            }
            return true
        }
        val payloads = AutoBillIntentCapture.capture(appContext, intent)
        for (payload in payloads) {
            AutoBillNativeInbox.enqueueSharedPayload(appContext, payload)
        }
        return true
    }

    private fun deliverSharedPayload(payload: Map<String, Any?>) {
        // Tries the installed listener first. When no listener is installed, or it returns false
        // because there is no channel, the payload is queued here. A true result means only that
        // the push was posted; an unhandled reply is queued later through the listener's own
        // fallback.
        if (AutoBillNativeInbox.sharedListener?.invoke(payload) == true) return
        AutoBillNativeInbox.enqueueSharedPayload(appContext, payload)
    }

    /** 把事件推给 Flutter；Flutter 未处理时执行 onUnhandled。*/
    private fun invokeFlutter(method: String, arguments: Any?, onUnhandled: () -> Unit): Boolean {
        // Returns false only when there is no channel; otherwise it returns true at once, before
        // Flutter replies. onUnhandled runs for every reply except success(true).
        val methodChannel = channel ?: return false
        mainHandler.post {
            methodChannel.invokeMethod(
                method,
                arguments,
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        if (result != true) {
                            onUnhandled()
                        }
                    }

                    override fun error(
                        errorCode: String,
                        errorMessage: String?,
                        errorDetails: Any?,
                    ) {
                        onUnhandled()
                    }

                    override fun notImplemented() {
                        onUnhandled()
                    }
                },
            )
        }
        return true
    }

    private fun dispatchCapturedEventLive(
        context: Context,
        event: CapturedPaymentEvent,
        ackTimeoutMs: Long,
    ): Boolean {
        // Returns false, leaving the event to the caller, when there is no channel or the inbox's
        // isMainActivityInForeground flag is false. Otherwise it returns true, and the outcome is
        // reported later through onLiveCaptureAcked or onLiveCaptureRejectedOrTimedOut.
        if (channel == null || !AutoBillNativeInbox.isMainActivityInForeground) {
            return false
        }
        // The entry and its timeout are registered before the push is posted. A pause, detach or
        // timeout that comes first can then still find and settle the event.
        val pending = PendingLiveCapture(event)
        val timeout = BridgeTask(this, event, pending, context, 0)
        pending.timeoutRunnable = timeout
        pendingLiveCaptures[event.captureId] = pending
        // Enforces a 100 ms minimum wait: an ackTimeoutMs of 30 waits 100 ms, while 5000 waits
        // 5000 ms.
        val delay = if (ackTimeoutMs < 100L) {
            100L
        } else {
            ackTimeoutMs
        }
        mainHandler.postDelayed(timeout, delay)
        // The checks are repeated on the main thread because, between posting and running, the
        // timeout or a flush may have settled the event, or the channel or foreground state may
        // have changed.
        runOnMain {
            if (pending.settled.get()) {
                return@runOnMain
            }
            val methodChannel = channel
            if (methodChannel == null || !AutoBillNativeInbox.isMainActivityInForeground) {
                pendingLiveCaptures.remove(event.captureId, pending)
                mainHandler.removeCallbacks(timeout)
                // compareAndSet lets the fallback run at most once across this path, the reply
                // handlers, the timeout and flushPendingLiveCapturesToFallback.
                if (pending.settled.compareAndSet(false, true)) {
                    AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
                }
                return@runOnMain
            }
            try {
                methodChannel.invokeMethod(
                    "onCapturedEvent",
                    event.toMap(),
                    object : MethodChannel.Result {
                        // Every reply removes the entry and cancels the timeout. Only exactly true
                        // counts as an ack. False, null or any other value goes to the fallback,
                        // unless something else settled the event first.
                        override fun success(result: Any?) {
                            pendingLiveCaptures.remove(event.captureId, pending)
                            mainHandler.removeCallbacks(timeout)
                            val acked = result == true
                            if (acked) {
                                pending.settled.set(true)
                                AutoBillNativeInbox.onLiveCaptureAcked(context, event.captureId)
                            } else if (pending.settled.compareAndSet(false, true)) {
                                AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
                            }
                        }

                        override fun error(
                            errorCode: String,
                            errorMessage: String?,
                            errorDetails: Any?,
                        ) {
                            // Error replies and missing handlers are treated the same way as a
                            // rejection.
                            pendingLiveCaptures.remove(event.captureId, pending)
                            mainHandler.removeCallbacks(timeout)
                            if (pending.settled.compareAndSet(false, true)) {
                                AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
                            }
                        }

                        override fun notImplemented() {
                            pendingLiveCaptures.remove(event.captureId, pending)
                            mainHandler.removeCallbacks(timeout)
                            if (pending.settled.compareAndSet(false, true)) {
                                AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
                            }
                        }
                    },
                )
            } catch (_: Throwable) {
                // A throw from invokeMethod is handled the same way as an error reply.
                pendingLiveCaptures.remove(event.captureId, pending)
                mainHandler.removeCallbacks(timeout)
                if (pending.settled.compareAndSet(false, true)) {
                    AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
                }
            }
        }
        return true
    }

    private fun flushPendingLiveCapturesToFallback() {
        // Snapshots and clears the map before settling. Replies that arrive meanwhile then find no
        // entry, and the settled flag alone decides who reports each event. The fallback here
        // receives appContext rather than the context the event was dispatched with.
        val snapshot = ArrayList(pendingLiveCaptures.values)
        pendingLiveCaptures.clear()
        for (pending in snapshot) {
            pending.timeoutRunnable?.let(mainHandler::removeCallbacks)
            if (pending.settled.compareAndSet(false, true)) {
                AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(appContext, pending.event)
            }
        }
    }

    /**
     * Each branch answers through result, and unknown methods get notImplemented. For
     * updateWidgetSnapshot, missing amount strings default to "0" or "0.00", and the budget fields
     * may stay null. updatedAtMs defaults to the current time, and pendingDraftCount is clamped at
     * zero, so -3 becomes 0. The reply is whatever updateAllWidgets returns.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "consumePendingDeepLink" -> {
                // Read-and-clear, so a second consume returns null; peekPendingDeepLink returns
                // the link without clearing it.
                val rawUri = pendingDeepLinkUri
                pendingDeepLinkUri = null
                result.success(rawUri)
            }
            "peekPendingDeepLink" -> result.success(pendingDeepLinkUri)
            "getAccessibilityStatus" -> result.success(
                statusMap(AutoBillAccessibilityService.isServiceEnabled(appContext)),
            )
            "getNotificationListenerStatus" -> {
                val enabled = AutoBillNotificationListenerService.isListenerEnabled(appContext)
                // When the listener is enabled in settings but not connected, a reconnect is
                // requested. The reply reports only the enabled state.
                if (enabled &&
                    !AutoBillNotificationListenerService.isListenerConnected
                ) {
                    AutoBillNotificationListenerService.ensureConnectedIfEnabled(appContext)
                }
                result.success(statusMap(enabled))
            }
            "getOverlayPermissionStatus" -> {
                val enabled = Settings.canDrawOverlays(appContext)
                result.success(
                    mapOf(
                        "supported" to true,
                        "enabled" to enabled,
                        "statusLabel" to if (enabled) OVERLAY_GRANTED else OVERLAY_DENIED,
                    ),
                )
            }
            "consumeCapturedEvents" -> {
                val persisted = AutoBillNativeInbox.consumePersistedEvents(appContext)
                persisted.forEach {
                    AutoBillPromptNotifier.cancelCaptureNotification(appContext, it.captureId)
                }
                result.success(persisted.map { it.toMap() })
            }
            "consumePendingSharedPayloads" ->
                result.success(AutoBillNativeInbox.consumeSharedPayloads(appContext))
            "consumePendingPromptActions" ->
                result.success(AutoBillNativeInbox.consumePromptActions(appContext))
            "syncAndroidAutoBillConfig" -> {
                val categories = (call.argument<List<Map<String, Any?>>>("categories") ?: emptyList())
                val assets = (call.argument<List<Map<String, Any?>>>("assets") ?: emptyList())
                // Keeps only non-blank strings, trimmed, and drops values of any other type. For
                // example, [" tea ", "", 3] becomes ["tea"]. A missing list becomes empty.
                val excludedKeywords =
                    call
                        .argument<List<Any?>>("excludedKeywords")
                        ?.mapNotNull { value ->
                            (value as? String)?.trim()?.takeIf { it.isNotEmpty() }
                        }
                        ?: emptyList()
                // Unlike the other lists, monitoredPackages stays null when the argument is
                // absent. Duplicates collapse in the set.
                val monitoredPackages =
                    call
                        .argument<List<Any?>>("monitoredPackages")
                        ?.mapNotNull { value ->
                            (value as? String)?.trim()?.takeIf { it.isNotEmpty() }
                        }
                        ?.toSet()
                val customRegexRules =
                    call.argument<List<Map<String, Any?>>>("customRegexRules") ?: emptyList()
                // Both capture switches default to on, and only an explicit false turns one off.
                // promptMode defaults to the notification mode and strictness defaults to
                // "strict".
                AutoBillNativeInbox.saveConfig(
                    context = appContext,
                    notificationCaptureEnabled =
                        call.argument<Boolean>("enableNotificationCapture") != false,
                    accessibilityCaptureEnabled =
                        call.argument<Boolean>("enableAccessibilityCapture") != false,
                    promptMode = call.argument<String>("promptMode") ?: AutoBillNativeInbox.PROMPT_MODE_NOTIFICATION,
                    categories = categories,
                    assets = assets,
                    strictness = call.argument<String>("captureStrictness") ?: "strict",
                    excludedKeywords = excludedKeywords,
                    monitoredPackages = monitoredPackages,
                    customRegexRules = customRegexRules,
                )
                // After saving, the accessibility package filter is synced and, unless
                // notification capture was turned off, the listener connection is requested again.
                AutoBillAccessibilityService.syncActivePackageFilter(appContext)
                if (call.argument<Boolean>("enableNotificationCapture") != false) {
                    AutoBillNotificationListenerService.ensureConnectedIfEnabled(appContext)
                }
                result.success(true)
            }
            "showAutoBillPrompt" -> showAutoBillPrompt(call, result)
            "openAccessibilitySettings" ->
                openSettings(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    "无法打开系统无障碍设置页面",
                    result,
                )
            "openNotificationListenerSettings" ->
                openSettings(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                    "无法打开系统通知使用权设置页面",
                    result,
                )
            "openOverlaySettings" ->
                openSettings(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${appContext.packageName}"),
                    ),
                    "无法打开系统悬浮窗权限设置页面",
                    result,
                )
            "recognizeImageOffline" -> {
                val bytes = call.argument<ByteArray>("bytes")
                recognizeImageOffline(bytes, call.argument<String>("fileName"), result)
            }
            "updateWidgetSnapshot" -> result.success(
                TallyWidgetStore.saveSnapshot(
                    appContext,
                    PersistedWidgetSnapshot(
                        bookName = call.argument("bookName") ?: "日常账本",
                        periodLabel = call.argument("periodLabel") ?: "本期",
                        currencySymbol = call.argument("currencySymbol") ?: "¥",
                        expenseMinor = call.argument("expenseMinor") ?: "0",
                        incomeMinor = call.argument("incomeMinor") ?: "0",
                        balanceMinor = call.argument("balanceMinor") ?: "0",
                        todayExpenseMinor = call.argument("todayExpenseMinor") ?: "0",
                        budgetRemainingMinor = call.argument("budgetRemainingMinor"),
                        expenseFormatted = call.argument("expenseFormatted") ?: "0.00",
                        incomeFormatted = call.argument("incomeFormatted") ?: "0.00",
                        balanceFormatted = call.argument("balanceFormatted") ?: "0.00",
                        todayExpenseFormatted =
                            call.argument("todayExpenseFormatted") ?: "0.00",
                        budgetRemainingFormatted =
                            call.argument("budgetRemainingFormatted"),
                        updatedAtMs = call.argument<Number>("updatedAtMs")?.toLong()
                            ?: System.currentTimeMillis(),
                        pendingDraftCount =
                            call
                                .argument<Number>("pendingDraftCount")
                                ?.toInt()
                                ?.coerceAtLeast(0) ?: 0,
                    ),
                ).let { TallyWidgetStore.updateAllWidgets(appContext) },
            )
            "getActiveWidgetCounts" ->
                result.success(TallyWidgetStore.getActiveWidgetCounts(appContext))
            "requestPinWidget" ->
                result.success(
                    TallyWidgetStore.requestPinWidget(appContext, call.argument<String>("kind").orEmpty()),
                )
            else -> result.notImplemented()
        }
    }

    /**
     * Status reply shared by the accessibility and notification-listener queries. supported is
     * always true, and the label follows enabled.
     */
    private fun statusMap(enabled: Boolean): Map<String, Any?> = mapOf(
        "supported" to true,
        "enabled" to enabled,
        "statusLabel" to if (enabled) STATUS_ENABLED else STATUS_DISABLED,
    )

    private fun openSettings(
        intent: Intent,
        failureMessage: String,
        result: MethodChannel.Result,
    ) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            (activity ?: appContext).startActivity(intent)
            result.success(true)
        } catch (error: Exception) {
            // A failure to start the screen, such as no matching activity, is reported as
            // SETTINGS_UNAVAILABLE. The message is the exception's own message or the given
            // fallback text.
            result.error("SETTINGS_UNAVAILABLE", error.message ?: failureMessage, null)
        }
    }

    /**
     * 设备端离线 OCR：用 ML Kit 中文识别模型识别图片文字，结果回传 Flutter。
     */
    private fun recognizeImageOffline(
        bytes: ByteArray?,
        fileName: String?,
        result: MethodChannel.Result,
    ) {
        // Empty input fails at once on the calling thread. Decoding and recognition run on
        // ioExecutor, and every reply is sent on the main thread.
        if (bytes == null || bytes.isEmpty()) {
            result.error("OCR_FAILED", "图片数据为空，无法识别", null)
            return
        }
        ioExecutor.execute {
            val source = decodeBitmap(bytes)
            if (source == null) {
                mainHandler.post {
                    result.error("OCR_FAILED", "无法解码图片，请换一张截图重试", null)
                }
                return@execute
            }
            try {
                // A recognizer is created for each call and closed, along with the bitmap, when
                // its task succeeds or fails.
                val recognizer = TextRecognition.getClient(
                    ChineseTextRecognizerOptions.Builder().build(),
                )
                // A rotation of 0 means the bitmap is read exactly as decoded.
                val inputImage = InputImage.fromBitmap(source, 0)
                recognizer.process(inputImage)
                    .addOnSuccessListener { visionText ->
                        source.recycle()
                        recognizer.close()
                        runOnMain {
                            result.success(
                                mapOf(
                                    "supported" to true,
                                    "text" to visionText.text,
                                ),
                            )
                        }
                    }
                    .addOnFailureListener { error ->
                        source.recycle()
                        recognizer.close()
                        runOnMain {
                            result.error(
                                "OCR_FAILED",
                                error.message ?: "本机离线识别失败",
                                null,
                            )
                        }
                    }
            } catch (error: Exception) {
                source.recycle()
                mainHandler.post {
                    result.error("OCR_FAILED", error.message ?: "本机离线识别失败", null)
                }
            }
        }
    }

    /**
     * Decodes in two passes. The first reads only the dimensions and yields null when the bytes
     * are not a readable image. The second decodes with the power-of-two sample size from
     * sampleSize. Any throw, including an out-of-memory error, yields null.
     */
    private fun decodeBitmap(bytes: ByteArray): Bitmap? =
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                null
            } else {
                val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sampleSize },
                )
            }
        } catch (_: Throwable) {
            null
        }

    /** 按 2 的倍数缩小，直到最长边不超过 MAX_OCR_SIDE_PX。*/
    private fun sampleSize(width: Int, height: Int): Int {
        // Example: for 10000 x 3000 the longest side is 10000. 10000/1 and 10000/2 both exceed
        // 4096, but 10000/4 = 2500 does not, so the image decodes at 2500 x 750.
        var sampleSize = 1
        val longest = maxOf(width, height)
        while (longest / sampleSize > MAX_OCR_SIDE_PX) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun runOnMain(callback: () -> Unit) {
        // On the main thread the callback runs immediately instead of being deferred; from any
        // other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback()
        } else {
            mainHandler.post(callback)
        }
    }

    private fun showAutoBillPrompt(call: MethodCall, result: MethodChannel.Result) {
        // Silent mode reports success without showing anything. A draft in overlay mode uses the
        // overlay when the permission is granted and AutoBillOverlayManager.show returns true.
        // Every other case, including a failed overlay, posts a notification and returns its
        // result.
        val request = AutoBillPromptRequest.fromCall(call)
        if (request.promptMode == AutoBillNativeInbox.PROMPT_MODE_SILENT) {
            result.success(true)
            return
        }
        if (
            request.isDraft &&
            request.promptMode == AutoBillNativeInbox.PROMPT_MODE_OVERLAY &&
            Settings.canDrawOverlays(appContext) &&
            AutoBillOverlayManager.show(appContext, request)
        ) {
            result.success(true)
            return
        }
        result.success(AutoBillPromptNotifier.postPrompt(appContext, request))
    }

    /**
     * Wait state for one live event. settled is the switch that decides which path reports the
     * outcome. timeoutRunnable is kept so a flush can cancel the scheduled timeout, and it is
     * volatile because it may be read on a different thread from the one that set it.
     */
    class PendingLiveCapture(
        val event: CapturedPaymentEvent,
        val settled: AtomicBoolean = AtomicBoolean(false),
        @Volatile var timeoutRunnable: Runnable? = null,
    )

    companion object {
        const val CHANNEL_NAME = "com.wellatro/automation"
        private const val MAIN_ACTIVITY_CLASS = "com.wellatro.app.MainActivity"
        const val OVERLAY_GRANTED = "已授权"
        const val OVERLAY_DENIED = "未授权"
        const val ACTION_SHORTCUT = "com.wellatro.app.action.SHORTCUT"
        const val EXTRA_SHORTCUT_ACTION = "shortcut_action"
        const val EXTRA_SHORTCUT_SOURCE = "shortcut_source"
        const val SHORTCUT_HOME = "home"
        const val SHORTCUT_NEW_RECORD = "new_record"
        const val SHORTCUT_SMART_BILL = "smart_bill"
        const val SHORTCUT_OCR_BILL = "ocr_bill"
        const val SHORTCUT_DRAFTS = "drafts"
        const val SOURCE_SHORTCUT = "shortcut"
        const val SOURCE_WIDGET = "widget"
        const val SOURCE_TILE = "tile"
        val SHORTCUT_ACTIONS =
            setOf(
                SHORTCUT_HOME,
                SHORTCUT_NEW_RECORD,
                SHORTCUT_SMART_BILL,
                SHORTCUT_OCR_BILL,
                SHORTCUT_DRAFTS,
            )
        /**
         * One daemon thread shared by every bridge instance for intent capture and OCR work. Tasks
         * therefore run one at a time, in submission order.
         */
        private val ioExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "wellatro-automation-io").apply { isDaemon = true }
        }

        /**
         * Upper bound, in pixels, on the longest side of a bitmap handed to OCR.
         */
        private const val MAX_OCR_SIDE_PX = 4096
        const val STATUS_ENABLED = "已开启"
        const val STATUS_DISABLED = "未开启"

        /**
         * The acknowledgement timeout of a live capture, run by BridgeTask kind 0.
         */
        @JvmStatic
        fun rejectLiveCapture(
            bridge: AutomationBridge,
            event: CapturedPaymentEvent,
            pending: PendingLiveCapture,
            context: Context,
        ) {
            // Removes the entry only if it still maps to this pending object, then reports the
            // event to the fallback unless a reply or a flush settled it first.
            bridge.pendingLiveCaptures.remove(event.captureId, pending)
            if (pending.settled.compareAndSet(false, true)) {
                AutoBillNativeInbox.onLiveCaptureRejectedOrTimedOut(context, event)
            }
        }

        /**
         * Builds an explicit intent for MainActivity that carries the shortcut action and its
         * source as extras.
         */
        fun buildShortcutIntent(
            context: Context,
            action: String,
            source: String,
        ): Intent =
            Intent(ACTION_SHORTCUT).apply {
                component = ComponentName(context.packageName, MAIN_ACTIVITY_CLASS)
                // NEW_TASK allows starting from outside an Activity. CLEAR_TOP together with
                // SINGLE_TOP reuses an existing MainActivity, which receives the intent as a new
                // intent instead of being recreated.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_SHORTCUT_ACTION, action)
                putExtra(EXTRA_SHORTCUT_SOURCE, source)
            }
    }
}
