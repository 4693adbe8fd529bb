/*
 * Drives the auto-bill prompt methods of the automation channel through the launched activity's
 * Dart executor and checks what the user would see: posted notifications (by title, text and
 * button labels) and overlay roots added to the window manager. Taps are replayed by sending a
 * notification action's saved broadcast or by clicking views inside an overlay, then idling the
 * main looper so receivers and click handlers run. An action reaches a handler registered with
 * listen, waits for consumePendingPromptActions, or, with the activity gone, starts MainActivity
 * and stays in AutoBillNativeInbox.
 */
package com.wellatro.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PromptTest {
    private val ch = "com.wellatro/automation"
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Cancelled notifications drop out of this list, which is what the assertNull checks after a
     * tap rely on.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Only OverlayRoot views are counted, so any other window added to the manager does not
     * disturb the single() checks.
     */
    private val overlays: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<AutoBillOverlayManager.OverlayRoot>()

    /**
     * The extra pairs are merged after the three fixed keys, so a pair with one of those keys
     * replaces it; value is the method's success result.
     */
    private fun DartExecutor.show(mode: String, draftId: Int?, amount: String, vararg more: Pair<String, Any?>) =
        callAndWait(ch, "showAutoBillPrompt", mapOf("promptMode" to mode, "draftId" to draftId, "amountFormatted" to amount) + more).value

    /**
     * Titles are matched exactly; the result is null once the notification is cancelled.
     */
    private fun posted(title: String) =
        notifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.buttons() = actions.map { it.title.toString() }

    /** Taps a notification button: its PendingIntent's broadcast, delivered as the system would. */
    private fun tap(n: Notification, button: String) {
        // savedIntent is the broadcast intent wrapped by the action's PendingIntent; first throws
        // when no button has that title.
        app.sendBroadcast(shadowOf(n.actions.first { it.title == button }.actionIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first list of the view and all of its descendants, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun View.click(text: String) {
        // Throws if no TextView shows exactly this text; idling runs what the click posts to the
        // main looper.
        all().first { it is TextView && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun View.hasText(text: String) = all().any { it is TextView && it.text.toString() == text }

    /**
     * Acts as the Dart listener: each onPromptAction argument map is appended and answered true,
     * and any other method is answered notImplemented.
     */
    private fun DartExecutor.listen(into: MutableList<Map<*, *>>) = setDartHandler(ch) { call, r ->
        if (call.method == "onPromptAction") { into += call.arguments as Map<*, *>; r.success(true) } else r.notImplemented()
    }

    @Test
    fun showAutoBillPromptSilentNotificationOrOverlay() {
        val dart = launchMain().get().dart
        AutoBillOverlayManager.dismiss()
        // Silent mode still answers true but posts nothing.
        assertEquals(true, dart.show("silent", 101, "1.01"))
        assertTrue(notifications.isEmpty())

        dart.show("notification", 102, "12.50", "merchant" to "全家", "categoryId" to 3, "categoryName" to "餐饮", "assetId" to 7, "assetName" to "现金")
        val draft = posted("待确认记账 · ¥12.50")!!
        // Merchant, category name and asset name are joined with " · "; the title carries "¥"
        // before amountFormatted.
        assertEquals("全家 · 餐饮 · 现金", draft.text())
        assertEquals(listOf("确认入账", "修改", "忽略"), draft.buttons())
        // A null draftId with promptKind auto_confirmed switches to the 已自动记账 title and the 修改/撤销
        // buttons, and the text becomes the merchant with the category in full-width brackets.
        dart.show("notification", null, "8.00", "promptKind" to "auto_confirmed", "recordId" to "r8", "merchant" to "星巴克", "categoryName" to "咖啡")
        val auto = posted("已自动记账 · ¥8.00")!!
        assertEquals("星巴克（咖啡）", auto.text())
        assertEquals(listOf("修改", "撤销"), auto.buttons())
        dart.show("notification", 103, "100.00", "recordType" to 2, "assetName" to "招行", "toAssetName" to "支付宝", "categoryName" to "x")
        // With recordType 2 the text is from-asset → to-asset, and the category name "x" is left
        // out.
        assertEquals("招行 → 支付宝", posted("待确认记账 · ¥100.00")!!.text())

        // Overlay mode without the permission falls back to the notification.
        assertEquals(true, dart.show("overlay", 104, "4.04"))
        assertNotNull(posted("待确认记账 · ¥4.04"))
        assertTrue(overlays.isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        for (id in listOf(105, 106, 106, 107)) assertEquals(true, dart.show("overlay", id, "$id.00"))
        // These are still the four notifications posted before (102, record r8, 103 and 104);
        // overlays shown with the permission add none.
        assertEquals(4, notifications.size)
        // One at a time, in order; the repeated 106 is not queued twice.
        for (id in listOf(105, 106, 107)) {
            // single() proves only one overlay is up at a time; ✕ closes it, and the next queued
            // id takes its place.
            val shown = overlays.single()
            assertTrue(shown.hasText("¥$id.00"))
            shown.click("✕")
        }
        assertTrue(overlays.isEmpty())
    }

    @Test
    fun promptButtonsReachDartOrQueueOrOpenTheApp() {
        val main = launchMain()
        val dart = main.get().dart
        val got = mutableListOf<Map<*, *>>()
        dart.listen(got)
        dart.show("notification", 201, "2.01")
        tap(posted("待确认记账 · ¥2.01")!!, "确认入账")
        assertNull(posted("待确认记账 · ¥2.01"))
        // single() also proves the handler received exactly one call.
        assertEquals(listOf("confirm_draft", 201), got.single().let { listOf(it["action"], it["draftId"]) })

        // No Dart side listening: the action waits for consumePendingPromptActions.
        dart.setDartHandler(ch, null)
        dart.show("notification", 202, "2.02")
        tap(posted("待确认记账 · ¥2.02")!!, "忽略")
        assertNull(posted("待确认记账 · ¥2.02"))
        val queued = dart.callAndWait(ch, "consumePendingPromptActions").value as List<*>
        assertEquals(listOf("ignore_draft", 202), (queued.single() as Map<*, *>).let { listOf(it["action"], it["draftId"]) })

        // Overlay: edited merchant, picked category and account.
        dart.callAndWait(ch, "syncAndroidAutoBillConfig", mapOf(
            "categories" to listOf(mapOf("id" to 1, "name" to "餐饮", "recordType" to 0), mapOf("id" to 2, "name" to "交通", "recordType" to 0)),
            "assets" to listOf(mapOf("id" to 5, "name" to "现金"), mapOf("id" to 6, "name" to "银行卡")),
        ))
        dart.listen(got)
        AutoBillOverlayManager.dismiss()
        ShadowSettings.setCanDrawOverlays(true)
        dart.show("overlay", 203, "2.03", "merchant" to "全家", "categoryId" to 1, "assetId" to 5)
        // 204 waits behind 203, so the overlay edited below is the one for 203.
        dart.show("overlay", 204, "2.04")
        overlays.single().apply {
            // The overlay's only text field is the merchant. Its value comes back trimmed under
            // remark: " 罗森 " arrives as "罗森".
            all().filterIsInstance<EditText>().single().setText(" 罗森 ")
            // These taps pick 交通 (id 2) and 银行卡 (id 6) from the synced lists, replacing categoryId
            // 1 and assetId 5 given to show.
            click("交通"); click("银行卡"); click("直接入账")
        }
        assertEquals(
            mapOf("action" to "confirm_draft", "draftId" to 203, "categoryId" to 2, "assetId" to 6, "remark" to "罗森"),
            got.last().filterKeys { it in setOf("action", "draftId", "categoryId", "assetId", "remark") },
        )
        // After 203 is confirmed, the 204 overlay is the one showing; 忽略 sends ignore_draft for it
        // and leaves no overlay.
        overlays.single().click("忽略")
        assertEquals(listOf("ignore_draft", 204), got.last().let { listOf(it["action"], it["draftId"]) })
        assertTrue(overlays.isEmpty())

        // An undo that nothing receives opens the app and posts the finishing notification.
        dart.show("notification", null, "2.05", "promptKind" to "auto_confirmed", "recordId" to "r205")
        // Destroying the activity first leaves nothing on the Dart side to receive the undo.
        main.pause().stop().destroy()
        tap(posted("已自动记账 · ¥2.05")!!, "撤销")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNotNull(posted("已记录你的操作 · 点击完成"))
        // The undo is also stored in AutoBillNativeInbox, read here directly from the application.
        assertEquals("undo_record", AutoBillNativeInbox.consumePromptActions(app).single()["action"])
    }

    @Test
    fun ignoringCapturedEventFallbackDropsTheEvent() {
        val dart = launchMain().get().dart
        // A payment notification from the Alipay package gives a fallback prompt whose amount,
        // 48.36, is taken from the text.
        postNotification("com.eg.android.AlipayGphone", "支付宝", "你已成功付款 ¥48.36 收款方 罗森便利店")
        shadowOf(Looper.getMainLooper()).idle()
        val fallback = posted("待核对记账 · ¥48.36")!!
        tap(fallback, "忽略")
        assertNull(posted("待核对记账 · ¥48.36"))
        // Ignoring the fallback removes the captured event as well, so consumeCapturedEvents
        // answers an empty list.
        assertEquals(emptyList<Any>(), dart.callAndWait(ch, "consumeCapturedEvents").value)
    }

    @Test
    fun editButtonsKeepTheirOwnRoute() {
        val dart = launchMain().get().dart
        // Consecutive ids give notification ids one apart; each 修改 must still open its own prompt.
        for (id in 310..311) dart.show("notification", id, "$id.00")
        for (id in 30..31) dart.show("notification", null, "$id.00", "promptKind" to "auto_confirmed", "recordId" to "r$id")
        // Reads the route extra carried by the 修改 action's intent without sending it.
        fun edit(title: String) = shadowOf(posted(title)!!.actions.first { it.title == "修改" }.actionIntent)
            .savedIntent.getStringExtra("com.wellatro.app.extra.LAUNCH_ROUTE")
        assertEquals("/automation/auto-bill?draftId=310", edit("待确认记账 · ¥310.00"))
        // Drafts route to the auto-bill page with draftId as a query parameter, and auto-confirmed
        // records route to the record's edit path built from recordId.
        assertEquals("/record/r30/edit", edit("已自动记账 · ¥30.00"))
    }
}
