package com.wellatro.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native capture inbox for automatic bookkeeping: persists captured payment events,
 * prompt actions and shared payloads, and de-duplicates events that describe the same payment.
 */
object AutoBillNativeInbox {
    private const val KEY_EVENTS = "captured_events_json"
    private const val KEY_PROMPTS = "prompt_actions_json"
    private const val KEY_SHARED = "shared_payloads_json"
    /**
     * Five minutes, that is 300,000 ms, measured between capture timestamps rather than against
     * the wall clock.
     */
    private const val DEDUP_WINDOW_MS = 5 * 60 * 1000L

    /**
     * Volatile so a listener set on one thread is seen by dispatch on another. Dispatch reads it
     * once into a local.
     */
    @Volatile
    private var actionListener: ((Map<String, Any>) -> Boolean)? = null

    private val ALL_SUPPORTED_PACKAGES = DEFAULT_MONITORED_PACKAGES + ECOMMERCE_APP_PACKAGES
    private val TRAILING_LOYALTY_TAIL_REGEX: Regex
    private val CHECKOUT_COMPLETION_ANCHOR_REGEX: Regex
    private val POST_CHECKOUT_PROMO_LINE_REGEX: Regex
    private val lock = Any()
    private val inFlightCaptures = LinkedHashMap<String, InFlightCaptureState>()
    private val recentFingerprints = ArrayList<Fingerprint>()

    private fun stringsToJson(values: Iterable<String>): JSONArray {
        val array = JSONArray()
        for (value in values) {
            array.put(value)
        }
        return array
    }

    /**
     * Strips loyalty tails from every line and, once a checkout completion anchor is present,
     * drops promo lines that follow the first line.
     */
    private fun stripPostCheckoutPromoLines(text: String): String {
        val hasCheckoutAnchor = CHECKOUT_COMPLETION_ANCHOR_REGEX.containsMatchIn(text)
        val lines = text.split('\n')
        val kept = ArrayList<String>(lines.size)
        for (i in lines.indices) {
            val line = TRAILING_LOYALTY_TAIL_REGEX.replace(lines[i], "").trimEnd()
            if (line.isBlank()) continue
            // The anchor is looked for in the whole text. The first line is always kept, even when
            // it looks like a promo.
            if (hasCheckoutAnchor && i > 0 && POST_CHECKOUT_PROMO_LINE_REGEX.containsMatchIn(line.trim())) continue
            kept.add(line)
        }
        return kept.joinToString("\n").trim()
    }

    /**
     * This also drops post-checkout promo lines, not only loyalty tails.
     */
    private fun stripTrailingLoyaltyTail(text: String): String {
        return stripPostCheckoutPromoLines(text)
    }

    /** Limits the text to 2000 code points and turns full-width digits into ASCII digits. */
    private fun truncateForCustomRegex(text: String): String {
        var s = text
        // A string's code-point count is never larger than its UTF-16 length, so the count is only
        // computed when the length exceeds 2000. Cutting by code point never splits a surrogate
        // pair.
        if (s.length > 2000 && s.codePointCount(0, s.length) > 2000) {
            s = s.substring(0, s.offsetByCodePoints(0, 2000))
        }
        if (s.none { it in '\uff10'..'\uff19' }) return s
        val builder = StringBuilder(s.length)
        for (ch in s) {
            if (ch in '\uff10'..'\uff19') {
                // Full-width digits U+FF10 to U+FF19 sit 65248 above ASCII '0' to '9'. For
                // example, U+FF15 (65301) minus 65248 gives 53, which is '5'.
                builder.append(ch - 65248)
            } else {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    internal fun canInspectUnlistedPackage(packageName: String, config: AutoBillNativeConfig): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return false
        val lower = pkg.lowercase(Locale.ROOT)
        // The app itself, system UI, settings, input methods, launchers and packages supported by
        // default are never treated as unlisted. The supported-set check uses the trimmed name
        // with its original case.
        if (lower == "com.wellatro.app" ||
            lower == "android" ||
            lower == "com.android.systemui" ||
            lower == "com.android.settings" ||
            lower.contains("inputmethod") ||
            lower.contains(".launcher") ||
            ALL_SUPPORTED_PACKAGES.contains(pkg)
        ) {
            return false
        }
        for (rule in config.customRegexRules) {
            if (!rule.enabled) continue
            val sourceFilter = rule.sourceFilter.trim()
            // An enabled rule without a source filter applies to every package.
            if (sourceFilter.isEmpty()) return true
            // Tokens may be separated by ASCII or full-width commas and semicolons, by '|', or by
            // whitespace.
            val tokens = sourceFilter.split(Regex("[,，|；;\\s]+"))
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
            val matchesRule = tokens.any { token ->
                if (token.contains('.')) {
                    lower == token || lower.contains(token)
                } else {
                    // A token without a dot matches every package, except for the two excluded
                    // names.
                    token != "微信" && token != "支付宝"
                }
            }
            if (matchesRule) return true
        }
        return false
    }

    internal fun checkDuplicateOrSupersede(
        event: CapturedPaymentEvent,
        bodyText: String,
        hit: CustomRegexNativeHit?,
    ): DedupDecision {
        val capturedAtMs = event.capturedAtMs
        val normalizedRaw = event.rawText.replace("\r\n", "\n").trim()
        val preview = if (hit != null) {
            NativeCapturePreview(
                friendlyAppName(event.packageName.trim(), normalizedRaw),
                hit.amountFormatted,
                hit.currencySymbol,
                hit.isIncome,
                hit.merchant,
            )
        } else {
            extractNativePreview(event)
        }
        val amounts = extractStructuredAmounts(event.rawText, bodyText, event.packageName, hit)
        val accountHint = hit?.accountHint ?: extractAccount1Preview(stripTrailingLoyaltyTail(normalizedRaw))
        // Whitespace-free raw text identifies an exact repeat of the same message.
        val textKey = event.rawText.filterNot { it.isWhitespace() }
        // Extraction above runs outside the lock. Every read and change of the fingerprints
        // happens inside it.
        synchronized(lock) {
            // Pruning is relative to this event's capture time, so an event captured late can drop
            // fingerprints that newer events still need.
            recentFingerprints.removeAll { capturedAtMs - it.seenAtMs > DEDUP_WINDOW_MS }
            for (fingerprint in recentFingerprints) {
                // An exact textual repeat from the same package is skipped regardless of amount or
                // merchant. Refreshing seenAtMs extends the window.
                if (fingerprint.packageName == event.packageName && fingerprint.seenTextKeys.contains(textKey)) {
                    fingerprint.seenAtMs = capturedAtMs
                    return DedupDecision(skip = true)
                }
                // Income and expense are never merged with each other.
                if (fingerprint.isIncome != preview.isIncome) continue
                val samePackage = fingerprint.packageName == event.packageName
                val merchantsCompatible = if (samePackage) {
                    areMerchantsCompatibleForSamePackage(
                        fingerprint.merchant,
                        fingerprint.rawText,
                        preview.merchant,
                        normalizedRaw,
                    )
                } else {
                    areMerchantsCompatible(fingerprint.merchant, preview.merchant)
                }
                if (!merchantsCompatible) continue
                if (!areStructuredAmountsSamePayment(fingerprint, amounts)) continue
                if (samePackage) {
                    // An accessibility capture never creates a second entry for a payment that is
                    // already matched. It either enriches the in-flight capture or is skipped.
                    if (event.channel == "accessibility") {
                        if (bringsSamePackageEnrichment(fingerprint, amounts, preview.merchant, accountHint, normalizedRaw)) {
                            mergeFingerprintCluesInPlace(
                                fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                            )
                            return DedupDecision(enrichInFlight = true)
                        }
                        fingerprint.seenTextKeys.add(textKey)
                        fingerprint.seenAtMs = capturedAtMs
                        return DedupDecision(skip = true)
                    }
                    if (fingerprint.channel != event.channel && event.channel == "notification") {
                        // The notification carries less detail than what was already captured.
                        val notificationLosesDetail =
                            fingerprint.discountAmount != null && amounts.discountFormatted == null ||
                                normalizeMerchantForDedup(fingerprint.merchant).isNotEmpty() &&
                                normalizeMerchantForDedup(preview.merchant).isEmpty() ||
                                !isGenericGatewayAccountHint(fingerprint.accountHint) &&
                                isGenericGatewayAccountHint(accountHint)
                        val enriches = bringsSamePackageEnrichment(
                            fingerprint, amounts, preview.merchant, accountHint, normalizedRaw,
                        )
                        // Clues are merged even when the notification is then skipped, so the
                        // fingerprint keeps whatever the notification added.
                        mergeFingerprintCluesInPlace(
                            fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                        )
                        if (notificationLosesDetail && !enriches) {
                            return DedupDecision(skip = true)
                        }
                        val previousCaptureId = fingerprint.captureId
                        // The notification becomes the fingerprint's capture. The caller receives
                        // the replaced ID through upgradeCaptureId.
                        fingerprint.channel = "notification"
                        fingerprint.captureId = event.captureId
                        return DedupDecision(
                            upgradeCaptureId = previousCaptureId,
                            bridgeOverlap = !notificationLosesDetail,
                        )
                    }
                    fingerprint.seenTextKeys.add(textKey)
                    fingerprint.seenAtMs = capturedAtMs
                    return DedupDecision(skip = true)
                }
                // A payment gateway and a bank/SMS source reporting the same payment.
                val gatewayBankPair =
                    isGatewayApp(fingerprint.appName) && isBankOrSmsApp(event.packageName, preview.appName) ||
                        isBankOrSmsApp(fingerprint.packageName, fingerprint.appName) && isGatewayApp(preview.appName)
                // A gateway event arriving after a bank or SMS event takes over the capture ID. In
                // the reverse order, the bank event only enriches.
                if (gatewayBankPair && isGatewayApp(preview.appName) && !isGatewayApp(fingerprint.appName)) {
                    val previousCaptureId = fingerprint.captureId
                    mergeFingerprintCluesInPlace(
                        fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                    )
                    fingerprint.captureId = event.captureId
                    return DedupDecision(upgradeCaptureId = previousCaptureId, bridgeOverlap = false)
                }
                if (gatewayBankPair) {
                    mergeFingerprintCluesInPlace(
                        fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                    )
                    return DedupDecision(enrichInFlight = true)
                }
            }
            // A cross-package match that is not a gateway/bank pair falls through, so the event is
            // recorded as a new payment.
            val seenTextKeys = LinkedHashSet<String>()
            seenTextKeys.add(textKey)
            recentFingerprints.add(
                Fingerprint(
                    event.packageName,
                    preview.appName,
                    LinkedHashSet(amounts.candidateAmounts),
                    amounts.netFormatted,
                    amounts.grossFormatted,
                    amounts.discountFormatted,
                    preview.isIncome,
                    preview.merchant,
                    accountHint,
                    normalizedRaw,
                    seenTextKeys,
                    event.channel,
                    event.captureId,
                    capturedAtMs,
                ),
            )
            // The default decision means the event is neither skipped nor merged.
            return DedupDecision()
        }
    }

    internal fun clearRecentFingerprintsForTesting() {
        synchronized(lock) {
            recentFingerprints.clear()
            inFlightCaptures.clear()
        }
    }

    fun consumePersistedEvents(context: Context): List<CapturedPaymentEvent> {
        val consumed = ArrayList<JSONObject>()
        synchronized(lock) {
            val preferences = prefs(context)
            // When nothing is stored, nothing is written back.
            val stored = preferences.getString(KEY_EVENTS, null) ?: return emptyList()
            val array = parseArray(stored)
            // Events whose capture is still in flight stay persisted.
            val stillInFlight = JSONArray()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val captureId = item.optString("captureId", "").trim()
                // Items without a captureId are never held back.
                if (captureId.isNotEmpty() && inFlightCaptures.containsKey(captureId)) {
                    stillInFlight.put(item)
                } else {
                    consumed.add(item)
                }
            }
            if (stillInFlight.length() == 0) {
                // The write is committed synchronously inside the lock, so a concurrent consumer
                // cannot read the same events again.
                preferences.edit().remove(KEY_EVENTS).commit()
            } else {
                preferences.edit().putString(KEY_EVENTS, stillInFlight.toString()).commit()
            }
        }
        val events = ArrayList<CapturedPaymentEvent>(consumed.size)
        for (item in consumed) {
            val rawText = item.optString("rawText", "").trim()
            // Items with blank text are dropped. They were already removed from storage above, so
            // they are lost.
            if (rawText.isEmpty()) continue
            val packageName = item.optString("packageName", "").trim()
            val capturedAtMs = item.optLong("capturedAtMs", 0L)
            var captureId = item.optString("captureId", "").trim()
            if (captureId.isEmpty()) {
                captureId = CapturedPaymentEvent.generateCaptureId(packageName, capturedAtMs)
            }
            events.add(
                CapturedPaymentEvent(
                    packageName,
                    rawText,
                    capturedAtMs,
                    if (item.has("channel")) item.optString("channel") else null,
                    captureId,
                ),
            )
        }
        return events
    }

    fun consumePromptActions(context: Context): List<Map<String, Any?>> {
        return consumeJson(context, KEY_PROMPTS).map { jsonToMap(it) }
    }

    fun consumeSharedPayloads(context: Context): List<Map<String, Any?>> {
        return consumeJson(context, KEY_SHARED).map { jsonToMap(it) }
    }

    /** Hands the action to the live listener; queues it when no listener handled it. */
    fun dispatchPromptAction(context: Context, action: Map<String, Any>): Boolean {
        val listener = actionListener
        // A listener returning false counts as unhandled. The action is queued and false is
        // returned.
        if (listener != null && listener(action)) {
            return true
        }
        enqueuePromptAction(context, action)
        return false
    }

    fun enqueuePromptAction(context: Context, action: Map<String, Any>) {
        enqueueJson(context, KEY_PROMPTS, mapToJson(action))
    }

    fun enqueueSharedPayload(context: Context, payload: Map<String, Any>) {
        enqueueJson(context, KEY_SHARED, mapToJson(payload))
    }

    /** Package names listed in enabled custom rule filters that are not supported by default. */
    internal fun explicitCustomPackageFilters(config: AutoBillNativeConfig): Set<String> {
        val filters = LinkedHashSet<String>()
        for (rule in config.customRegexRules) {
            if (!rule.enabled) continue
            val sourceFilter = rule.sourceFilter.trim()
            if (sourceFilter.isEmpty()) continue
            val tokens = sourceFilter.split(Regex("[,，|；;\\s]+"))
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.contains('.') }
            for (token in tokens) {
                if (!ALL_SUPPORTED_PACKAGES.contains(token)) {
                    filters.add(token)
                }
            }
        }
        return filters
    }
}
