/*
 * Listens to notifications posted by other apps and drops ongoing, foreground-service and
 * redundant group-summary ones. When the loaded config allows the posting package, it passes the
 * rest to AutoBillNativeInbox as a captured payment event built from the notification's
 * de-duplicated text lines. The companion object holds process-wide volatile state: the connected
 * flag, the last rebind time and the live instance. The lifecycle callbacks set and clear that
 * state, and ensureConnectedIfEnabled reads it to ask the system to rebind at most once per
 * two-second window. Extraction first reads the notification's extras, then merges the plain
 * values in mergeExtractedNotificationFields, which, like the summary and truncation checks, needs
 * no live notification.
 */
package com.wellatro.app

import android.app.Notification
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class AutoBillNotificationListenerService : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        activeInstance = this
        listenerConnected = true
        // Clearing lastRebindAttemptNano lets ensureConnectedIfEnabled rebind at once after a
        // later disconnect instead of waiting out a cooldown left from earlier.
        lastRebindAttemptNano = null
    }

    override fun onListenerDisconnected() {
        // The shared reference is cleared only if it still points at this instance, so a newer
        // instance that has already connected keeps its place.
        if (activeInstance === this) {
            activeInstance = null
        }
        listenerConnected = false
        lastRebindAttemptNano = null
        super.onListenerDisconnected()
        val appContext = applicationContext ?: this
        // A disconnect is treated as recoverable only while the user still has this listener
        // enabled in settings; if access was revoked, no rebind is requested.
        if (isListenerEnabled(appContext)) {
            requestRebindSafely(appContext)
        }
    }

    override fun onDestroy() {
        // Unlike onListenerDisconnected, this clears listenerConnected only when this instance is
        // still the active one.
        if (activeInstance === this) {
            activeInstance = null
            listenerConnected = false
        }
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }
        // Receiving any post shows the binding is live, so the flag is set even for notifications
        // that the checks below then drop.
        listenerConnected = true
        val packageName = sbn.packageName?.trim().orEmpty()
        // Blank package names and this app's own notifications are dropped, so the app never
        // ingests its own alerts.
        if (packageName.isEmpty() || packageName == this.packageName) {
            return
        }
        val notification = sbn.notification ?: return
        if (sbn.isOngoing || notification.flags and AUTOBILL_FILTERED_NOTIFICATION_FLAGS != 0) {
            return
        }
        // The summary bit is tested first so the activeNotifications query in
        // hasActiveGroupChildren only runs for group summaries.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 &&
            shouldSkipGroupSummaryNotification(
                flags = notification.flags,
                hasActiveChildren = hasActiveGroupChildren(sbn),
                textLineCount = countNotificationTextLines(notification),
            )
        ) {
            return
        }
        val appContext = applicationContext ?: this
        // Config is loaded on every post, so a change to capture settings applies to the next
        // notification without reconnecting.
        val config = AutoBillNativeInbox.loadConfig(appContext)
        if (!config.enableNotificationCapture) {
            return
        }
        // A built-in package must also be listed in config.monitoredPackages. A package outside
        // SUPPORTED_PACKAGES passes only if canInspectUnlistedPackage allows it, so an unticked
        // built-in package is dropped either way.
        val isBuiltInSource = packageName in SUPPORTED_PACKAGES
        val isMonitoredPackage = isBuiltInSource && packageName in config.monitoredPackages
        val mayInspectUnlistedPackage = !isBuiltInSource && AutoBillNativeInbox.canInspectUnlistedPackage(packageName, config)
        if (!isMonitoredPackage && !mayInspectUnlistedPackage) {
            return
        }
        val lines = extractNotificationLines(notification)
        if (lines.isEmpty()) {
            return
        }
        // All lines are joined with newlines into one rawText, and the capture time is the wall
        // clock at receipt, not the notification's own post time.
        AutoBillNativeInbox.ingestCaptured(
            context = appContext,
            event = CapturedPaymentEvent(
                packageName = packageName,
                rawText = lines.joinToString("\n"),
                capturedAtMs = System.currentTimeMillis(),
                channel = AutoBillNativeInbox.CHANNEL_NOTIFICATION,
            ),
        )
    }

    /**
     * Finds another active notification with the same package and group key that is not itself a
     * summary. A missing key, or activeNotifications throwing, gives false, so the summary is then
     * judged only by its text lines.
     */
    private fun hasActiveGroupChildren(notification: StatusBarNotification): Boolean {
        val packageName = notification.packageName ?: return false
        val groupKey = notification.groupKey ?: return false
        val notifications = runCatching { activeNotifications }.getOrNull() ?: return false
        return notifications.any { active ->
            active != null &&
                active.key != notification.key &&
                active.packageName == packageName &&
                active.groupKey == groupKey &&
                ((active.notification?.flags ?: 0) and Notification.FLAG_GROUP_SUMMARY) == 0
        }
    }

    companion object {
        val SUPPORTED_PACKAGES = AutoBillNativeInbox.ALL_SUPPORTED_PACKAGES

        /**
         * Each of these fields is volatile so that values written in the service callbacks are
         * visible to any thread that reads them through the companion functions.
         */
        @Volatile
        private var listenerConnected = false

        @Volatile
        private var lastRebindAttemptNano: Long? = null

        @Volatile
        private var activeInstance: AutoBillNotificationListenerService? = null

        val isListenerConnected: Boolean
            get() = listenerConnected

        fun componentName(context: Context): ComponentName {
            val appContext = context.applicationContext ?: context
            return ComponentName(appContext.packageName, AutoBillNotificationListenerService::class.java.name)
        }

        /**
         * A test checker, when set, decides alone. Otherwise the secure setting is read as a
         * colon-separated list of flattened component names, and each trimmed entry is unflattened
         * and compared with this service's ComponentName. An unreadable or empty setting counts as
         * disabled.
         */
        fun isListenerEnabled(context: Context): Boolean {
            val appContext = context.applicationContext ?: context
            val check = enabledCheckerForTesting
            if (check != null) {
                return check(appContext)
            }
            val flattened = runCatching {
                Settings.Secure.getString(appContext.contentResolver, "enabled_notification_listeners")
            }.getOrNull()
            if (flattened.isNullOrEmpty()) {
                return false
            }
            val expected = componentName(appContext)
            return flattened.split(':').any { entry ->
                entry.trim().takeIf { it.isNotEmpty() }
                    ?.let(ComponentName::unflattenFromString)
                    ?.equals(expected) == true
            }
        }

        /**
         * Returns true only when a rebind was requested and rebindInvoker did not throw. For
         * example, with the last attempt at 5,000,000,000 ns and now 6,500,000,000, the gap 1.5e9
         * lies in 0 until 2e9, so nothing happens; at 7,100,000,000 it rebinds. A negative gap
         * also allows a retry.
         */
        fun ensureConnectedIfEnabled(context: Context): Boolean {
            val appContext = context.applicationContext ?: context
            if (!isListenerEnabled(appContext) || listenerConnected) {
                return false
            }
            val nowNano = System.nanoTime()
            val lastAttemptNano = lastRebindAttemptNano
            if (lastAttemptNano != null && nowNano - lastAttemptNano in 0 until REBIND_COOLDOWN_NS) {
                return false
            }
            // The attempt is recorded before the rebind call, so even a failed request starts the
            // cooldown.
            lastRebindAttemptNano = nowNano
            return requestRebindSafely(appContext)
        }

        /**
         * A component left disabled, by the app or by the user, is set back to enabled without
         * killing the app before the rebind. Any failure there is swallowed and the rebind is
         * still tried, and the result reflects only whether rebindInvoker threw.
         */
        internal fun requestRebindSafely(context: Context): Boolean {
            val appContext = context.applicationContext ?: context
            val component = componentName(appContext)
            runCatching {
                val packageManager = appContext.packageManager
                if (packageManager != null) {
                    val state = packageManager.getComponentEnabledSetting(component)
                    if (
                        state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                        state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    ) {
                        packageManager.setComponentEnabledSetting(
                            component,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP,
                        )
                    }
                }
            }
            return runCatching {
                rebindInvoker(component)
            }.isSuccess
        }

        /**
         * Resets the rebind timestamp along with the flag, so a test starts with no cooldown
         * pending.
         */
        internal fun setListenerConnectedForTesting(connected: Boolean) {
            listenerConnected = connected
            lastRebindAttemptNano = null
        }

        internal var enabledCheckerForTesting: ((Context) -> Boolean)? = null

        /**
         * Forwards to the platform's static requestRebind; tests can swap it to observe or fail
         * the call.
         */
        internal var rebindInvoker: (ComponentName) -> Unit = { component ->
            NotificationListenerService.requestRebind(component)
        }

        /**
         * Each extras read is wrapped on its own, so one malformed or unreadable value leaves only
         * that field null and does not abort the rest. EXTRA_TEXT_LINES is tried as an array
         * first, then as an ArrayList.
         */
        internal fun extractNotificationLines(notification: Notification): List<String> {
            val extras = notification.extras
            var title: CharSequence? = null
            var titleBig: CharSequence? = null
            var text: CharSequence? = null
            var bigText: CharSequence? = null
            var subText: CharSequence? = null
            var summaryText: CharSequence? = null
            val textLines = mutableListOf<CharSequence>()
            val messages = mutableListOf<ExtractedMessage>()
            if (extras != null) {
                title = runCatching { extras.getCharSequence(Notification.EXTRA_TITLE) }.getOrNull()
                titleBig = runCatching { extras.getCharSequence(Notification.EXTRA_TITLE_BIG) }.getOrNull()
                text = runCatching { extras.getCharSequence(Notification.EXTRA_TEXT) }.getOrNull()
                bigText = runCatching { extras.getCharSequence(Notification.EXTRA_BIG_TEXT) }.getOrNull()
                subText = runCatching { extras.getCharSequence(Notification.EXTRA_SUB_TEXT) }.getOrNull()
                summaryText = runCatching { extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) }.getOrNull()
                runCatching {
                    val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                    if (lines != null) {
                        textLines += lines.asList()
                    } else {
                        extras.getCharSequenceArrayList(Notification.EXTRA_TEXT_LINES)?.let { textLines += it }
                    }
                }
                // Extract EXTRA_MESSAGES (messaging-style notifications)
                runCatching {
                    val messagesArr = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
                    if (messagesArr != null) {
                        for (i in messagesArr.indices) {
                            // Entries that are not Bundles are skipped. Sender falls back to the
                            // Person name on API 28 and later, a message is kept if either sender
                            // or text is non-blank, and a missing time becomes 0.
                            val bundle = messagesArr[i] as? Bundle ?: continue
                            val sender = bundle.getCharSequence("sender")?.toString()?.trim().orEmpty()
                            // sender_person fallback (API 28+)
                            val senderName = if (sender.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                bundle.getParcelable<Person>("sender_person")
                                    ?.name?.toString()?.trim().orEmpty()
                            } else sender
                            val text = bundle.getCharSequence("text")?.toString()?.trim().orEmpty()
                            if (senderName.isNotEmpty() || text.isNotEmpty()) {
                                val msgTime = if (bundle.containsKey("time")) bundle.getLong("time", 0L) else 0L
                                messages.add(ExtractedMessage(sender = senderName, text = text, timeMs = msgTime))
                            }
                        }
                    }
                }
            }
            // tickerText comes from the Notification object itself rather than from extras.
            return mergeExtractedNotificationFields(
                title = title,
                titleBig = titleBig,
                text = text,
                bigText = bigText,
                subText = subText,
                summaryText = summaryText,
                textLines = textLines,
                messages = messages,
                tickerText = notification.tickerText,
            )
        }

        /**
         * A linked set keeps first-insertion order and drops exact repeats after trimming, and the
         * nested add never stores blank values.
         */
        internal fun mergeExtractedNotificationFields(
            title: CharSequence? = null,
            titleBig: CharSequence? = null,
            text: CharSequence? = null,
            bigText: CharSequence? = null,
            subText: CharSequence? = null,
            summaryText: CharSequence? = null,
            textLines: Iterable<CharSequence?>? = null,
            messages: List<ExtractedMessage>? = null,
            tickerText: CharSequence? = null,
        ): List<String> {
            val lines = linkedSetOf<String>()
            fun add(value: CharSequence?) {
                val normalized = value?.toString()?.trim().orEmpty()
                if (normalized.isNotEmpty()) {
                    lines += normalized
                }
            }

            val titleValue = title?.toString()?.trim().orEmpty()
            val bigTitleValue = titleBig?.toString()?.trim().orEmpty()
            // If the title is empty or a shortened form of the big title, only the big title is
            // kept. For example, title "Paid 12.5..." strips to "Paid 12.5", which "Paid 12.50 to
            // shop" starts with, so only the latter is added.
            if (bigTitleValue.isNotEmpty() && isTruncatedPreviewOf(titleValue, bigTitleValue)) {
                add(bigTitleValue)
            } else {
                add(titleValue)
                add(bigTitleValue)
            }

            val textValue = text?.toString()?.trim().orEmpty()
            val bigTextValue = bigText?.toString()?.trim().orEmpty()
            // Big text goes first, and the short text follows only when it is not a preview of the
            // big text.
            if (bigTextValue.isNotEmpty()) {
                add(bigTextValue)
                if (!isTruncatedPreviewOf(textValue, bigTextValue)) {
                    add(textValue)
                }
            } else {
                add(textValue)
            }

            add(subText)
            add(summaryText)
            textLines?.forEach(::add)

            // Include recent EXTRA_MESSAGES (messaging-style notifications)
            messages?.takeIf { it.isNotEmpty() }?.let { msgs ->
                val latestTimeMs = msgs.maxOf { it.timeMs }
                // With times [100, 200, 200], both messages at 200 are added as sender then text.
                // If no time is above zero, only the array's last message is used.
                if (latestTimeMs > 0L) {
                    // Include all messages at the max timestamp (recent messages in a bundle)
                    msgs.filter { it.timeMs == latestTimeMs }
                        .forEach { m -> add(m.sender); add(m.text) }
                } else {
                    // Fallback: only include the last message (newest in the array)
                    val lastMsg = msgs.last()
                    add(lastMsg.sender)
                    add(lastMsg.text)
                }
            }

            val tickerValue = tickerText?.toString()?.trim().orEmpty()
            if (tickerValue.isNotEmpty()) {
                // The ticker is skipped if any collected line contains it or starts with it once
                // its trailing dots and ellipsis are removed.
                val alreadyRepresentedByMessage = lines.any { isTruncatedPreviewOf(tickerValue, it) }
                if (!alreadyRepresentedByMessage) {
                    add(tickerValue)
                }
            }
            return lines.toList()
        }

        /**
         * Non-summaries are never skipped, and a summary with the compat flag always is. Otherwise
         * a summary is skipped when it has live children or lists more than one non-blank text
         * line. A summary with no children and one line returns false and is captured.
         */
        internal fun shouldSkipGroupSummaryNotification(
            flags: Int,
            hasActiveChildren: Boolean,
            textLineCount: Int,
        ): Boolean {
            val isGroupSummary = flags and Notification.FLAG_GROUP_SUMMARY != 0
            if (!isGroupSummary) {
                return false
            }
            if (flags and FLAG_AUTOGROUP_SUMMARY_COMPAT != 0) {
                return true
            }
            return hasActiveChildren || textLineCount > 1
        }

        /**
         * Counts only non-blank entries; missing extras, a missing key or a failed read all count
         * as 0.
         */
        internal fun countNotificationTextLines(notification: Notification): Int {
            val extras = notification.extras ?: return 0
            return runCatching {
                val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
                if (lines != null) {
                    lines.count { it?.toString()?.trim()?.isNotEmpty() == true }
                } else {
                    extras.getCharSequenceArrayList(Notification.EXTRA_TEXT_LINES)
                        ?.count { it?.toString()?.trim()?.isNotEmpty() == true }
                        ?: 0
                }
            }.getOrDefault(0)
        }

        /**
         * An empty preview matches anything, while a non-empty preview never matches empty full
         * text. Otherwise a preview matches if it is contained in the full text, or if the full
         * text starts with it after all trailing dots and ellipsis characters are stripped. For
         * example, "Sent …" matches "Sent 40 to X".
         */
        internal fun isTruncatedPreviewOf(preview: String, fullText: String): Boolean {
            val normalizedPreview = preview.trim()
            val normalizedFullText = fullText.trim()
            if (normalizedPreview.isEmpty()) {
                return true
            }
            if (normalizedFullText.isEmpty()) {
                return false
            }
            if (normalizedFullText == normalizedPreview || normalizedFullText.contains(normalizedPreview)) {
                return true
            }
            val previewWithoutEllipsis = normalizedPreview.trimEnd('.', '\u2026').trim()
            return previewWithoutEllipsis.isNotEmpty() && normalizedFullText.startsWith(previewWithoutEllipsis)
        }

        /**
         * Two seconds in nanoseconds; this is the minimum gap between rebind attempts in
         * ensureConnectedIfEnabled.
         */
        private const val REBIND_COOLDOWN_NS = 2_000_000_000L

        /**
         * A group summary carrying this bit is always skipped by
         * shouldSkipGroupSummaryNotification.
         */
        internal const val FLAG_AUTOGROUP_SUMMARY_COMPAT = 1024
        /**
         * A post carrying either of these flags is dropped in onNotificationPosted.
         */
        private const val AUTOBILL_FILTERED_NOTIFICATION_FLAGS =
            Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_ONGOING_EVENT

        /**
         * timeMs stays 0 when the message bundle had no "time" key, and
         * mergeExtractedNotificationFields then falls back to the last message.
         */
        data class ExtractedMessage(
            val sender: String,
            val text: String,
            val timeMs: Long = 0L,
        )
    }
}
