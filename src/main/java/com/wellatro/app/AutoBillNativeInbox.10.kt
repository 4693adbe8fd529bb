package com.wellatro.app

import android.content.Context
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import unnamed.LiveCaptureDispatcher
import unnamed.OptionSelectListener

object AutoBillNativeInbox {
    private val DEFAULT_MONITORED_PACKAGES = PAYMENT_CORE_PACKAGES + BANK_APP_PACKAGES + SMS_APP_PACKAGES
    private val OTP_NOISE_REGEX = AutoBillPaymentFacts.OTP_NOISE_REGEX
    private const val MAX_CAPTURED_EVENTS = 50
    private val lock = Any()
    /**
     * The map is keyed by trimmed captureId and guarded by lock.
     */
    private val inFlightCaptures = linkedMapOf<String, InFlightCaptureState>()

    @Volatile
    private var lastKnownStrictness: String? = null
    @Volatile
    private var lastKnownExcludedKeywords: List<String>? = null
    @Volatile
    private var lastKnownCustomRegexRules: List<NativeCustomRegexRule>? = null
    @Volatile
    internal var sharedListener: OptionSelectListener? = null
    @Volatile
    internal var actionListener: OptionSelectListener? = null
    // 当前 Activity 是否位于前台。
    @Volatile
    var mainActivityInForeground: Boolean = false

    @Volatile
    internal var liveCaptureDispatcher: LiveCaptureDispatcher? = null
    /**
     * This field is not volatile. It is written under lock.
     */
    private var cachedConfigSnapshot: CachedConfigSnapshot? = null

    internal fun matchesCustomRegexOnly(
        rawText: String,
        excludedKeywords: List<String>,
        channel: String?,
        customRegexRules: List<NativeCustomRegexRule>,
        packageName: String,
    ): Boolean {
        if (customRegexRules.isEmpty()) return false
        // CRLF is normalized before trimming, so the line splitting below sees only '\n'.
        val text = rawText.replace("\r\n", "\n").trim()
        if (text.isEmpty()) return false
        if (excludedKeywords.isNotEmpty()) {
            val lowerText = text.lowercase(Locale.ROOT)
            for (keyword in excludedKeywords) {
                val normalizedKeyword = keyword.trim().lowercase(Locale.ROOT)
                // Blank keywords are ignored. Matching is a case-insensitive substring test.
                if (normalizedKeyword.isNotEmpty() && lowerText.contains(normalizedKeyword)) return false
            }
        }
        if (OTP_NOISE_REGEX.containsMatchIn(text)) return false
        val body = stripTrailingLoyaltyTail(text)
        val lines = body.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        // The noise gates run before any custom pattern is tried. Patterns receive both the full
        // text and the body with the loyalty tail stripped.
        return passesPreCustomAntiNoiseGates(body, lines, packageName) &&
            matchCustomRegexRules(text, channel, customRegexRules, packageName, body) != null
    }

    internal fun normalizeCustomRegexRules(rules: List<Map<*, *>>): List<NativeCustomRegexRule> {
        val normalized = ArrayList<NativeCustomRegexRule>()
        val seenIds = HashSet<String>()
        var nextAutoId = 1
        for (rule in rules) {
            val pattern = (rule["pattern"] as? String)?.trim() ?: ""
            if (!isSafeCustomRegexPattern(pattern)) continue
            // 能匹配空串的表达式视为无效
            val compiled = try {
                val candidate = Pattern.compile(pattern, Pattern.MULTILINE)
                val probe = candidate.matcher("")
                // A pattern that finds a zero-length match in the empty string is dropped. "a*" or
                // "^" is rejected, while "\d+" passes. Any compile error also drops the rule.
                if (probe.find() && probe.start() == probe.end()) null else candidate
            } catch (e: Throwable) {
                null
            } ?: continue
            val id = (rule["id"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "regex_${nextAutoId++}"
            // The first rule with a given id wins, and a generated "regex_N" id counts too. A rule
            // with no id that comes after an explicit "regex_1" can therefore be skipped.
            if (!seenIds.add(id)) continue
            val name = (rule["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: "自定义规则 ${normalized.size + 1}"
            // Rules are enabled by default. Only a Boolean false or an Int 0 disables one, so a
            // string "false" leaves it enabled.
            val enabled = rule["enabled"] != false && rule["enabled"] != 0
            val sourceFilter = (rule["sourceFilter"] as? String)?.trim() ?: ""
            var fixedRecordType = (rule["fixedRecordType"] as? String)?.trim()?.lowercase(Locale.ROOT) ?: ""
            if (fixedRecordType !in setOf("auto", "expense", "income", "transfer")) {
                fixedRecordType = "auto"
            }
            var defaultCurrency = (rule["defaultCurrency"] as? String)?.trim()?.uppercase(Locale.ROOT) ?: ""
            // The value is uppercased first, so "usd" becomes "USD". Anything that is not exactly
            // three letters A-Z, such as "US$" or "", becomes "CNY".
            if (defaultCurrency.length != 3 || !defaultCurrency.all { it in 'A'..'Z' }) {
                defaultCurrency = "CNY"
            }
            normalized.add(
                NativeCustomRegexRule(
                    id,
                    name,
                    enabled,
                    sourceFilter,
                    pattern,
                    fixedRecordType,
                    defaultCurrency,
                    optGroupIdx(rule["amountGroup"]),
                    optGroupIdx(rule["discountGroup"]),
                    optGroupIdx(rule["merchantGroup"]),
                    optGroupIdx(rule["accountGroup"]),
                    optGroupIdx(rule["toAccountGroup"]),
                    optGroupIdx(rule["timeGroup"]),
                    optGroupIdx(rule["currencyGroup"]),
                    compiled,
                ),
            )
            // At most 50 rules are kept, and the remaining input is ignored.
            if (normalized.size >= 50) return normalized
        }
        return normalized
    }

    /**
     * 从持久化队列移除 [captureId] 对应的记录并取消其通知。
     * 仅当确实删除了一条持久化记录时返回 true。
     */
    fun onLiveCaptureAcked(context: Context, captureId: String): Boolean {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        val id = captureId.trim()
        if (id.isEmpty()) return false
        val persisted: Boolean
        // Removing the in-flight entry and rewriting the queue happen under one lock, so a
        // concurrent persistEvent cannot interleave.
        synchronized(lock) {
            inFlightCaptures.remove(id)
            val prefs = prefs(appContext)
            val existing = prefs.getString("captured_events_json", null)
            // A blank stored value is treated the same as no queue.
            val hadRecord = if (existing == null || existing.isBlank()) {
                false
            } else {
                val current = parseArray(existing)
                val retained = JSONArray()
                var removed = false
                for (index in 0 until current.length()) {
                    val item = current.optJSONObject(index) ?: continue
                    if (item.optString("captureId", "") == id) {
                        removed = true
                        continue
                    }
                    retained.put(item)
                }
                if (removed) {
                    if (retained.length() == 0) {
                        // An emptied queue removes the key instead of storing "[]".
                        prefs.edit().remove("captured_events_json").commit()
                    } else {
                        prefs.edit().putString("captured_events_json", retained.toString()).commit()
                    }
                }
                removed
            }
            persisted = hadRecord
        }
        // The notification is cancelled even when no persisted record was found.
        AutoBillPromptNotifier.cancelCaptureNotification(appContext, id)
        return persisted
    }

    fun onLiveCaptureRejectedOrTimedOut(
        context: Context,
        event: CapturedPaymentEvent,
    ) {
        val appContext = context.applicationContext ?: context
        val id = event.captureId.trim()
        val state: InFlightCaptureState?
        val stillPersisted: Boolean
        synchronized(lock) {
            state = if (id.isEmpty()) null else inFlightCaptures.remove(id)
            // This return leaves the whole function. Empty ids, captures that were never marked in
            // flight, and captures already acked (the ack removes the entry) get no fallback.
            if (state == null) return
            // The fallback fires only while the event is still in the persisted queue and nothing
            // has set suppressFallback.
            stillPersisted = !state.suppressFallback && isEventPersistedLocked(appContext, id)
        }
        if (stillPersisted && loadConfig(appContext).promptMode != "silent") {
            AutoBillPromptNotifier.postCaptureFallback(appContext, event)
        }
    }

    fun persistEvent(context: Context, event: CapturedPaymentEvent) {
        // The JSON is built outside the lock. Only the read-modify-write of the queue is locked.
        val current = JSONObject().apply {
            put("packageName", event.packageName)
            put("rawText", event.rawText)
            put("capturedAtMs", event.capturedAtMs)
            put("captureId", event.captureId)
            event.channel?.let { put("channel", it) }
        }
        synchronized(lock) {
            val prefs = prefs(context)
            val events = parseArray(prefs.getString("captured_events_json", null))
            val nextEvents = JSONArray()
            val targetId = event.captureId.trim()
            var replaced = false
            for (index in 0 until events.length()) {
                val existing = events.optJSONObject(index) ?: continue
                // The first stored entry with the same captureId is replaced in place, and later
                // duplicates are dropped. An empty id always appends.
                if (targetId.isNotEmpty() && existing.optString("captureId", "") == targetId) {
                    if (!replaced) {
                        nextEvents.put(current)
                        replaced = true
                    }
                    continue
                }
                nextEvents.put(existing)
            }
            if (!replaced) {
                nextEvents.put(current)
            }
            // Only the newest 50 entries are kept. With 52 entries, indices 2..51 survive.
            val trimmedEvents = if (nextEvents.length() > MAX_CAPTURED_EVENTS) {
                JSONArray().apply {
                    for (index in (nextEvents.length() - MAX_CAPTURED_EVENTS) until nextEvents.length()) {
                        put(nextEvents.get(index))
                    }
                }
            } else {
                nextEvents
            }
            // commit() writes synchronously, so the queue is on disk before the lock is released.
            prefs.edit().putString("captured_events_json", trimmedEvents.toString()).commit()
        }
    }

    fun removePersistedEvent(context: Context, captureId: String): Boolean {
        val targetId = captureId.trim()
        if (targetId.isEmpty()) return false

        // The return value is discarded. This runs before lastKnownStrictness is read below.
        loadConfig(context)

        return synchronized(lock) {
            val prefs = prefs(context)
            // A missing key means nothing to delete, and nothing is written.
            val existing = prefs.getString("captured_events_json", null) ?: return false
            val current = parseArray(existing)

            var targetPackageName = ""
            var targetRawText = ""
            var targetCapturedAtMs = 0L
            var targetMerchant: String? = null
            var targetIsIncome = false
            var targetAmountFingerprint: String? = null
            var hasTargetInfo = false

            for (index in 0 until current.length()) {
                val item = current.optJSONObject(index) ?: continue
                if (item.optString("captureId", "") == targetId) {
                    targetCapturedAtMs = item.optLong("capturedAtMs", 0L)
                    targetRawText = item.optString("rawText", "")
                    targetPackageName = item.optString("packageName", "")

                    val amounts = extractStructuredAmounts(
                        targetRawText,
                        lastKnownStrictness,
                        targetPackageName,
                    )

                    val event = CapturedPaymentEvent(
                        packageName = targetPackageName,
                        rawText = targetRawText,
                        capturedAtMs = targetCapturedAtMs,
                        captureId = targetId,
                    )
                    val preview = extractNativePreview(event)
                    targetMerchant = preview.merchant
                    targetIsIncome = preview.isIncome

                    targetAmountFingerprint = amounts.netFormatted
                    hasTargetInfo = true
                    // Only the first entry with the target id supplies the reference data.
                    break
                }
            }

            // 同时删除 15 秒内金额、收支方向与商户都一致的重复样本
            val nextEvents = JSONArray()
            var didDelete = false
            for (index in 0 until current.length()) {
                val item = current.optJSONObject(index) ?: continue
                val currentCaptureId = item.optString("captureId", "")

                val shouldDelete = if (currentCaptureId == targetId) {
                    true
                } else if (hasTargetInfo) {
                    val currentCapturedAtMs = item.optLong("capturedAtMs", 0L)
                    val timeDiff = kotlin.math.abs(currentCapturedAtMs - targetCapturedAtMs)

                    // The window is symmetric and strict. Samples 14,999 ms apart on either side
                    // of the target qualify, and samples 15,000 ms apart do not.
                    if (timeDiff < 15_000L) {
                        val currentRawText = item.optString("rawText", "")
                        val currentPackageName = item.optString("packageName", "")

                        val currentAmounts = extractStructuredAmounts(
                            currentRawText,
                            lastKnownStrictness,
                            currentPackageName,
                        )

                        val currentEvent = CapturedPaymentEvent(
                            packageName = currentPackageName,
                            rawText = currentRawText,
                            capturedAtMs = currentCapturedAtMs,
                            captureId = currentCaptureId,
                        )
                        val currentPreview = extractNativePreview(currentEvent)

                        // Within one package, the raw texts are compared as well as the merchant
                        // names. Across packages, only the merchant names are compared.
                        val merchantCompatible = if (currentPackageName == targetPackageName) {
                            areMerchantsCompatibleForSamePackage(
                                currentPreview.merchant,
                                currentRawText,
                                targetMerchant,
                                targetRawText,
                            )
                        } else {
                            areMerchantsCompatible(currentPreview.merchant, targetMerchant)
                        }

                        // A missing net amount on either side never matches, so samples with no
                        // parsed amount are removed only by their exact captureId.
                        val amountMatched = currentAmounts.netFormatted?.let { it == targetAmountFingerprint } == true
                        val typeMatched = currentPreview.isIncome == targetIsIncome

                        // All three conditions must hold. A matching amount alone does not delete
                        // a sample.
                        typeMatched && merchantCompatible && amountMatched
                    } else {
                        false
                    }
                } else {
                    false
                }

                if (shouldDelete) {
                    didDelete = true
                    continue
                }
                nextEvents.put(item)
            }

            if (didDelete) {
                if (nextEvents.length() == 0) {
                    prefs.edit().remove("captured_events_json").commit()
                } else {
                    prefs.edit().putString("captured_events_json", nextEvents.toString()).commit()
                }
            }
            didDelete
        }
    }

    fun saveConfig(
        context: Context,
        notificationCaptureEnabled: Boolean,
        accessibilityCaptureEnabled: Boolean,
        promptMode: String,
        categories: List<Map<*, *>>,
        assets: List<Map<*, *>>,
        strictness: String,
        excludedKeywords: List<String>,
        monitoredPackages: Set<String>?,
        customRegexRules: List<Map<*, *>>,
    ) {
        // Any value other than "overlay" or "silent" is stored as "notification".
        val normalizedPromptMode = when (promptMode) {
            "overlay", "silent" -> promptMode
            else -> "notification"
        }

        val normalizedStrictness = normalizeStrictness(strictness)
        val normalizedExcludedKeywords = normalizeExcludedKeywords(excludedKeywords)
        // Null means "use defaults". The stored key is removed, and the snapshot uses
        // DEFAULT_MONITORED_PACKAGES.
        val normalizedMonitoredPackages = monitoredPackages?.let(::normalizeMonitoredPackages)
        val normalizedCustomRegexRules = normalizeCustomRegexRules(customRegexRules)

        // These volatile fields are updated before, and outside, the locked prefs write.
        lastKnownStrictness = normalizedStrictness
        lastKnownExcludedKeywords = normalizedExcludedKeywords
        lastKnownCustomRegexRules = normalizedCustomRegexRules

        val excludedKeywordsJson = stringsToJson(normalizedExcludedKeywords).toString()
        val customRegexRulesJson = customRegexRulesToJson(normalizedCustomRegexRules).toString()
        val categoriesJson = optionsToJson(categories).toString()
        val assetsJson = optionsToJson(assets).toString()
        val monitoredPackagesJson =
            normalizedMonitoredPackages?.let { stringsToJson(it).toString() }

        synchronized(lock) {
            val prefs = prefs(context)
            prefs.edit()
                .putBoolean("enable_notification_capture", notificationCaptureEnabled)
                .putBoolean("enable_accessibility_capture", accessibilityCaptureEnabled)
                .putString("prompt_mode", normalizedPromptMode)
                .putString("capture_strictness", normalizedStrictness)
                .putString("excluded_keywords_json", excludedKeywordsJson)
                .putString("custom_regex_rules_json", customRegexRulesJson)
                .putString("categories_json", categoriesJson)
                .putString("assets_json", assetsJson)
                .apply {
                    if (monitoredPackagesJson != null) {
                        putString("monitored_packages_json", monitoredPackagesJson)
                    } else {
                        remove("monitored_packages_json")
                    }
                }
                .commit()

            // The options are read back from the JSON just written, so the snapshot holds the same
            // form as storage.
            val savedCategories = optionsFromJson(categoriesJson)
            val savedAssets = optionsFromJson(assetsJson)
            val snapshotConfig = AutoBillNativeConfig(
                notificationCaptureEnabled = notificationCaptureEnabled,
                accessibilityCaptureEnabled = accessibilityCaptureEnabled,
                promptMode = normalizedPromptMode,
                categories = savedCategories,
                assets = savedAssets,
                strictness = normalizedStrictness,
                excludedKeywords = normalizedExcludedKeywords,
                monitoredPackages = normalizedMonitoredPackages ?: DEFAULT_MONITORED_PACKAGES,
                customRegexRules = normalizedCustomRegexRules,
            )
            // The snapshot keeps the exact JSON strings written above, and it is replaced only
            // under the lock.
            cachedConfigSnapshot = CachedConfigSnapshot(
                notificationCaptureEnabled = notificationCaptureEnabled,
                accessibilityCaptureEnabled = accessibilityCaptureEnabled,
                promptMode = normalizedPromptMode,
                strictness = normalizedStrictness,
                excludedKeywordsJson = excludedKeywordsJson,
                monitoredPackagesJson = monitoredPackagesJson,
                customRegexRulesJson = customRegexRulesJson,
                categoriesJson = categoriesJson,
                assetsJson = assetsJson,
                config = snapshotConfig,
            )
        }
    }

    /**
     * 标记进行中的捕获：被拒绝或超时后不再发出回退通知。
     */
    internal fun suppressInFlightFallback(captureId: String) {
        val id = captureId.trim()
        if (id.isEmpty()) return
        synchronized(lock) {
            // This has no effect for a capture that is not in flight.
            inFlightCaptures[id]?.suppressFallback = true
        }
    }

    internal class InFlightCaptureState(var suppressFallback: Boolean)
}
