package com.wellatro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutoBillActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // getIntExtra cannot tell a missing extra from 0, so a missing notification id stays null
        // instead of becoming 0.
        val notificationId = if (intent.hasExtra("com.wellatro.app.extra.NOTIFICATION_ID")) {
            intent.getIntExtra("com.wellatro.app.extra.NOTIFICATION_ID", 0)
        } else {
            null
        }
        val action =
            intent.getStringExtra("com.wellatro.app.extra.PROMPT_ACTION")
        // Dismiss can arrive as the intent action or as the action extra. It is checked before the
        // null-action return so it works without the extra.
        if (intent.action == "com.wellatro.app.action.DISMISS_CAPTURED_EVENT" ||
            action == "com.wellatro.app.action.DISMISS_CAPTURED_EVENT"
        ) {
            AutoBillPromptNotifier.handleDismissCapturedEvent(
                context,
                intent.getStringExtra("com.wellatro.app.extra.CAPTURE_ID"),
                notificationId,
            )
            return
        }
        if (action == null) {
            return
        }

        AutoBillPromptNotifier.handlePromptAction(
            context = context,
            action = action,
            draftId = if (intent.hasExtra("com.wellatro.app.extra.DRAFT_ID")) {
                // A negative draft id is treated the same as a missing one.
                intent.getIntExtra("com.wellatro.app.extra.DRAFT_ID", -1).takeIf { it >= 0 }
            } else {
                null
            },
            recordId = intent.getStringExtra("com.wellatro.app.extra.RECORD_ID"),
            notificationId = notificationId,
        )
    }
}
