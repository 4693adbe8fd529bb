/*
 * Builds and handles the auto-bill notifications: a prompt for a draft that waits for
 * confirmation, a notice for a record that was booked automatically, and a fallback for a captured
 * payment event that needs review. Buttons either broadcast to AutoBillActionReceiver with extras
 * naming the prompt action, draft, record or capture and notification id, or open MainActivity
 * with a launch route extra. handlePromptAction and handleDismissCapturedEvent consume those same
 * values: they cancel the notification and pass the work to AutoBillNativeInbox. Notification ids
 * are hashes of string keys, so a repeat post for the same draft, record or capture replaces its
 * notification. Every posting path calls ensureChannel first.
 */
package com.wellatro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build

/**
 * Holds no mutable fields; the only state involved is in the system NotificationManager and in
 * AutoBillNativeInbox.
 */
object AutoBillPromptNotifier {

    const val CHANNEL_ID = "wellatro_autobill_prompt"
    /**
     * The confirm, ignore and undo values travel in EXTRA_PROMPT_ACTION and become the "action"
     * entry sent to dispatchPromptAction; within this object the two edit values only salt the
     * request codes of the edit PendingIntents.
     */
    const val ACTION_CONFIRM_DRAFT = "confirm_draft"
    const val ACTION_IGNORE_DRAFT = "ignore_draft"
    const val ACTION_UNDO_RECORD = "undo_record"
    const val ACTION_EDIT_RECORD = "edit_record"
    const val ACTION_EDIT_DRAFT = "edit_draft"
    const val BROADCAST_ACTION = "com.wellatro.app.action.AUTO_BILL_PROMPT_ACTION"
    /**
     * Used both as the broadcast's intent action and as its EXTRA_PROMPT_ACTION value.
     */
    const val ACTION_DISMISS_CAPTURED_EVENT = "com.wellatro.app.action.DISMISS_CAPTURED_EVENT"

    const val EXTRA_PROMPT_ACTION = "com.wellatro.app.extra.PROMPT_ACTION"
    const val EXTRA_DRAFT_ID = "com.wellatro.app.extra.DRAFT_ID"
    const val EXTRA_RECORD_ID = "com.wellatro.app.extra.RECORD_ID"
    const val EXTRA_NOTIFICATION_ID = "com.wellatro.app.extra.NOTIFICATION_ID"
    const val EXTRA_CAPTURE_ID = "com.wellatro.app.extra.CAPTURE_ID"

    const val KIND_DRAFT = "draft"
    const val KIND_AUTO_CONFIRMED = "auto_confirmed"
    const val ROUTE_AUTO_BILL = "/automation/auto-bill"

    /**
     * Serves as both the notification id and the request code of the "finish in app" notice, so
     * each new notice replaces the previous one.
     */
    private const val FINISH_NOTIFICATION_ID = 7302

    fun handlePromptAction(
        context: Context,
        action: String,
        draftId: Int?,
        recordId: String?,
        categoryId: Int? = null,
        assetId: Int? = null,
        toAssetId: Int? = null,
        remark: String? = null,
        notificationId: Int? = null,
    ) {
        val appContext = context.applicationContext
        // Cancelling comes first, so the notification is removed whether or not the inbox accepts
        // the action.
        notificationId?.let { cancel(appContext, it) }
        val queued = AutoBillNativeInbox.dispatchPromptAction(
            appContext,
            buildMap<String, Any?> {
                put("action", action)
                put("draftId", draftId)
                put("recordId", recordId)
                put("categoryId", categoryId)
                put("assetId", assetId)
                // toAssetId is the only key left out when null; every other key is written even
                // when its value is null.
                if (toAssetId != null) {
                    put("toAssetId", toAssetId)
                }
                put("remark", remark)
                put("actionAtMs", System.currentTimeMillis())
            },
        )
        // Only confirm and undo need a fallback when dispatch fails, so an undelivered ignore or
        // edit action returns here and is dropped.
        if (queued || action !in listOf(ACTION_CONFIRM_DRAFT, ACTION_UNDO_RECORD)) {
            return
        }
        // Not delivered: open the app so it can finish the confirm / undo.
        launchApp(appContext)
    }

    fun handleDismissCapturedEvent(context: Context, captureId: String?, notificationId: Int?) {
        val appContext = context.applicationContext
        notificationId?.let { cancel(appContext, it) }
        // A null or blank capture id still cancels the notification but removes no persisted
        // event.
        if (!captureId.isNullOrBlank()) {
            AutoBillNativeInbox.removePersistedEvent(appContext, captureId)
        }
    }

    /**
     * Returns whatever notify returns, so false means the system rejected the post with a
     * SecurityException.
     */
    fun postPrompt(context: Context, request: AutoBillPromptRequest): Boolean {
        val appContext = context.applicationContext
        ensureChannel(appContext)
        val notificationId = notificationId(request)
        // The symbol and the preformatted amount are joined with no separator, for example "¥" and
        // "12.50" give "¥12.50".
        val amountText = "${request.currencySymbol}${request.amountFormatted}"
        val builder = baseBuilder(appContext)

        if (request.isDraft) {
            // recordType 2 is shown as an asset-to-asset line without a category, using
            // placeholders for missing sides: assetName "A" with toAssetName null gives "A →
            // 待选转入". For other types the category and asset name appear only when non-null.
            val summaryParts = listOfNotNull(
                request.merchant.takeIf { it.isNotEmpty() },
                request.categoryName.takeIf { request.recordType != 2 },
                if (request.recordType == 2 && (request.assetName != null || request.toAssetName != null)) {
                    "${request.assetName ?: "待选转出"} → ${request.toAssetName ?: "待选转入"}"
                } else {
                    request.assetName
                },
            )
            val contentIntent = launchPendingIntent(
                appContext,
                notificationId,
                draftRoute(request.draftId),
                notificationId,
            )
            // Confirm and ignore share this notificationId, but broadcastPendingIntent mixes in
            // the action's hash, so each button gets its own PendingIntent.
            builder
                .setContentTitle("待确认记账 · $amountText")
                .setContentText(summaryParts.joinToString(" · ").ifEmpty { "点击核对入账" })
                .setContentIntent(contentIntent)
                .addAction(
                    action(
                        appContext,
                        "确认入账",
                        broadcastPendingIntent(
                            appContext,
                            notificationId,
                            ACTION_CONFIRM_DRAFT,
                            request.draftId,
                            null,
                        ),
                    ),
                )
                .addAction(
                    action(
                        appContext,
                        "修改",
                        launchPendingIntent(
                            appContext,
                            notificationId * 31 + ACTION_EDIT_DRAFT.hashCode(),
                            draftRoute(request.draftId),
                            notificationId,
                        ),
                    ),
                )
                .addAction(
                    action(
                        appContext,
                        "忽略",
                        broadcastPendingIntent(
                            appContext,
                            notificationId,
                            ACTION_IGNORE_DRAFT,
                            request.draftId,
                            null,
                        ),
                    ),
                )
        } else {
            val detailParts = listOfNotNull(
                request.categoryName.takeIf { request.recordType != 2 },
                if (request.recordType == 2 && (request.assetName != null || request.toAssetName != null)) {
                    "${request.assetName ?: "转出"} → ${request.toAssetName ?: "转入"}"
                } else {
                    request.assetName
                },
            )
            val detailText = detailParts.joinToString(" · ")
            // An empty merchant falls back to a generic label, so the text is never blank:
            // merchant "" with details "餐饮 · 现金" gives "智能识别账单（餐饮 · 现金）".
            val merchant = request.merchant.ifEmpty { "智能识别账单" }
            val contentText = if (detailText.isNotEmpty()) "$merchant（$detailText）" else merchant
            // A null recordId still yields a route, "/record//edit".
            val recordRoute = recordEditRoute(request.recordId)
            builder
                .setContentTitle("已自动记账 · $amountText")
                .setContentText(contentText)
                .setContentIntent(
                    launchPendingIntent(appContext, notificationId, recordRoute, notificationId),
                )
                .addAction(
                    action(
                        appContext,
                        "修改",
                        launchPendingIntent(
                            appContext,
                            notificationId * 31 + ACTION_EDIT_RECORD.hashCode(),
                            recordRoute,
                            notificationId,
                        ),
                    ),
                )
                .addAction(
                    action(
                        appContext,
                        "撤销",
                        broadcastPendingIntent(
                            appContext,
                            notificationId,
                            ACTION_UNDO_RECORD,
                            null,
                            request.recordId,
                        ),
                    ),
                )
        }

        return notify(appContext, notificationId, builder.build())
    }

    /** 待核对通知：点击进入 App 核对该笔捕获事件，或直接忽略。 */
    fun postCaptureFallback(context: Context, event: CapturedPaymentEvent): Boolean {
        val appContext = context.applicationContext
        ensureChannel(appContext)
        val preview = AutoBillNativeInbox.extractNativePreview(event)
        // This key must match the one in cancelCaptureNotification, or that method will miss this
        // notification.
        val notificationId = "capture:${event.captureId}".hashCode()
        // An income amount gets a leading "+"; when no amount could be extracted, the title shows
        // the source app name instead.
        val title = when {
            preview.amountFormatted != null && preview.isIncome ->
                "待核对入账 · +${preview.currencySymbol}${preview.amountFormatted}"
            preview.amountFormatted != null ->
                "待核对记账 · ${preview.currencySymbol}${preview.amountFormatted}"
            else -> "待核对记账 · ${preview.appName}"
        }
        val text = if (preview.merchant.isNotEmpty()) {
            "${preview.appName} · ${preview.merchant}"
        } else {
            "${preview.appName} · 点击进入核对"
        }
        val contentIntent = launchPendingIntent(
            appContext,
            notificationId,
            captureRoute(event.captureId),
            notificationId,
        )
        val builder = baseBuilder(appContext)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .addAction(
                action(
                    appContext,
                    "核对入账",
                    launchPendingIntent(
                        appContext,
                        notificationId + 1,
                        captureRoute(event.captureId),
                        notificationId,
                    ),
                ),
            )
            .addAction(
                action(
                    appContext,
                    "忽略",
                    dismissCapturePendingIntent(appContext, notificationId, event.captureId),
                ),
            )
        return notify(appContext, notificationId, builder.build())
    }

    /** 清除对应捕获事件的待核对通知。 */
    fun cancelCaptureNotification(context: Context, captureId: String) {
        // Blank ids are ignored, so nothing is cancelled for them.
        if (captureId.isBlank()) return
        val appContext = context.applicationContext
        cancel(appContext, "capture:$captureId".hashCode())
    }

    fun cancel(context: Context, notificationId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(notificationId)
    }

    /**
     * Returns early once the channel exists, so the name and description keep the values from the
     * first creation.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.autobill_prompt_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // The description comes from a string resource, so it follows the device locale at
            // creation time.
            description = context.getString(R.string.autobill_prompt_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    private fun notificationId(request: AutoBillPromptRequest): Int {
        // A draft prompt and a record notice for the same number still get different ids because
        // of their prefixes; a null id hashes as "draft:null" or "record:null".
        val key = if (request.isDraft) "draft:${request.draftId}" else "record:${request.recordId}"
        return key.hashCode()
    }

    private fun draftRoute(draftId: Int?): String {
        return if (draftId != null) "$ROUTE_AUTO_BILL?draftId=$draftId" else ROUTE_AUTO_BILL
    }

    /**
     * The capture id is URI-encoded, so characters such as "&" or "=" cannot break the query
     * string; a blank id opens the bare auto-bill route.
     */
    private fun captureRoute(captureId: String): String {
        return if (captureId.isNotBlank()) {
            "$ROUTE_AUTO_BILL?captureId=${Uri.encode(captureId)}"
        } else {
            ROUTE_AUTO_BILL
        }
    }

    private fun recordEditRoute(recordId: String?): String {
        return "/record/${recordId ?: ""}/edit"
    }

    /**
     * Auto-cancel removes the notification when its body is tapped, and private visibility hides
     * the content on a secure lock screen.
     */
    private fun baseBuilder(context: Context): Notification.Builder {
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile_quick_bill)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
    }

    private fun action(
        context: Context,
        title: String,
        intent: PendingIntent,
    ): Notification.Action {
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_tile_quick_bill),
            title,
            intent,
        ).build()
    }

    /**
     * The request code is notificationId * 31 + the action's hash, so different buttons on one
     * notification don't replace each other. FLAG_UPDATE_CURRENT refreshes the extras of a
     * matching PendingIntent, and FLAG_IMMUTABLE stops the sender from changing them.
     */
    private fun broadcastPendingIntent(
        context: Context,
        notificationId: Int,
        promptAction: String,
        draftId: Int?,
        recordId: String?,
    ): PendingIntent {
        val intent = Intent(context, AutoBillActionReceiver::class.java).apply {
            this.action = BROADCAST_ACTION
            putExtra(EXTRA_PROMPT_ACTION, promptAction)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            // Missing ids are left out rather than stored as nulls, so the receiver sees them as
            // absent extras.
            if (draftId != null) putExtra(EXTRA_DRAFT_ID, draftId)
            if (recordId != null) putExtra(EXTRA_RECORD_ID, recordId)
        }
        return PendingIntent.getBroadcast(
            context,
            notificationId * 31 + promptAction.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun dismissCapturePendingIntent(
        context: Context,
        notificationId: Int,
        captureId: String,
    ): PendingIntent {
        val intent = Intent(context, AutoBillActionReceiver::class.java).apply {
            this.action = ACTION_DISMISS_CAPTURED_EVENT
            putExtra(EXTRA_PROMPT_ACTION, ACTION_DISMISS_CAPTURED_EVENT)
            putExtra(EXTRA_CAPTURE_ID, captureId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        }
        // The request code is salted with the capture id's hash, following the same pattern as
        // broadcastPendingIntent.
        return PendingIntent.getBroadcast(
            context,
            notificationId * 31 + captureId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The route travels under ReminderNativeScheduler's launch-route key. The flags bring an
     * existing MainActivity to the front, clearing anything above it, and do not start a second
     * copy.
     */
    private fun launchPendingIntent(
        context: Context,
        requestCode: Int,
        route: String,
        notificationId: Int? = null,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(ReminderNativeScheduler.EXTRA_LAUNCH_ROUTE, route)
            if (notificationId != null) {
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            }
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A failure to start the activity is caught and ignored, so the notice below is still posted.
     */
    private fun launchApp(context: Context) {
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        } catch (e: Exception) {
        }
        // On Android 12 (API 31) and later, the app also posts a fixed-id notice whose tap opens
        // the auto-bill route so the recorded action can be completed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ensureChannel(context)
            val builder = baseBuilder(context)
                .setContentTitle("已记录你的操作 · 点击完成")
                .setContentText("打开帐屿后会立即完成刚才的确认 / 撤销。")
                .setContentIntent(
                    launchPendingIntent(
                        context,
                        FINISH_NOTIFICATION_ID,
                        ROUTE_AUTO_BILL,
                        FINISH_NOTIFICATION_ID,
                    ),
                )
            notify(context, FINISH_NOTIFICATION_ID, builder.build())
        }
    }

    /**
     * Reports whether the post went through, turning a SecurityException into false; other
     * exceptions are not caught.
     */
    private fun notify(context: Context, id: Int, notification: Notification): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return try {
            manager.notify(id, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }
}
