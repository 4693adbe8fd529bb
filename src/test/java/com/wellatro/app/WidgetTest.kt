/*
 * Checks the home-screen widget providers against Robolectric's shadow AppWidgetManager. place
 * adds a widget as a launcher would, and the tests read the rendered TextViews by view id.
 * updateWidgetSnapshot must store the snapshot, re-render each placed widget and answer per-kind
 * counts, and a widget placed afterwards renders the stored copy. Pin requests fail until the
 * shadow reports support, and tapped views must start MainActivity with a deep link and route, or
 * with a shortcut action.
 */
package com.wellatro.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(app))

    /** Places a widget as a launcher would: with the initial layout its manifest entry names, then onUpdate. */
    private fun place(provider: Class<out AppWidgetProvider>): Int {
        // GET_META_DATA is needed for metaData to be filled; the provider meta-data entry holds
        // the id of the widget's XML resource.
        val receiver = app.packageManager.getReceiverInfo(ComponentName(app, provider), PackageManager.GET_META_DATA)
        val info = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Advances to the first start tag, the root element that carries initialLayout.
        while (info.next() != XmlPullParser.START_TAG) continue
        // Gives 0 when the attribute is absent.
        val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        return widgets.createWidget(provider, layout)
    }

    /**
     * Throws when the rendered layout has no TextView with that id.
     */
    private fun text(widgetId: Int, viewId: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    private fun counts(quickAdd: Int, summary: Int, bar: Int, smart: Int) = mapOf(
        "quick_add" to quickAdd, "month_summary" to summary, "month_bar" to bar, "smart_quick" to smart,
    )

    @Test
    fun updateWidgetSnapshotSavesAndRendersEveryPlacedWidget() {
        val dart = launchMain().get().dart
        val summary = place(MonthSummaryWidgetProvider::class.java)
        // Two month-bar widgets, so the count for that kind is 2 and both must be rendered.
        val bars = (1..2).map { place(MonthBarWidgetProvider::class.java) }
        val smart = place(SmartQuickWidgetProvider::class.java)
        val snapshot = mapOf(
            "bookName" to "旅行账本", "periodLabel" to "3月", "currencySymbol" to "¥",
            "expenseFormatted" to "1234.50", "incomeFormatted" to "8000.00", "balanceFormatted" to "-20.00",
            "todayExpenseFormatted" to "35.00", "pendingDraftCount" to 3,
        )
        val budgeted = snapshot + mapOf("budgetRemainingMinor" to "-1250", "budgetRemainingFormatted" to "-12.50")

        val reply = dart.callAndWait(AutomationBridge.CHANNEL_NAME, "updateWidgetSnapshot", budgeted)
        // No quick-add widget was placed, one summary, two bars and one smart widget: 0, 1, 2, 1.
        assertEquals(counts(0, 1, 2, 1), reply.value)
        assertEquals("旅行账本 · 3月", text(summary, R.id.widget_summary_header))
        // currencySymbol is prefixed to the formatted value: "¥" + "1234.50".
        assertEquals("¥1234.50", text(summary, R.id.widget_summary_expense_value))
        assertEquals("收入 ¥8000.00", text(summary, R.id.widget_summary_income_value))
        // With budget fields present, the balance line shows the budget remaining, with the sign
        // ahead of the symbol: "-12.50" becomes "-¥12.50".
        assertEquals("预算剩余 -¥12.50", text(summary, R.id.widget_summary_balance_value))
        for (bar in bars) {
            assertEquals("¥1234.50", text(bar, R.id.widget_bar_expense))
            assertEquals("¥8000.00", text(bar, R.id.widget_bar_income))
            assertEquals("¥35.00", text(bar, R.id.widget_bar_today))
        }
        // pendingDraftCount 3 gives the badge "待确认 3".
        assertEquals("待确认 3", text(smart, R.id.widget_smart_badge))

        // Without a budget the balance comes back; a widget placed later renders the saved snapshot.
        dart.callAndWait(AutomationBridge.CHANNEL_NAME, "updateWidgetSnapshot", snapshot)
        assertEquals("结余 -¥20.00", text(summary, R.id.widget_summary_balance_value))
        val later = place(MonthSummaryWidgetProvider::class.java)
        assertEquals("旅行账本 · 3月", text(later, R.id.widget_summary_header))
        assertEquals("结余 -¥20.00", text(later, R.id.widget_summary_balance_value))
    }

    @Test
    fun widgetCountsAndPinRequests() {
        val dart = launchMain().get().dart
        fun call(method: String, args: Any? = null) = dart.callAndWait(AutomationBridge.CHANNEL_NAME, method, args).value
        repeat(2) { place(QuickAddWidgetProvider::class.java) }
        place(SmartQuickWidgetProvider::class.java)
        assertEquals(counts(2, 0, 0, 1), call("getActiveWidgetCounts"))

        // The shadow reports pinning as unsupported until it is set, so the request answers false.
        assertEquals(false, call("requestPinWidget", mapOf("kind" to "month_bar")))
        widgets.setRequestPinAppWidgetSupported(true)
        for (kind in listOf("quick_add", "month_summary", "month_bar", "smart_quick")) {
            // The kind is the failure message, naming which one failed.
            assertEquals(kind, true, call("requestPinWidget", mapOf("kind" to kind)))
        }
        // An unknown kind answers false even with pinning supported.
        assertEquals(false, call("requestPinWidget", mapOf("kind" to "calendar")))
        // Each pin went to its own kind's provider.
        assertEquals(counts(3, 1, 1, 2), call("getActiveWidgetCounts"))
    }

    @Test
    fun tapTargetsOpenMainActivity() {
        fun tap(widgetId: Int, viewId: Int): Intent {
            // The click fires the view's click PendingIntent; nextStartedActivity returns the next
            // started intent and removes it, so each tap reads its own intent.
            widgets.getViewFor(widgetId).findViewById<android.view.View>(viewId)!!.performClick()
            return shadowOf(app).nextStartedActivity
        }
        fun assertLink(intent: Intent, link: String, route: String) {
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertEquals(link, intent.dataString)
            assertEquals(route, intent.getStringExtra("com.wellatro.app.extra.LAUNCH_ROUTE"))
        }
        fun assertShortcut(intent: Intent, action: String) {
            assertEquals(MainActivity::class.java.name, intent.component?.className)
            assertEquals(AutomationBridge.ACTION_SHORTCUT, intent.action)
            assertEquals(action, intent.getStringExtra(AutomationBridge.EXTRA_SHORTCUT_ACTION))
            assertEquals("widget", intent.getStringExtra(AutomationBridge.EXTRA_SHORTCUT_SOURCE))
        }
        val quick = place(QuickAddWidgetProvider::class.java)
        val summary = place(MonthSummaryWidgetProvider::class.java)
        val bar = place(MonthBarWidgetProvider::class.java)
        val smart = place(SmartQuickWidgetProvider::class.java)

        val newBill = tap(quick, R.id.widget_quick_root)
        assertLink(newBill, "wellatro://newbill", "/record/new")
        assertLink(tap(summary, R.id.widget_summary_root), "wellatro://home", "/")
        assertLink(tap(summary, R.id.widget_summary_add_btn), "wellatro://newbill", "/record/new")
        assertLink(tap(bar, R.id.widget_bar_root), "wellatro://home", "/")
        assertLink(tap(bar, R.id.widget_bar_add_btn), "wellatro://newbill", "/record/new")
        assertLink(tap(smart, R.id.widget_smart_root), "wellatro://home", "/")
        assertLink(tap(smart, R.id.widget_smart_btn_add), "wellatro://newbill", "/record/new")
        // The smart widget's action buttons use shortcut intents tagged with source widget instead
        // of deep links.
        assertShortcut(tap(smart, R.id.widget_smart_btn_text), "smart_bill")
        assertShortcut(tap(smart, R.id.widget_smart_btn_ocr), "ocr_bill")
        assertShortcut(tap(smart, R.id.widget_smart_badge), "drafts")

        // The started activity opens on the widget's route and hands its link to the Dart side.
        val main = launchMain(newBill).get()
        // The LAUNCH_ROUTE extra of the widget's intent becomes the engine's initial route.
        assertEquals("/record/new", main.flutterEngine!!.navigationChannel.initialRoute)
        // The intent's data string is handed to the Dart side through consumePendingDeepLink.
        assertEquals("wellatro://newbill", main.dart.callAndWait(AutomationBridge.CHANNEL_NAME, "consumePendingDeepLink").value)
        val drafts = launchMain(tap(smart, R.id.widget_smart_badge)).get()
        val shared = drafts.dart.callAndWait(AutomationBridge.CHANNEL_NAME, "consumePendingSharedPayloads").value as List<*>
        // The badge's shortcut intent is queued as a shared payload carrying its shortcutAction
        // and source.
        assertEquals(true, shared.any { (it as Map<*, *>)["shortcutAction"] == "drafts" && it["source"] == "widget" })
    }
}
