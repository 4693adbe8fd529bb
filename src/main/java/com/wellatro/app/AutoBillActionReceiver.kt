/*
 * Routes taps on auto-bill notification actions. A dismiss request can be flagged either as the
 * intent action or as the prompt-action extra; it goes to handleDismissCapturedEvent with its
 * capture id. Any other prompt action goes to handlePromptAction with optional draft, record and
 * notification ids.
 */
package com.wellatro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutoBillActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra becomes null rather than the default 0, so an absent id stays distinct
        // from id 0.
        val notificationId = if (intent.hasExtra(AutoBillPromptNotifier.EXTRA_NOTIFICATION_ID)) {
            intent.getIntExtra(AutoBillPromptNotifier.EXTRA_NOTIFICATION_ID, 0)
        } else {
            null
        }
        val action =
            intent.getStringExtra(AutoBillPromptNotifier.EXTRA_PROMPT_ACTION)
        if (intent.action == AutoBillPromptNotifier.ACTION_DISMISS_CAPTURED_EVENT ||
            action == AutoBillPromptNotifier.ACTION_DISMISS_CAPTURED_EVENT
        ) {
            AutoBillPromptNotifier.handleDismissCapturedEvent(
                context,
                intent.getStringExtra(AutoBillPromptNotifier.EXTRA_CAPTURE_ID),
                notificationId,
            )
            return
        }
        // With no dismiss flag and no action, there is nothing to handle.
        if (action == null) {
            return
        }

        AutoBillPromptNotifier.handlePromptAction(
            context = context,
            action = action,
            draftId = if (intent.hasExtra(AutoBillPromptNotifier.EXTRA_DRAFT_ID)) {
                // A negative draft id, including the -1 default, becomes null, while 0 is kept.
                intent.getIntExtra(AutoBillPromptNotifier.EXTRA_DRAFT_ID, -1).takeIf { it >= 0 }
            } else {
                null
            },
            recordId = intent.getStringExtra(AutoBillPromptNotifier.EXTRA_RECORD_ID),
            notificationId = notificationId,
        )
    }
}
