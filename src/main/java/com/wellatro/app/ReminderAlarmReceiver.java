/*
 * Accepts only reminder-fire broadcasts and forwards each valid one to
 * ReminderNativeScheduler.onAlarmFired with its reminder id and scheduled time.
 */
package com.wellatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class ReminderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Objects.equals(action, ReminderNativeScheduler.ACTION_FIRE_REMINDER)) {
            return;
        }
        // -1 is the default for a missing id, so intents without a non-negative id are dropped.
        int reminderId = intent.getIntExtra(ReminderNativeScheduler.EXTRA_REMINDER_ID, -1);
        if (reminderId < 0) {
            return;
        }
        // A missing scheduled time arrives as 0.
        long scheduledAt = intent.getLongExtra(ReminderNativeScheduler.EXTRA_SCHEDULED_AT, 0L);
        ReminderNativeScheduler.INSTANCE.onAlarmFired(context, reminderId, scheduledAt);
    }
}
