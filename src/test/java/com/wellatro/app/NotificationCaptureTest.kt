/*
 * Robolectric tests of payment capture: notifications posted to the listener service, text
 * ingested straight into AutoBillNativeInbox, and amount extraction. A captured payment is either
 * sent live to Dart on the automation channel, or persisted and announced by a pending-check
 * notification that consuming the events from Dart clears. Config synced over the channel is
 * stored in shared preferences and decides which packages, keywords, custom rules and strictness
 * count. Further tests pin the 1200 ms wait for a live reply, the foreground condition, the dedup
 * window and which channel or source supersedes another.
 */
package com.wellatro.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Payment notifications posted to the listener service, as the system would, up to the Dart side. */
@RunWith(RobolectricTestRunner::class)
class NotificationCaptureTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /** Titles of the notifications this app shows now. */
    private fun shown(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Suppress("UNCHECKED_CAST")
    private fun DartExecutor.consume(method: String = "consumeCapturedEvents") =
        callAndWait(AUTOMATION, method).value as List<Map<String, Any?>>

    @Test
    fun paymentNotificationGoesLiveToDartOrWaitsBehindPendingNotification() {
        // Covers three cases in turn: no Dart handler, a handler that accepts, and a handler that
        // declines.
        val dart = launchMain().get().dart
        // No Dart side listening: persisted, and a pending-check notification shows the amount.
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥23.58 收款方 星巴克")
        // The same text posted twice gives one event and one prompt, because the repeat is
        // dropped.
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥23.58 收款方 星巴克")
        // A message carrying a verification code and "正在付款" is not captured: only the ¥23.58
        // prompt shows and one event is queued.
        postNotification(ALIPAY, "支付宝", "验证码 482913，你正在付款 ¥66.00，请勿泄露")
        assertEquals(listOf("待核对记账 · ¥23.58"), shown())
        val events = dart.consume()
        assertEquals(1, events.size)
        assertEquals(ALIPAY, events[0]["packageName"])
        assertTrue(events[0]["rawText"].toString().contains("你已成功付款 ¥23.58 收款方 星巴克"))
        // Consuming the events also removes their pending-check notification.
        assertEquals(emptyList<String>(), shown())
        assertEquals(emptyList<Any>(), dart.consume())

        // Dart side listening: it gets the event live; true takes it, false leaves it pending.
        val received = mutableListOf<String>()
        var answer = true
        // Replaces any earlier handler and answers onCapturedEvent with the current value of
        // answer; anything else gets notImplemented.
        dart.setDartHandler(AUTOMATION) { call, result ->
            if (call.method == "onCapturedEvent") {
                received += (call.arguments as Map<*, *>)["rawText"].toString()
                result.success(answer)
            } else {
                result.notImplemented()
            }
        }
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥31.20 收款方 瑞幸咖啡")
        // Idled so that the channel call and its reply both run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, received.size)
        assertTrue(received[0].contains("¥31.20"))
        // Accepted live, so nothing is prompted and nothing is queued.
        assertEquals(emptyList<String>(), shown())
        assertEquals(emptyList<Any>(), dart.consume())

        // A false reply leaves the payment as if no Dart side existed: it is prompted and queued.
        answer = false
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥47.80 收款方 喜茶")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
        assertEquals(listOf("待核对记账 · ¥47.80"), shown())
        assertEquals(listOf(ALIPAY), dart.consume().map { it["packageName"] })
    }

    @Test
    fun syncedConfigIsStoredAndSteersCapture() {
        val dart = launchMain().get().dart
        // A custom rule with a named amount group; sourceFilter limits it to ALIPAY.
        val rule = mapOf(
            "id" to "r1", "name" to "花费", "enabled" to true, "sourceFilter" to ALIPAY,
            "pattern" to "花费(?<amount>\\d+\\.\\d{2})块", "fixedRecordType" to "expense",
        )
        val reply = dart.callAndWait(AUTOMATION, "syncAndroidAutoBillConfig", mapOf(
            "enableNotificationCapture" to true, "enableAccessibilityCapture" to false,
            "promptMode" to "overlay", "captureStrictness" to "balanced",
            "categories" to listOf(mapOf("id" to 3, "name" to "餐饮", "recordType" to 1)),
            "assets" to listOf(mapOf("id" to 7, "name" to "招行卡")),
            "excludedKeywords" to listOf("测试商户"), "monitoredPackages" to listOf(ALIPAY, WECHAT),
            "customRegexRules" to listOf(rule),
        ))
        assertEquals(true, reply.value)
        val config = AutoBillNativeInbox.loadConfig(app)
        assertEquals(listOf(true, false), listOf(config.enableNotificationCapture, config.enableAccessibilityCapture))
        assertEquals("overlay", config.promptMode)
        assertEquals(listOf(PromptOption(3, "餐饮", 1)), config.categories)
        // The asset map has no recordType, so that field comes back null.
        assertEquals(listOf(PromptOption(7, "招行卡", null)), config.assets)
        assertEquals("balanced", config.captureStrictness)
        assertEquals(listOf("测试商户"), config.excludedKeywords)
        assertEquals(setOf(ALIPAY, WECHAT), config.monitoredPackages)
        assertEquals(listOf("r1" to "花费(?<amount>\\d+\\.\\d{2})块"), config.customRegexRules.map { it.id to it.pattern })
        // Read back from storage as after a restart (the stored JSON, not the in-memory copy), it is the same.
        val prefs = app.getSharedPreferences(AutoBillNativeInbox.PREFS_NAME, Context.MODE_PRIVATE)
        // Prefixes a space to every stored value whose text starts with "[", so loadConfig has to
        // parse storage text with leading whitespace rather than reuse what it parsed before.
        prefs.edit().apply { prefs.all.forEach { (key, value) -> if ("$value".startsWith("[")) putString(key, " $value") } }.commit()
        // compiledPattern is cleared on both sides, so only the stored fields are compared.
        fun AutoBillNativeConfig.plain() = copy(customRegexRules = customRegexRules.map { it.copy(compiledPattern = null) })
        assertEquals(config.plain(), AutoBillNativeInbox.loadConfig(app).plain())

        // The first notification names an excluded keyword and the second comes from an
        // unmonitored package, so only the third, matched by the custom rule, is queued; its last
        // line is compared.
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥12.34 收款方 测试商户")
        postNotification("com.unionpay", "云闪付", "你已成功付款 ¥15.60 收款方 全家")
        postNotification(ALIPAY, "支付宝", "今日花费88.66块")
        assertEquals(listOf("今日花费88.66块"), dart.consume().map { it["rawText"].toString().lines().last() })
    }

    @Test
    fun sharedPayloadsAndPromptActionsQueuedWithoutDartAreConsumedOnce() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "午餐 25元")
        val dart = launchMain(share).get().dart
        // An explicit broadcast to AutoBillActionReceiver carrying the ignore-draft action for
        // draft 41, sent while no Dart handler is set.
        app.sendBroadcast(
            Intent(app, AutoBillActionReceiver::class.java)
                .setAction(AutoBillPromptNotifier.BROADCAST_ACTION)
                .putExtra(AutoBillPromptNotifier.EXTRA_PROMPT_ACTION, AutoBillPromptNotifier.ACTION_IGNORE_DRAFT)
                .putExtra(AutoBillPromptNotifier.EXTRA_DRAFT_ID, 41),
        )
        shadowOf(Looper.getMainLooper()).idle()
        val shared = dart.consume("consumePendingSharedPayloads")
        assertEquals(listOf("text" to "午餐 25元"), shared.map { it["kind"] to it["text"] })
        assertEquals("share", shared[0]["source"])
        assertEquals(emptyList<Any>(), dart.consume("consumePendingSharedPayloads"))
        val actions = dart.consume("consumePendingPromptActions")
        assertEquals(listOf("ignore_draft" to 41), actions.map { it["action"] to it["draftId"] })
        assertEquals(emptyList<Any>(), dart.consume("consumePendingPromptActions"))
    }

    // ── Rules the capture rests on ──

    @Test
    fun liveDispatchWaits1200MsForDartThenFallsBackAndOnlyWhileInForeground() {
        // The Dart handler never answers on its own; it keeps each Result so the test can reply
        // late.
        val main = launchMain()
        val dart = main.get().dart
        val looper = shadowOf(Looper.getMainLooper())
        val pending = mutableListOf<MethodChannel.Result>()
        dart.setDartHandler(AUTOMATION) { _, result -> pending += result }
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥11.10 收款方 一号店")
        // At 1199 ms there is still no fallback; one more millisecond, reaching 1200 ms, shows the
        // prompt.
        looper.idleFor(Duration.ofMillis(1199))
        assertEquals(emptyList<String>(), shown())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("待核对记账 · ¥11.10"), shown())
        pending[0].success(true) // a late yes still takes it
        assertEquals(emptyList<String>(), shown())
        assertEquals(emptyList<Any>(), dart.consume())

        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥12.20 收款方 二号店")
        main.pause() // leaving the foreground hands the waiting capture to the fallback at once
        assertEquals(listOf("待核对记账 · ¥12.20"), shown())
        // While paused, the new capture goes straight to the fallback, although the handler still
        // receives it, so pending grows to 2.
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥13.30 收款方 三号店")
        assertEquals(2, pending.size)
        assertEquals(setOf("待核对记账 · ¥12.20", "待核对记账 · ¥13.30"), shown().toSet())
        // ongoing and foreground-service notifications are never read
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥14.40 收款方 四号店", Notification.FLAG_ONGOING_EVENT)
        postNotification(ALIPAY, "支付宝", "你已成功付款 ¥14.50 收款方 五号店", Notification.FLAG_FOREGROUND_SERVICE)
        // ¥11.10 was taken by the late yes, and ¥14.40 and ¥14.50 were never read, which leaves
        // only ¥12.20 and ¥13.30 queued.
        assertEquals(2, dart.consume().size)
    }

    @Test
    fun strictnessDecidesWhichLooseAmountsCount() {
        val dart = launchMain().get().dart
        // For i = 0, 1 and 2 the strictness becomes strict, balanced and relaxed in turn, and each
        // round posts payment wording with ¥7.0i and a bare amount ¥8.0i. Expected: none under
        // strict, only the wording under balanced, and both under relaxed, where the bare amount's
        // second line is its merchant.
        val captured = listOf("strict", "balanced", "relaxed").mapIndexed { i, strictness ->
            dart.callAndWait(AUTOMATION, "syncAndroidAutoBillConfig", mapOf("captureStrictness" to strictness))
            postNotification(ALIPAY, "支付宝", "自动扣费 ¥7.0$i") // payment wording, no voucher
            postNotification(ALIPAY, "支付宝", "便利蜂\n¥8.0$i") // a bare amount
            dart.consume().map { it["rawText"].toString().lines()[1] }
        }
        assertEquals(listOf(emptyList(), listOf("自动扣费 ¥7.01"), listOf("自动扣费 ¥7.02", "便利蜂")), captured)
    }

    @Test
    fun dedupWindowAndSupersedeBetweenChannelsAndSources() {
        val dart = launchMain().get().dart
        val t0 = System.currentTimeMillis() - 100_000 // in the past, so later captures prune these fingerprints
        // Returns whether the capture was taken; atMs is added to t0 to give the event time.
        fun ingest(pkg: String, text: String, atMs: Long, channel: String = AutoBillNativeInbox.CHANNEL_NOTIFICATION) =
            AutoBillNativeInbox.ingestCaptured(app, CapturedPaymentEvent(pkg, text, t0 + atMs, channel))
        // Ingested at 0 ms, at 14 000 ms (within 15 s, so dropped, but it becomes the last
        // sighting) and at 30 000 ms (16 s later, so taken); hence two prompts and two queued
        // copies.
        val voucher = "微信支付\n微信支付凭证\n付款金额 ¥19.40\n收款方 面馆"
        // a repeat is dropped within 15 s of its last sighting, and taken again after that
        assertEquals(listOf(true, false, true), listOf(ingest(WECHAT, voucher, 0), ingest(WECHAT, voucher, 14_000), ingest(WECHAT, voucher, 30_000)))
        // the app's notification replaces an accessibility capture of the same payment
        ingest(ALIPAY, "支付宝\n付款成功 ¥58.10\n收款方 全家", 40_000, AutoBillNativeInbox.CHANNEL_ACCESSIBILITY)
        // One second after the accessibility capture of ¥58.10, the notification replaces it: only
        // its text is queued, and the prompt names 全家便利店.
        ingest(ALIPAY, "支付宝\n你已成功付款 ¥58.10 收款方 全家便利店", 41_000)
        // the gateway's notice replaces a bank text message's prompt; a later bank text adds none
        ingest(SMS, "【招商银行】您尾号1234的储蓄卡消费支出人民币72.30元", 50_000)
        // The ALIPAY notice 1 s after the SMS text of ¥72.30 replaces its prompt; the SMS for
        // ¥83.40 that follows the notice by 1 s adds no prompt.
        ingest(ALIPAY, "支付宝\n你已成功付款 ¥72.30 收款方 美宜佳", 51_000)
        ingest(ALIPAY, "支付宝\n你已成功付款 ¥83.40 收款方 罗森", 60_000)
        ingest(SMS, "【招商银行】您尾号1234的储蓄卡消费支出人民币83.40元", 61_000)
        // income and expense of one amount are two payments
        ingest(ALIPAY, "支付宝\n你已成功付款 ¥95.50 收款方 小张", 70_000)
        // The incoming transfer of the same ¥95.50 stays separate and is prompted as income, with
        // "+".
        ingest(ALIPAY, "支付宝\n小张向你转账 ¥95.50 收款到账", 71_000)
        val prompts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        // Seven prompts in sorted order; the voucher appears twice and every superseded capture is
        // gone.
        assertEquals(listOf(
            "待核对入账 · +¥95.50 | 支付宝 · 小张向你转账", "待核对记账 · ¥19.40 | 微信 · 面馆", "待核对记账 · ¥19.40 | 微信 · 面馆",
            "待核对记账 · ¥58.10 | 支付宝 · 全家便利店", "待核对记账 · ¥72.30 | 支付宝 · 美宜佳",
            "待核对记账 · ¥83.40 | 支付宝 · 罗森", "待核对记账 · ¥95.50 | 支付宝 · 小张",
        ), prompts.sorted())
        val texts = dart.consume().map { it["rawText"] }
        assertEquals(2, texts.count { it == voucher })
        assertTrue("支付宝\n付款成功 ¥58.10\n收款方 全家" !in texts && "支付宝\n你已成功付款 ¥58.10 收款方 全家便利店" in texts)
    }

    @Test
    fun amountExtractionEdgeCases() {
        // Loads the config with nothing synced, so the default strictness applies and there are no
        // custom rules.
        AutoBillNativeInbox.loadConfig(app) // default strictness, no custom rules
        // Formats a preview as an optional "+" for income, then the currency symbol and the
        // formatted amount, or null when no amount is found.
        fun amount(text: String) = AutoBillNativeInbox.extractNativePreview(CapturedPaymentEvent(ALIPAY, text, 1L))
            .let { p -> p.amountFormatted?.let { (if (p.isIncome) "+" else "") + p.currencySymbol + it } }
        // Expected in turn: the thousands separator is dropped, the balance loses to the paid
        // amount, the coupon threshold is ignored, zero, oversized and three-decimal amounts give
        // null, USD maps to "$", and a refund counts as income.
        assertEquals(
            listOf("¥12345.67", "¥25.10", "¥23.60", null, null, null, "$12.50", "+¥12.00"),
            listOf(
                "支付宝\n付款成功 12,345.67元",
                "支付宝\n余额 ¥500.00 付款成功 ¥25.10",
                "支付宝\n满100元可用 立减券\n你已成功付款 ¥23.60 收款方 星巴克",
                "支付宝\n付款 ¥0.00",
                "支付宝\n付款成功 ¥88888888888.01",
                "支付宝\n付款成功 ¥12.345",
                "支付宝\n交易提醒\nUSD 12.50 消费",
                "支付宝\n退款成功 ¥12.00 已原路退回",
            ).map(::amount),
        )
        val amounts = AutoBillNativeInbox.extractStructuredAmounts(
            "支付宝\n付款成功\n订单金额 ¥100.00\n优惠 ¥15.00\n实付金额 ¥85.00\n收款方 肯德基", "strict", ALIPAY,
        )
        // The net amount is the amount actually paid (85.00), the gross is the order amount
        // (100.00), and the discount is 15.00.
        assertEquals(listOf("85.00", "100.00", "15.00"), listOf(amounts.netFormatted, amounts.grossFormatted, amounts.discountFormatted))
    }

    companion object {
        /**
         * A literal channel name, which must match the name AutomationBridge registers.
         */
        const val AUTOMATION = "com.wellatro/automation"
        /**
         * Package names under which the tests post or ingest their payment texts.
         */
        const val ALIPAY = "com.eg.android.AlipayGphone"
        const val WECHAT = "com.tencent.mm"
        const val SMS = "com.android.mms"
    }
}
