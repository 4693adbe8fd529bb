/*
 * Keeps the app's home-screen widgets in step with a stored snapshot of book totals. The app
 * writes the totals with saveSnapshot into a private SharedPreferences file. updateAllWidgets
 * reads them back through loadSnapshot, as do the month and smart render methods when they are
 * called without a snapshot. It then finds every placed widget of the four provider classes and
 * rebuilds its RemoteViews. Layouts and view ids are looked up by name at run time, so a missing
 * resource skips that widget or that view. Taps open MainActivity by deep link with a route extra,
 * or open an intent built by AutomationBridge.
 */
package com.wellatro.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.RemoteViews

object TallyWidgetStore {

    /**
     * Public so other code can open the same file. saveSnapshot and loadSnapshot must use exactly
     * the same keys below, or values silently fall back to loadSnapshot's defaults.
     */
    const val PREFS_NAME = "wellatro_widgets"
    private const val KEY_BOOK_NAME = "book_name"
    private const val KEY_PERIOD_LABEL = "period_label"
    private const val KEY_CURRENCY_SYMBOL = "currency_symbol"
    /**
     * The *_MINOR values are stored and loaded as strings but no render method reads them. Widgets
     * show only the *_FORMATTED values.
     */
    private const val KEY_EXPENSE_MINOR = "expense_minor"
    private const val KEY_INCOME_MINOR = "income_minor"
    private const val KEY_BALANCE_MINOR = "balance_minor"
    private const val KEY_TODAY_EXPENSE_MINOR = "today_expense_minor"
    /**
     * The two budget keys are written or removed together by saveSnapshot. A missing budget is
     * therefore a missing key, not a stored empty value.
     */
    private const val KEY_BUDGET_REMAINING_MINOR = "budget_remaining_minor"
    private const val KEY_EXPENSE_FORMATTED = "expense_formatted"
    private const val KEY_INCOME_FORMATTED = "income_formatted"
    private const val KEY_BALANCE_FORMATTED = "balance_formatted"
    private const val KEY_TODAY_EXPENSE_FORMATTED = "today_expense_formatted"
    private const val KEY_BUDGET_REMAINING_FORMATTED = "budget_remaining_formatted"
    private const val KEY_UPDATED_AT_MS = "updated_at_ms"
    private const val KEY_PENDING_DRAFT_COUNT = "pending_draft_count"
    /**
     * The component is built from the package name plus this literal class name, so renaming or
     * moving the activity requires changing this string.
     */
    private const val MAIN_ACTIVITY_CLASS = "com.wellatro.app.MainActivity"
    /**
     * Reuses the reminder scheduler's extra name, so the activity reads the launch route from one
     * key whether a reminder or a widget opened it.
     */
    private const val EXTRA_LAUNCH_ROUTE = ReminderNativeScheduler.EXTRA_LAUNCH_ROUTE

    /**
     * Returns false for an unknown kind, for a launcher without pin support, or when the request
     * throws. True means only that the system accepted the request, not that the user placed the
     * widget.
     */
    fun requestPinWidget(context: Context, kind: String): Boolean {
        val ctx = context.applicationContext
        val manager = AppWidgetManager.getInstance(ctx)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val provider = when (kind) {
            KIND_QUICK_ADD -> ComponentName(ctx, QuickAddWidgetProvider::class.java)
            KIND_MONTH_SUMMARY -> ComponentName(ctx, MonthSummaryWidgetProvider::class.java)
            KIND_MONTH_BAR -> ComponentName(ctx, MonthBarWidgetProvider::class.java)
            KIND_SMART_QUICK -> ComponentName(ctx, SmartQuickWidgetProvider::class.java)
            else -> return false
        }
        return try {
            // Passing null extras and a null success callback means no notice comes back when the
            // widget is actually pinned.
            manager.requestPinAppWidget(provider, null, null)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Counts the placed instances of each provider; a kind with none maps to 0. The keys are the
     * same as those returned by updateAllWidgets.
     */
    fun getActiveWidgetCounts(context: Context): Map<String, Int> {
        val ctx = context.applicationContext
        val manager = AppWidgetManager.getInstance(ctx)
        return mapOf(
            KIND_QUICK_ADD to manager.getAppWidgetIds(ComponentName(ctx, QuickAddWidgetProvider::class.java)).size,
            KIND_MONTH_SUMMARY to manager.getAppWidgetIds(ComponentName(ctx, MonthSummaryWidgetProvider::class.java)).size,
            KIND_MONTH_BAR to manager.getAppWidgetIds(ComponentName(ctx, MonthBarWidgetProvider::class.java)).size,
            KIND_SMART_QUICK to manager.getAppWidgetIds(ComponentName(ctx, SmartQuickWidgetProvider::class.java)).size
        )
    }

    /**
     * Every field is overwritten on each save, so a snapshot must be complete rather than a
     * partial update.
     */
    fun saveSnapshot(context: Context, snapshot: PersistedWidgetSnapshot) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
            .putString(KEY_BOOK_NAME, snapshot.bookName)
            .putString(KEY_PERIOD_LABEL, snapshot.periodLabel)
            .putString(KEY_CURRENCY_SYMBOL, snapshot.currencySymbol)
            .putString(KEY_EXPENSE_MINOR, snapshot.expenseMinor)
            .putString(KEY_INCOME_MINOR, snapshot.incomeMinor)
            .putString(KEY_BALANCE_MINOR, snapshot.balanceMinor)
            .putString(KEY_TODAY_EXPENSE_MINOR, snapshot.todayExpenseMinor)
            .putString(KEY_EXPENSE_FORMATTED, snapshot.expenseFormatted)
            .putString(KEY_INCOME_FORMATTED, snapshot.incomeFormatted)
            .putString(KEY_BALANCE_FORMATTED, snapshot.balanceFormatted)
            .putString(KEY_TODAY_EXPENSE_FORMATTED, snapshot.todayExpenseFormatted)
            .putLong(KEY_UPDATED_AT_MS, snapshot.updatedAtMs)
            .putInt(KEY_PENDING_DRAFT_COUNT, snapshot.pendingDraftCount.coerceAtLeast(0))
        // Both budget values must be present to be stored. If either one is null, both keys are
        // removed, loadSnapshot returns null for both, and the summary widget falls back to the
        // balance line.
        if (snapshot.budgetRemainingMinor != null && snapshot.budgetRemainingFormatted != null) {
            editor.putString(KEY_BUDGET_REMAINING_MINOR, snapshot.budgetRemainingMinor)
            editor.putString(KEY_BUDGET_REMAINING_FORMATTED, snapshot.budgetRemainingFormatted)
        } else {
            editor.remove(KEY_BUDGET_REMAINING_MINOR)
            editor.remove(KEY_BUDGET_REMAINING_FORMATTED)
        }
        // commit blocks the calling thread until the disk write finishes, unlike apply. Its
        // success flag is ignored here.
        editor.commit()
    }

    /**
     * Loads the snapshot once and hands it to every render call, so all widgets refreshed in one
     * pass show the same values. Quick-add widgets take no data and are only rebound.
     */
    fun updateAllWidgets(context: Context): Map<String, Int> {
        val ctx = context.applicationContext
        val manager = AppWidgetManager.getInstance(ctx)
        val snapshot = loadSnapshot(ctx)

        val quickAddIds = manager.getAppWidgetIds(ComponentName(ctx, QuickAddWidgetProvider::class.java))
        quickAddIds.forEach { appWidgetId -> renderQuickAdd(ctx, manager, appWidgetId) }

        val summaryIds = manager.getAppWidgetIds(ComponentName(ctx, MonthSummaryWidgetProvider::class.java))
        summaryIds.forEach { appWidgetId -> renderMonthSummary(ctx, manager, appWidgetId, snapshot) }

        val barIds = manager.getAppWidgetIds(ComponentName(ctx, MonthBarWidgetProvider::class.java))
        barIds.forEach { appWidgetId -> renderMonthBar(ctx, manager, appWidgetId, snapshot) }

        val smartQuickIds = manager.getAppWidgetIds(ComponentName(ctx, SmartQuickWidgetProvider::class.java))
        smartQuickIds.forEach { appWidgetId -> renderSmartQuick(ctx, manager, appWidgetId, snapshot) }

        return mapOf(
            KIND_QUICK_ADD to quickAddIds.size,
            KIND_MONTH_SUMMARY to summaryIds.size,
            KIND_MONTH_BAR to barIds.size,
            KIND_SMART_QUICK to smartQuickIds.size
        )
    }

    /**
     * Shows no data; it only binds the whole widget to open the new-record screen.
     */
    fun renderQuickAdd(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val layoutId = resId(context, "widget_quick_add", "layout")
        // getIdentifier yields 0 for a missing layout. The method then returns without calling
        // updateAppWidget, so the widget keeps whatever it showed before.
        if (layoutId == 0) return

        val views = RemoteViews(context.packageName, layoutId)
        // A missing root id is skipped, leaving the widget drawn but not tappable.
        resId(context, "widget_quick_root", "id").takeIf { it != 0 }?.let { rootId ->
            views.setOnClickPendingIntent(
                rootId,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 7100 + (appWidgetId and 0x3FF),
                    uriString = "wellatro://newbill",
                    launchRoute = "/record/new"
                )
            )
        }
        // updateAppWidget replaces the widget's whole view set, so every view and click handler
        // must be set on this RemoteViews before this call.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * The default argument reads preferences on each call made without a snapshot.
     * updateAllWidgets avoids this by passing its own snapshot.
     */
    fun renderMonthSummary(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        snapshot: PersistedWidgetSnapshot = loadSnapshot(context)
    ) {
        val layoutId = resId(context, "widget_month_summary", "layout")
        if (layoutId == 0) return

        val views = RemoteViews(context.packageName, layoutId)
        val sym = snapshot.currencySymbol

        resId(context, "widget_summary_header", "id").takeIf { it != 0 }?.let {
            // Header reads "book · period". With the defaults this is "日常账本 · 本期".
            views.setTextViewText(it, "${snapshot.bookName} · ${snapshot.periodLabel}")
        }
        resId(context, "widget_summary_expense_value", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, formatWidgetAmount(sym, snapshot.expenseFormatted))
        }
        resId(context, "widget_summary_income_value", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, "收入 ${formatWidgetAmount(sym, snapshot.incomeFormatted)}")
        }
        resId(context, "widget_summary_balance_value", "id").takeIf { it != 0 }?.let {
            // Budget remaining is preferred whenever its formatted value exists. For example,
            // symbol "¥" and budget "120.00" give "预算剩余 ¥120.00". Without a budget, the balance is
            // shown after "结余".
            val balanceText = if (snapshot.budgetRemainingFormatted != null) {
                "预算剩余 ${formatWidgetAmount(sym, snapshot.budgetRemainingFormatted)}"
            } else {
                "结余 ${formatWidgetAmount(sym, snapshot.balanceFormatted)}"
            }
            views.setTextViewText(it, balanceText)
        }
        // The root opens home while the add button opens a new record. The button gets its own
        // intent and request code so that tapping it does not trigger the root's.
        resId(context, "widget_summary_root", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 7200 + (appWidgetId and 0x3FF),
                    uriString = "wellatro://home",
                    launchRoute = "/"
                )
            )
        }
        resId(context, "widget_summary_add_btn", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 7600 + (appWidgetId and 0x3FF),
                    uriString = "wellatro://newbill",
                    launchRoute = "/record/new"
                )
            )
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Shows book name, expense, income and today's expense. Unlike the summary widget, it has no
     * period label or budget line.
     */
    fun renderMonthBar(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        snapshot: PersistedWidgetSnapshot = loadSnapshot(context)
    ) {
        val layoutId = resId(context, "widget_month_bar", "layout")
        if (layoutId == 0) return

        val views = RemoteViews(context.packageName, layoutId)
        val sym = snapshot.currencySymbol

        resId(context, "widget_bar_book", "id").takeIf { it != 0 }?.let {
            // The book name is followed directly by "支出", for example "日常账本支出".
            views.setTextViewText(it, "${snapshot.bookName}支出")
        }
        resId(context, "widget_bar_expense", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, formatWidgetAmount(sym, snapshot.expenseFormatted))
        }
        resId(context, "widget_bar_income", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, formatWidgetAmount(sym, snapshot.incomeFormatted))
        }
        resId(context, "widget_bar_today", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, formatWidgetAmount(sym, snapshot.todayExpenseFormatted))
        }
        resId(context, "widget_bar_root", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 8100 + (appWidgetId and 0x3FF),
                    uriString = "wellatro://home",
                    launchRoute = "/"
                )
            )
        }
        resId(context, "widget_bar_add_btn", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 8500 + (appWidgetId and 0x3FF),
                    uriString = "wellatro://newbill",
                    launchRoute = "/record/new"
                )
            )
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    fun renderSmartQuick(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        snapshot: PersistedWidgetSnapshot = loadSnapshot(context)
    ) {
        val layoutId = resId(context, "widget_smart_quick", "layout")
        if (layoutId == 0) return

        val views = RemoteViews(context.packageName, layoutId)
        // The same ten-bit value is added to each button's base below, so every target on one
        // widget gets its own request code.
        val rcBase = appWidgetId and 0x3FF

        resId(context, "widget_smart_title", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(it, snapshot.bookName)
        }
        // A positive draft count, for example 3, shows "待确认 3". A count of zero or less shows
        // "智能速记".
        resId(context, "widget_smart_badge", "id").takeIf { it != 0 }?.let {
            views.setTextViewText(
                it,
                if (snapshot.pendingDraftCount > 0) {
                    "待确认 ${snapshot.pendingDraftCount}"
                } else {
                    "智能速记"
                }
            )
        }
        resId(context, "widget_smart_root", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 9100 + rcBase,
                    uriString = "wellatro://home",
                    launchRoute = "/"
                )
            )
        }
        // The badge id is looked up a second time to bind its tap to the drafts shortcut. The
        // badge therefore opens drafts, while taps elsewhere on the root open home.
        resId(context, "widget_smart_badge", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildShortcutPendingIntent(
                    context = context,
                    requestCode = 10700 + rcBase,
                    shortcutId = "drafts"
                )
            )
        }
        resId(context, "widget_smart_btn_add", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildDeepLinkPendingIntent(
                    context = context,
                    requestCode = 9500 + rcBase,
                    uriString = "wellatro://newbill",
                    launchRoute = "/record/new"
                )
            )
        }
        // Text and OCR buttons go through shortcut intents rather than deep links; each gets its
        // own shortcut id and request-code base.
        resId(context, "widget_smart_btn_text", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildShortcutPendingIntent(
                    context = context,
                    requestCode = 9900 + rcBase,
                    shortcutId = "smart_bill"
                )
            )
        }
        resId(context, "widget_smart_btn_ocr", "id").takeIf { it != 0 }?.let {
            views.setOnClickPendingIntent(
                it,
                buildShortcutPendingIntent(
                    context = context,
                    requestCode = 10300 + rcBase,
                    shortcutId = "ocr_bill"
                )
            )
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Each missing key gets a default: the book name "日常账本", symbol "¥", "0" for stored amounts,
     * "0.00" for formatted ones, 0 for the time and the draft count. The elvis fallbacks also
     * cover a stored null. The budget fields alone stay null when absent, which renderMonthSummary
     * relies on.
     */
    fun loadSnapshot(context: Context): PersistedWidgetSnapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return PersistedWidgetSnapshot(
            bookName = prefs.getString(KEY_BOOK_NAME, "日常账本") ?: "日常账本",
            periodLabel = prefs.getString(KEY_PERIOD_LABEL, "本期") ?: "本期",
            currencySymbol = prefs.getString(KEY_CURRENCY_SYMBOL, "¥") ?: "¥",
            expenseMinor = prefs.getString(KEY_EXPENSE_MINOR, "0") ?: "0",
            incomeMinor = prefs.getString(KEY_INCOME_MINOR, "0") ?: "0",
            balanceMinor = prefs.getString(KEY_BALANCE_MINOR, "0") ?: "0",
            todayExpenseMinor = prefs.getString(KEY_TODAY_EXPENSE_MINOR, "0") ?: "0",
            budgetRemainingMinor = prefs.getString(KEY_BUDGET_REMAINING_MINOR, null),
            expenseFormatted = prefs.getString(KEY_EXPENSE_FORMATTED, "0.00") ?: "0.00",
            incomeFormatted = prefs.getString(KEY_INCOME_FORMATTED, "0.00") ?: "0.00",
            balanceFormatted = prefs.getString(KEY_BALANCE_FORMATTED, "0.00") ?: "0.00",
            todayExpenseFormatted = prefs.getString(KEY_TODAY_EXPENSE_FORMATTED, "0.00") ?: "0.00",
            budgetRemainingFormatted = prefs.getString(KEY_BUDGET_REMAINING_FORMATTED, null),
            updatedAtMs = prefs.getLong(KEY_UPDATED_AT_MS, 0L),
            pendingDraftCount = prefs.getInt(KEY_PENDING_DRAFT_COUNT, 0)
        )
    }

    // Masked amounts pass through unchanged; a leading minus sign goes before the currency symbol.
    private fun formatWidgetAmount(currencySymbol: String, amount: String): String {
        return when {
            amount == "****" -> "****"
            // For example, "-12.50" with "¥" becomes "-¥12.50", while "12.50" becomes "¥12.50".
            amount.startsWith("-") -> "-$currencySymbol${amount.substring(1)}"
            else -> "$currencySymbol$amount"
        }
    }

    /**
     * Builds an explicit ACTION_VIEW intent for MainActivity carrying both the URI and the route
     * extra, so the activity can act on either.
     */
    private fun buildDeepLinkPendingIntent(
        context: Context,
        requestCode: Int,
        uriString: String,
        launchRoute: String
    ): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).apply {
            setComponent(ComponentName(context.packageName, MAIN_ACTIVITY_CLASS))
            // NEW_TASK is needed because the launch comes from outside an activity. CLEAR_TOP with
            // SINGLE_TOP reuses an existing MainActivity and delivers the intent to it instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_LAUNCH_ROUTE, launchRoute)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // route stays current. FLAG_IMMUTABLE stops the launcher from altering the intent.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The intent itself comes from AutomationBridge.buildShortcutIntent with "widget" as its third
     * argument. It is wrapped with the same flags as the deep-link intents.
     */
    private fun buildShortcutPendingIntent(
        context: Context,
        requestCode: Int,
        shortcutId: String
    ): PendingIntent {
        return PendingIntent.getActivity(
            context,
            requestCode,
            AutomationBridge.buildShortcutIntent(context, shortcutId, "widget"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists. Every caller treats 0
     * as absent and skips the work.
     */
    private fun resId(context: Context, name: String, type: String): Int {
        return context.resources.getIdentifier(name, type, context.packageName)
    }

    /**
     * Kind strings accepted by requestPinWidget and used as keys in the count maps. Any other
     * string makes requestPinWidget return false.
     */
    const val KIND_QUICK_ADD = "quick_add"
    const val KIND_MONTH_SUMMARY = "month_summary"
    const val KIND_MONTH_BAR = "month_bar"
    const val KIND_SMART_QUICK = "smart_quick"
}
