/*
 * Schedules local reminder notifications for a Flutter app through AlarmManager and keeps the
 * reminder list as JSON in SharedPreferences, so alarms can be rebuilt from storage alone. Flutter
 * calls enter through handleCommonMethodCall, which turns incoming maps into PersistedReminder
 * values and passes them to syncReminders. syncReminders cancels alarms for ids that are gone,
 * rewrites the stored list, and arms one broadcast alarm per reminder, keyed by its id. When an
 * alarm fires, onAlarmFired reads the stored list again, re-arms daily reminders or drops once
 * reminders, and then posts the notification. The other methods report delivery permissions and
 * open system or manufacturer settings screens, each falling back to the app details page.
 */
package com.wellatro.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants; all mutable state lives in SharedPreferences and in the alarms and
 * PendingIntents registered with the system.
 */
object ReminderNativeScheduler {
  /**
   * Used to create the channel, to build every notification and to look up the channel's
   * importance, so all three must keep the same id.
   */
  const val NOTIFICATION_CHANNEL_ID = "bookkeeping_reminder"
  const val NOTIFICATION_CHANNEL_NAME = "记账提醒"
  /**
   * Every alarm intent carries this action. Together with the per-id data URI it forms the
   * PendingIntent identity, so scheduling and cancelling must both build the intent through
   * buildAlarmIntent.
   */
  const val ACTION_FIRE_REMINDER = "com.wellatro.app.ACTION_FIRE_REMINDER"

  /**
   * The first two extras travel on the alarm broadcast; the launch route travels on the
   * notification tap intent to MainActivity.
   */
  const val EXTRA_REMINDER_ID = "com.wellatro.app.extra.REMINDER_ID"
  const val EXTRA_SCHEDULED_AT = "com.wellatro.app.extra.SCHEDULED_AT"
  const val EXTRA_LAUNCH_ROUTE = "com.wellatro.app.extra.LAUNCH_ROUTE"

  /**
   * Only these two kinds exist. Any other incoming or stored kind value, including none, is
   * treated as daily.
   */
  const val KIND_DAILY = "daily"
  const val KIND_ONCE = "once"
  const val DEFAULT_REMINDER_TIP = "是时候来记账啦！"
  const val DEFAULT_LAUNCH_ROUTE = "/record/new"

  /**
   * The whole reminder list is stored as one JSON array string under this key, and every save
   * replaces it completely.
   */
  private const val PREFS_NAME = "wellatro_reminders"
  private const val KEY_REMINDERS_JSON = "reminders_json"

  /** 一次性提醒过期后仍允许补发的时间窗口（12 小时）。 */
  private const val ONCE_GRACE_WINDOW_MS = 43200000L

  const val CHANNEL_NAME = "com.wellatro/reminders"

  /**
   * 处理 [CHANNEL_NAME] 通道中与具体 Activity/Context 类型无关的公共方法。
   * 返回 true 表示 [call.method] 已被消费，调用方应直接 return。
   * 返回 false 表示由调用方处理。
   */
  fun handleCommonMethodCall(
    context: Context,
    call: MethodCall,
    result: MethodChannel.Result,
  ): Boolean {
    // Every handled method replies success, even when an argument is missing or unusable.
    when (call.method) {
      "syncReminders" -> {
        // A missing reminders argument becomes an empty list. syncReminders treats that as keeping
        // nothing, so it cancels every stored alarm.
        @Suppress("UNCHECKED_CAST")
        val raw = call.argument<List<Map<String, Any?>>>("reminders") ?: emptyList()
        syncReminders(context, parseIncomingReminders(raw))
        result.success(null)
        return true
      }

      "cancelAll" -> {
        cancelAll(context)
        result.success(null)
        return true
      }

      "cancelReminder" -> {
        // The id may arrive as any Number type from Dart. A missing or non-numeric id is silently
        // skipped but still acknowledged.
        val id = (call.argument<Any>("id") as? Number)?.toInt()
        if (id != null) cancelReminder(context, id)
        result.success(null)
        return true
      }

      "getDeliveryDiagnostics" -> {
        result.success(getDeliveryDiagnostics(context))
        return true
      }

      "areNotificationsEnabled" -> {
        result.success(areNotificationsEnabled(context))
        return true
      }

      "openNotificationSettings" -> {
        openNotificationSettings(context)
        result.success(null)
        return true
      }

      "openExactAlarmSettings" -> {
        openExactAlarmSettings(context)
        result.success(null)
        return true
      }

      "openAutostartSettings" -> {
        openAutostartSettings(context)
        result.success(null)
        return true
      }

      "openBatteryOptimizationSettings" -> {
        openBatteryOptimizationSettings(context)
        result.success(null)
        return true
      }

      else -> return false
    }
  }

  /**
   * 将 MethodCall 传入的 Map 列表解析为提醒列表。
   */
  fun parseIncomingReminders(
    items: List<Map<String, Any?>>,
  ): List<PersistedReminder> =
    items.mapNotNull { map ->
      val id = (map["id"] as? Number)?.toInt() ?: return@mapNotNull null
      // Trims and lowercases the kind, so " Once " becomes once; anything else becomes daily.
      val kind =
        if ((map["kind"] as? String)?.trim()?.lowercase(Locale.ROOT) == KIND_ONCE) KIND_ONCE else KIND_DAILY
      // Missing fields default to 20:00. Out-of-range values are clamped rather than rejected, so
      // hour 25 becomes 23.
      val hour = ((map["hour"] as? Number)?.toInt() ?: 20).coerceIn(0, 23)
      val minute = ((map["minute"] as? Number)?.toInt() ?: 0).coerceIn(0, 59)
      // A blank title falls back to the default tip. An empty body is kept here and replaced with
      // a placeholder only when the notification is posted.
      val title = (map["title"] as? String)?.takeIf { it.isNotBlank() } ?: DEFAULT_REMINDER_TIP
      val body = (map["body"] as? String).orEmpty()
      val route = (map["route"] as? String)?.takeIf { it.isNotBlank() } ?: DEFAULT_LAUNCH_ROUTE
      val year = (map["year"] as? Number)?.toInt()
      val month = (map["month"] as? Number)?.toInt()
      val day = (map["day"] as? Number)?.toInt()
      // An explicit fireAtEpochMs takes precedence. Otherwise a once reminder with a full year,
      // month and day gets its instant computed now, in the device's current time zone.
      val fireAtEpochMs = (map["fireAtEpochMs"] as? Number)?.toLong()
      PersistedReminder(
        id = id,
        hour = hour,
        minute = minute,
        title = title,
        body = body,
        route = route,
        kind = kind,
        year = year,
        month = month,
        day = day,
        fireAtEpochMs = fireAtEpochMs ?: if (kind == KIND_ONCE && year != null && month != null && day != null) {
          computeCalendarEpochMillis(year, month, day, hour, minute)
        } else {
          null
        },
      )
    }

  /**
   * Safe to call repeatedly: for an existing channel, Android keeps the importance the user chose
   * and only updates name and description.
   */
  fun ensureNotificationChannel(context: Context) {
    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel =
      NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        NOTIFICATION_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "每日记账与账务到期提醒"
      }
    manager.createNotificationChannel(channel)
  }

  fun canScheduleExactAlarms(context: Context): Boolean {
    // Below API 31, exact alarms need no user grant, so the check always passes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return alarmManager.canScheduleExactAlarms()
  }

  /**
   * Checks three layers in turn: the app-wide switch, the POST_NOTIFICATIONS runtime permission on
   * API 33+, and then the channel. A channel that doesn't exist yet counts as enabled because
   * onAlarmFired creates it before posting.
   */
  fun areNotificationsEnabled(context: Context): Boolean {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (!manager.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return false
      }
    }
    val channel = manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) ?: return true
    return channel.importance != NotificationManager.IMPORTANCE_NONE
  }

  fun openNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
      putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Some devices lack this settings screen, so a failed start falls back to the app details
    // page.
    if (!tryStartActivity(context, intent)) {
      openAppDetailsSettings(context)
    }
  }

  /**
   * API 31+ SCHEDULE_EXACT_ALARM 需引导用户授权。
   */
  fun openExactAlarmSettings(context: Context) {
    // Tries the package-specific grant screen, then the generic one without a package, then app
    // details. Below API 31 it goes straight to app details.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val packageUri = Uri.fromParts("package", context.packageName, null)
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (tryStartActivity(context, intent)) return
      // 回退到不带 packageUri 的入口
      val listIntent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      if (tryStartActivity(context, listIntent)) return
    }
    openAppDetailsSettings(context)
  }

  fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    // A missing service or a thrown exception reports true, so the diagnostics show no
    // battery-optimisation problem in those cases.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
    return try {
      pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (e: Exception) {
      true
    }
  }

  /**
   * canOpenOemAutostart reflects only a brand match, not whether a screen actually resolves. The
   * last two entries are fixed at false here.
   */
  fun getDeliveryDiagnostics(context: Context): Map<String, Any> =
    mapOf(
      "notificationsEnabled" to areNotificationsEnabled(context),
      "exactAlarmGranted" to canScheduleExactAlarms(context),
      "ignoringBatteryOptimizations" to isIgnoringBatteryOptimizations(context),
      "canOpenOemAutostart" to isKnownOemAutostartDevice(),
      "isSandboxedLinux" to false,
      "agentReminderDenied" to false,
    )

  fun openBatteryOptimizationSettings(context: Context) {
    // Opens the general exemption list rather than a per-app request dialog.
    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    if (tryStartActivity(context, intent)) return
    openAppDetailsSettings(context)
  }

  /**
   * 尝试 OEM 自启动管理页，失败则打开应用详情。
   */
  fun openAutostartSettings(context: Context) {
    // Candidates are tried in order, and the first one that starts ends the search.
    for (candidate in buildOemAutostartIntents(context)) {
      if (tryStartActivity(context, candidate)) return
    }
    openAppDetailsSettings(context)
  }

  fun cancelAll(context: Context) {
    val appContext = context.applicationContext
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Cancels alarms only for ids found in storage. An alarm whose id is missing from the stored
    // list is not touched.
    loadPersistedReminders(appContext).forEach { reminder ->
      cancelAlarmOnly(appContext, alarmManager, reminder.id)
    }
    savePersistedReminders(appContext, emptyList())
  }

  fun cancelReminder(context: Context, id: Int) {
    val appContext = context.applicationContext
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // The alarm is cancelled even if the id is not stored; the list is then rewritten without that
    // id.
    cancelAlarmOnly(appContext, alarmManager, id)
    val remaining = loadPersistedReminders(appContext).filterNot { it.id == id }
    savePersistedReminders(appContext, remaining)
  }

  fun syncReminders(context: Context, reminders: List<PersistedReminder>) {
    val appContext = context.applicationContext
    ensureNotificationChannel(appContext)
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val nowMs = System.currentTimeMillis()
    // Daily reminders are always kept. A once reminder is kept only if its trigger is still in the
    // future, with no grace window here, unlike rescheduleFromPrefs.
    val filtered = reminders.filter { reminder ->
      if (reminder.kind != KIND_ONCE) {
        return@filter true
      }
      resolveOnceTriggerMillis(reminder)?.let { it > nowMs } ?: false
    }
    val previous = loadPersistedReminders(appContext)
    val keepIds = filtered.map { it.id }.toSet()
    // Only ids that disappear are cancelled here. Kept ids are re-armed below, and
    // FLAG_UPDATE_CURRENT replaces their existing PendingIntent, so no duplicate alarms build up.
    previous
      .filter { it.id !in keepIds }
      .forEach { cancelAlarmOnly(appContext, alarmManager, it.id) }

    // Saving happens before arming, so any alarm armed here can already be found in storage by
    // onAlarmFired.
    savePersistedReminders(appContext, filtered)
    filtered.forEach { scheduleSingleAlarm(appContext, alarmManager, it, nowMs) }
  }

  /**
   * Rebuilds alarms purely from storage, without input from Flutter.
   */
  fun rescheduleFromPrefs(context: Context) {
    val appContext = context.applicationContext
    ensureNotificationChannel(appContext)
    val reminders = loadPersistedReminders(appContext)
    if (reminders.isEmpty()) return
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val nowMs = System.currentTimeMillis()
    val stillValid = mutableListOf<PersistedReminder>()
    for (reminder in reminders) {
      if (reminder.kind == KIND_ONCE) {
        // A once reminder is dropped if it cannot be resolved or is more than 12 hours overdue.
        // Otherwise scheduleSingleAlarm arms it one second from now. For example, a trigger 3
        // hours ago gives 3h < 12h, so the reminder is kept and fires almost immediately.
        val triggerMs = resolveOnceTriggerMillis(reminder)
        if (triggerMs == null ||
          nowMs - triggerMs > ONCE_GRACE_WINDOW_MS
        ) {
          cancelAlarmOnly(appContext, alarmManager, reminder.id)
          continue
        }
      }
      stillValid.add(reminder)
      scheduleSingleAlarm(appContext, alarmManager, reminder, nowMs)
    }
    // Storage is rewritten only when something was dropped.
    if (stillValid.size != reminders.size) {
      savePersistedReminders(appContext, stillValid)
    }
  }

  fun onAlarmFired(context: Context, id: Int, scheduledAt: Long) {
    val appContext = context.applicationContext
    val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val reminders = loadPersistedReminders(appContext)
    // For an id no longer in storage, any leftover alarm is cancelled and nothing is posted.
    val reminder = reminders.find { it.id == id } ?: run {
      cancelAlarmOnly(appContext, alarmManager, id)
      return
    }
    val nowMs = System.currentTimeMillis()

    if (reminder.kind == KIND_ONCE) {
      // A once reminder is removed from storage before posting, so neither rescheduleFromPrefs nor
      // a later firing will arm it again.
      cancelAlarmOnly(appContext, alarmManager, id)
      savePersistedReminders(appContext, reminders.filterNot { it.id == id })
      // Falls back to the scheduledAt extra when the stored time cannot be resolved; a
      // non-positive value skips the staleness check. For example, a firing 13 hours late returns
      // with no notification.
      val triggerMs = resolveOnceTriggerMillis(reminder) ?: scheduledAt
      if (triggerMs > 0 && nowMs - triggerMs > ONCE_GRACE_WINDOW_MS) {
        return
      }
    } else {
      // Using max(now, scheduledAt) as the base stops an early firing from re-arming the same
      // slot. For example, scheduled 20:00 but fired at 19:59:58: the base 20:00 is not after
      // itself, so the next alarm is the following day's 20:00.
      scheduleSingleAlarm(
        appContext,
        alarmManager,
        reminder,
        maxOf(nowMs, scheduledAt),
      )
    }

    // The daily re-arm above runs before this check, so disabled notifications suppress only the
    // current post, not the recurring chain.
    ensureNotificationChannel(appContext)
    if (!areNotificationsEnabled(appContext)) return

    val launchRoute =
      reminder.route.takeIf { it.isNotBlank() } ?: DEFAULT_LAUNCH_ROUTE
    val tapIntent =
      Intent(appContext, MainActivity::class.java).apply {
        flags =
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
        // The per-reminder data URI and the id as request code give each reminder its own content
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another reminder's route.
        data = Uri.parse("wellatro://reminder-open/${reminder.id}")
        putExtra(EXTRA_LAUNCH_ROUTE, launchRoute)
      }
    val contentPending =
      PendingIntent.getActivity(
        appContext,
        reminder.id,
        tapIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    // Falls back to a system icon when the application has no icon resource (0).
    val iconRes = appContext.applicationInfo.icon
      .takeIf { it != 0 }
      ?: android.R.drawable.ic_popup_reminder
    val title =
      reminder.title.ifBlank { DEFAULT_REMINDER_TIP }
    val body =
      reminder.body.ifBlank { "点击查看详情" }
    val notification =
      Notification.Builder(appContext, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(iconRes)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setContentIntent(contentPending)
        .setAutoCancel(true)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .build()

    val notificationManager =
      appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    try {
      // Posting with the reminder id means a new firing of the same reminder replaces its previous
      // notification.
      notificationManager.notify(reminder.id, notification)
    } catch (_: SecurityException) {
      // POST_NOTIFICATIONS 未授权时忽略
    }
  }

  /**
   * Interprets the fields in the device's default time zone; month is 1-based on input and
   * converted to Calendar's 0-based form. The day is clamped only to 1..31, and lenient Calendar
   * rolls invalid days forward, so month 2, day 31 becomes early March.
   */
  private fun computeCalendarEpochMillis(
    year: Int,
    month: Int,
    day: Int,
    hour: Int,
    minute: Int,
  ): Long {
    val cal = Calendar.getInstance()
    cal.set(Calendar.YEAR, year)
    cal.set(Calendar.MONTH, month.coerceIn(1, 12) - 1)
    cal.set(Calendar.DAY_OF_MONTH, day.coerceIn(1, 31))
    cal.set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
    cal.set(Calendar.MINUTE, minute.coerceIn(0, 59))
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
  }

  /** 下一条触发时间（毫秒）；hour/minute 越界则自动 clamp。 */
  fun computeNextTriggerMillis(
    hour: Int,
    minute: Int,
    nowMs: Long = System.currentTimeMillis(),
  ): Long {
    // Takes today's date at the given time and moves one day later if that is not strictly after
    // now. For example, at 21:30 with hour 20, today's 20:00 has passed, so the result is tomorrow
    // 20:00. A time exactly equal to now also moves to tomorrow.
    val cal = Calendar.getInstance()
    cal.timeInMillis = nowMs
    cal.set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
    cal.set(Calendar.MINUTE, minute.coerceIn(0, 59))
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    if (cal.timeInMillis <= nowMs) {
      cal.add(Calendar.DAY_OF_YEAR, 1)
    }
    return cal.timeInMillis
  }

  private fun resolveOnceTriggerMillis(reminder: PersistedReminder): Long? {
    // A positive stored instant wins. Zero or negative values fall through to the date fields, and
    // the result is null when neither is usable.
    reminder.fireAtEpochMs?.takeIf { it > 0 }?.let { return it }
    val year = reminder.year
    val month = reminder.month
    val day = reminder.day
    if (year != null && month != null && day != null) {
      return computeCalendarEpochMillis(year, month, day, reminder.hour, reminder.minute)
    }
    return null
  }

  private fun cancelAlarmOnly(context: Context, alarmManager: AlarmManager, id: Int) {
    val intent = buildAlarmIntent(context, id)
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is nothing to
    // cancel. Matching needs the same action, data, component and request code as
    // scheduleSingleAlarm used; extras are ignored.
    val existing =
      PendingIntent.getBroadcast(
        context,
        id,
        intent,
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
      )
    if (existing != null) {
      alarmManager.cancel(existing)
      // Also cancelling the PendingIntent itself means a later FLAG_NO_CREATE lookup will not find
      // it.
      existing.cancel()
    }
  }

  private fun scheduleSingleAlarm(
    context: Context,
    alarmManager: AlarmManager,
    reminder: PersistedReminder,
    nowMs: Long,
  ) {
    val triggerMs =
      if (reminder.kind == KIND_ONCE) {
        // An unresolvable once reminder returns without arming anything. A past but kept time is
        // pushed to at least one second after nowMs.
        val onceAt = resolveOnceTriggerMillis(reminder) ?: return
        maxOf(onceAt, nowMs + 1000L)
      } else {
        computeNextTriggerMillis(reminder.hour, reminder.minute, nowMs)
      }

    val intent = buildAlarmIntent(context, reminder.id).apply {
      putExtra(EXTRA_REMINDER_ID, reminder.id)
      putExtra(EXTRA_SCHEDULED_AT, triggerMs)
    }
    // FLAG_UPDATE_CURRENT replaces the extras on an existing PendingIntent for this id, so
    // re-arming refreshes EXTRA_SCHEDULED_AT.
    val pending =
      PendingIntent.getBroadcast(
        context,
        reminder.id,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    // On API 31+ an exact alarm is tried only with the grant. Without it, or on SecurityException,
    // an inexact idle-allowed alarm is set, which the system may deliver later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (alarmManager.canScheduleExactAlarms()) {
        try {
          alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerMs,
            pending,
          )
          return
        } catch (_: SecurityException) {
          // 降级到非精确闹钟
        }
      }
      alarmManager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        triggerMs,
        pending,
      )
    } else {
      // Below API 31 an exact alarm is attempted directly, falling back to inexact on
      // SecurityException.
      try {
        alarmManager.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerMs,
          pending,
        )
      } catch (_: SecurityException) {
        alarmManager.setAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          triggerMs,
          pending,
        )
      }
    }
  }

  /**
   * The id lives in the data URI rather than only in extras, because extras do not distinguish
   * PendingIntents and the URI does.
   */
  private fun buildAlarmIntent(context: Context, id: Int): Intent =
    Intent(context, ReminderAlarmReceiver::class.java).apply {
      action = ACTION_FIRE_REMINDER
      data = Uri.parse("wellatro://reminder/$id")
    }

  private fun savePersistedReminders(context: Context, reminders: List<PersistedReminder>) {
    val array = JSONArray()
    reminders.forEach { reminder ->
      val obj = JSONObject()
        .put("id", reminder.id)
        .put("kind", reminder.kind)
        .put("hour", reminder.hour)
        .put("minute", reminder.minute)
        .put("title", reminder.title)
        .put("body", reminder.body)
        .put("route", reminder.route)
      // Null date fields are omitted, so the has() checks in loadPersistedReminders restore them
      // as null.
      reminder.year?.let { obj.put("year", it) }
      reminder.month?.let { obj.put("month", it) }
      reminder.day?.let { obj.put("day", it) }
      reminder.fireAtEpochMs?.let { obj.put("fireAtEpochMs", it) }
      array.put(obj)
    }
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_REMINDERS_JSON, array.toString())
      .apply {
        commit()
      }
  }

  private fun loadPersistedReminders(context: Context): List<PersistedReminder> {
    // A missing key gives an empty list. Malformed JSON also gives an empty list, and the next
    // save then overwrites the stored string.
    val raw =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_REMINDERS_JSON, null)
        ?: return emptyList()
    return try {
      val array = JSONArray(raw)
      buildList {
        for (i in 0 until array.length()) {
          // Entries that are not objects, or whose id is missing or negative, are skipped. Hour
          // and minute are clamped the same way as incoming data.
          val obj = array.optJSONObject(i) ?: continue
          val id = obj.optInt("id", -1)
          if (id < 0) continue
          add(
            PersistedReminder(
              id = id,
              hour = obj.optInt("hour", 20).coerceIn(0, 23),
              minute = obj.optInt("minute", 0).coerceIn(0, 59),
              title = obj.optString("title", DEFAULT_REMINDER_TIP),
              body = obj.optString("body", ""),
              route = obj.optString("route", DEFAULT_LAUNCH_ROUTE),
              kind = if (obj.optString("kind", KIND_DAILY).lowercase(Locale.ROOT) == KIND_ONCE) KIND_ONCE else KIND_DAILY,
              year = if (obj.has("year")) obj.optInt("year") else null,
              month = if (obj.has("month")) obj.optInt("month") else null,
              day = if (obj.has("day")) obj.optInt("day") else null,
              fireAtEpochMs = if (obj.has("fireAtEpochMs")) obj.optLong("fireAtEpochMs") else null,
            ),
          )
        }
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  private fun isKnownOemAutostartDevice(): Boolean {
    // Matches by substring on manufacturer plus brand. The list is wider than the brands that
    // buildOemAutostartIntents has screens for, so true here doesn't guarantee a dedicated screen.
    val brand = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
    return listOf(
      "xiaomi",
      "redmi",
      "poco",
      "oppo",
      "realme",
      "oneplus",
      "vivo",
      "iqoo",
      "huawei",
      "honor",
      "samsung",
      "meizu",
      "asus",
      "lenovo",
    ).any { brand.contains(it) }
  }

  private fun openAppDetailsSettings(context: Context) {
    val intent =
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    tryStartActivity(context, intent)
  }

  private fun buildOemAutostartIntents(context: Context): List<Intent> {
    // Only the first matching branch adds component targets. Unmatched brands get an empty list,
    // so openAutostartSettings goes straight to app details.
    val brand = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT)
    val targets = mutableListOf<ComponentName>()

    when {
      brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> {
        targets += ComponentName(
          "com.miui.securitycenter",
          "com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
      }

      brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") -> {
        targets += ComponentName(
          "com.oplus.safecenter",
          "com.oplus.safecenter.startupapp.StartupAppListActivity",
        )
        targets += ComponentName(
          "com.coloros.safecenter",
          "com.coloros.safecenter.startupapp.StartupAppListActivity",
        )
        targets += ComponentName(
          "com.coloros.safecenter",
          "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        )
        targets += ComponentName(
          "com.oppo.safe",
          "com.oppo.safe.permission.startup.StartupAppListActivity",
        )
        targets += ComponentName(
          "com.oneplus.security",
          "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        )
      }

      brand.contains("vivo") || brand.contains("iqoo") -> {
        targets += ComponentName(
          "com.vivo.permissionmanager",
          "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        )
        targets += ComponentName(
          "com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
        )
        targets += ComponentName(
          "com.iqoo.secure",
          "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        )
      }

      brand.contains("huawei") -> {
        targets += ComponentName(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        )
        targets += ComponentName(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        targets += ComponentName(
          "com.huawei.systemmanager",
          "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
        )
      }

      brand.contains("honor") -> {
        targets += ComponentName(
          "com.hihonor.systemmanager",
          "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        )
        targets += ComponentName(
          "com.hihonor.systemmanager",
          "com.hihonor.systemmanager.optimize.process.ProtectActivity",
        )
      }

      brand.contains("samsung") -> {
        targets += ComponentName(
          "com.samsung.android.lool",
          "com.samsung.android.sm.battery.ui.BatteryActivity",
        )
        targets += ComponentName(
          "com.samsung.android.sm",
          "com.samsung.android.sm.battery.ui.BatteryActivity",
        )
      }
    }

    return buildList {
      // The action-based intent is added ahead of the explicit component intents, so it is tried
      // first.
      if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
        add(
          Intent("miui.intent.action.OP_AUTO_START").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            putExtra("package_name", context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          },
        )
      }
      targets.forEach { component ->
        add(
          Intent().apply {
            this.component = component
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          },
        )
      }
    }
  }

  /**
   * Any exception, such as a missing activity or an unexported component, reports false so the
   * caller can try the next option.
   */
  private fun tryStartActivity(context: Context, intent: Intent): Boolean =
    try {
      context.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
}
