/*
 * Holds one stored reminder as immutable data: its time of day, display text, route and kind.
 */
package com.wellatro.app

/**
 * The date fields and fireAtEpochMs are optional and default to null.
 */
data class PersistedReminder(
  val id: Int,
  val hour: Int,
  val minute: Int,
  val title: String,
  val body: String,
  val route: String,
  val kind: String = ReminderNativeScheduler.KIND_DAILY,
  val year: Int? = null,
  val month: Int? = null,
  val day: Int? = null,
  val fireAtEpochMs: Long? = null
)
