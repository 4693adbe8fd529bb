/*
 * Rebuilds reminder alarms from stored preferences and reconnects the notification listener after
 * events that can invalidate scheduled alarms. These events are boot (including locked boot and
 * quick boot), replacement of the app package, clock or time zone changes, and changes to the
 * exact-alarm permission.
 */
package com.wellatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderRescheduleReceiver extends BroadcastReceiver {
    private static final String ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON";
    private static final String ACTION_EXACT_ALARM_PERMISSION_CHANGED =
        "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or action is ignored here, because a switch on a null String throws
        // NullPointerException.
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case ACTION_QUICKBOOT_POWERON:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case ACTION_EXACT_ALARM_PERMISSION_CHANGED:
                ReminderNativeScheduler.INSTANCE.rescheduleFromPrefs(context);
                AutoBillNotificationListenerService.Companion.ensureConnectedIfEnabled(context);
                break;
            default:
                break;
        }
    }
}
