package com.wellatro.app

import android.content.Context
import android.content.SharedPreferences
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.regex.Matcher
import org.json.JSONArray
import org.json.JSONObject

object AutoBillNativeInbox {
    /**
     * E-commerce packages are in ALL_SUPPORTED_PACKAGES, so they can be chosen, but they are not
     * monitored by default.
     */
    private val DEFAULT_MONITORED_PACKAGES = PAYMENT_CORE_PACKAGES + BANK_APP_PACKAGES + SMS_APP_PACKAGES
    private val ALL_SUPPORTED_PACKAGES =
        DEFAULT_MONITORED_PACKAGES + ECOMMERCE_APP_PACKAGES
    private val NON_LEDGER_TITLE_REGEX: Regex
    private val UNPAID_OR_FAILED_REGEX: Regex
    private val GENERALIZED_COUPON_FUND_REGEX: Regex
    private val INVENTORY_REMINDER_REGEX: Regex
    private val MARKETING_PROMO_REGEX: Regex
    private val REPAYMENT_COMPLETED_REGEX: Regex
    private val PERIODIC_SUMMARY_DIGEST_REGEX: Regex
    private val CREDIT_BILL_REMINDER_REGEX: Regex
    private val SCRUB_INTERFERENCE_REGEX: Regex
    private val SCRUB_SUFFIX_COUPON_REGEX: Regex

    @Volatile
    private var lastKnownStrictness: String

    @Volatile
    private var lastKnownExcludedKeywords: List<String>

    @Volatile
    private var lastKnownCustomRegexRules: List<NativeCustomRegexRule>
    private val MAX_AMOUNT_DECIMAL: BigDecimal
    private val BARE_BANK_SENDER_TITLE_REGEX: Regex

    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        json.keys().forEach { key ->
            val value = json.opt(key)
            // Null entries are omitted rather than stored. Arrays are converted one level deep
            // only.
            if (value == null || value == JSONObject.NULL) return@forEach
            map[key] = when (value) {
                is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
                else -> value
            }
        }
        return map
    }

    private fun keywordsFromJson(json: String?): List<String> {
        if (json == null || json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            normalizeExcludedKeywords(
                (0 until array.length()).mapNotNull { index ->
                    array.opt(index)?.takeIf { it != JSONObject.NULL }?.toString()
                },
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun mapToJson(map: Map<String, Any?>): JSONObject = JSONObject().also { json ->
        map.forEach { (key, value) ->
            if (value == null) return@forEach
            when (value) {
                is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(it) } }.let { json.put(key, it) }
                else -> json.put(key, value)
            }
        }
    }

    private fun matchesCustomSourceFilter(
        filter: String,
        packageName: String?,
        sourceName: String,
        title: String? = null,
    ): Boolean {
        val filterText = filter.trim()
        // A blank filter matches everything. A filter of separators alone leaves no tokens and
        // matches nothing.
        if (filterText.isEmpty()) return true
        val pkg = packageName?.trim().orEmpty()
        val pkgLower = pkg.lowercase(Locale.ROOT)
        val sourceLower = sourceName.trim().lowercase(Locale.ROOT)
        // The title only counts for sources outside the supported app list.
        val titleLower = if ((pkg.isEmpty() || pkg !in ALL_SUPPORTED_PACKAGES) && !title.isNullOrBlank()) {
            title.trim().take(40).lowercase(Locale.ROOT)
        } else {
            ""
        }
        // Tokens split on ASCII or full-width commas and semicolons, '|' and whitespace. Matching
        // is by substring, so a short token can match many packages.
        val tokens = filterText.split(Regex("[,\uff0c|\uff1b;\\s]+"))
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        return tokens.any { token ->
            (pkgLower.isNotEmpty() && (pkgLower == token || pkgLower.contains(token))) ||
                (
                    sourceLower.isNotEmpty() && sourceLower != "\u81ea\u52a8\u8bc6\u522b" &&
                        (sourceLower == token || sourceLower.contains(token))
                    ) ||
                (
                    titleLower.isNotEmpty() && token != "\u77ed\u4fe1" && token != "\u5fae\u4fe1" &&
                        token != "\u652f\u4ed8\u5b9d" && titleLower.contains(token)
                    )
        }
    }

    private fun mergeFingerprintCluesInPlace(
        fingerprint: Fingerprint,
        amounts: StructuredEventAmounts,
        merchant: String,
        accountHint: String?,
        rawText: String,
        textKey: String,
        seenAtMs: Long,
    ) {
        // Net amount keeps the first value seen. Discount and gross take the latest, and gross
        // changes only together with a discount.
        fingerprint.amounts.addAll(amounts.candidateAmounts)
        if (amounts.netFormatted != null && fingerprint.netAmount == null) {
            fingerprint.netAmount = amounts.netFormatted
        }
        if (amounts.discountFormatted != null) {
            fingerprint.discountAmount = amounts.discountFormatted
            if (amounts.grossFormatted != null) {
                fingerprint.grossAmount = amounts.grossFormatted
            }
        }
        val existingMerchant = normalizeMerchantForDedup(fingerprint.merchant)
        val incomingMerchant = normalizeMerchantForDedup(merchant)
        // Prefer a more specific merchant, or real text over an item-only detail line.
        if (incomingMerchant.isNotEmpty() &&
            (
                existingMerchant.isEmpty() ||
                    incomingMerchant != existingMerchant && incomingMerchant.contains(existingMerchant) ||
                    isItemOnlyDetailText(fingerprint.rawText) && !isItemOnlyDetailText(rawText)
                )
        ) {
            // Merchant and rawText are replaced as a pair so the kept text belongs to the kept
            // merchant.
            fingerprint.merchant = merchant
            fingerprint.rawText = rawText
        }
        val hint = accountHint?.trim().orEmpty()
        if (hint.isNotEmpty() && !isGenericGatewayAccountHint(hint)) {
            val existingHint = fingerprint.accountHint?.trim().orEmpty()
            // A hint is only upgraded from empty or generic, never swapped for another specific
            // one.
            if (existingHint.isEmpty() || isGenericGatewayAccountHint(existingHint)) {
                fingerprint.accountHint = hint
            }
        }
        fingerprint.seenTextKeys.add(textKey)
        // This is overwritten with the latest call's time, not the maximum seen.
        fingerprint.seenAtMs = seenAtMs
    }

    private fun monitoredPackagesFromJson(json: String?): Set<String> {
        // Null, blank or unparsable JSON means defaults. A valid "[]" yields an empty set.
        if (json == null) return DEFAULT_MONITORED_PACKAGES
        val trimmed = json.trim()
        if (trimmed.isEmpty()) return DEFAULT_MONITORED_PACKAGES
        return try {
            val array = JSONArray(trimmed)
            normalizeMonitoredPackages(
                (0 until array.length()).mapNotNull { index -> array.opt(index)?.takeIf { it != JSONObject.NULL }?.toString() },
            )
        } catch (_: Exception) {
            DEFAULT_MONITORED_PACKAGES
        }
    }

    // Trims, caps each keyword at 40 code points, drops case-insensitive duplicates and keeps at most 50.
    private fun normalizeExcludedKeywords(keywords: Iterable<String?>): List<String> {
        val result = ArrayList<String>()
        val seen = HashSet<String>()
        for (raw in keywords) {
            var keyword = raw?.trim().orEmpty()
            if (keyword.isEmpty()) continue
            if (keyword.codePointCount(0, keyword.length) > 40) {
                // The cut uses a code-point offset so a surrogate pair is never split.
                keyword = keyword.substring(0, keyword.offsetByCodePoints(0, 40)).trim()
                if (keyword.isEmpty()) continue
            }
            // The first spelling of a case-insensitive duplicate is the one kept.
            if (!seen.add(keyword.lowercase(Locale.ROOT))) continue
            result.add(keyword)
            if (result.size >= 50) break
        }
        return result
    }

    // Generic labels and bare bank sender titles carry no merchant identity.
    private fun normalizeMerchantForDedup(merchant: String): String {
        val trimmed = merchant.trim()
        if (trimmed.isEmpty() || BARE_BANK_SENDER_TITLE_REGEX.matches(trimmed)) return ""
        val lowered = trimmed.lowercase(Locale.ROOT)
        if (lowered in setOf(
                "", "\u5546\u6237", "\u6d88\u8d39", "\u652f\u51fa", "\u6536\u6b3e", "\u6536\u5165",
                "\u8f6c\u8d26", "\u5fae\u4fe1", "\u5fae\u4fe1\u652f\u4ed8", "\u652f\u4ed8\u5b9d", "\u4e91\u95ea\u4ed8",
                "\u6570\u5b57\u4eba\u6c11\u5e01",
            )
        ) {
            return ""
        }
        return lowered
    }

    private fun normalizeMonitoredPackages(packages: Iterable<String?>): Set<String> =
        packages.mapNotNull { raw ->
            val pkg = raw?.trim().orEmpty()
            // Unsupported names are dropped. The linked set keeps first-seen order and removes
            // duplicates.
            pkg.takeIf { it.isNotEmpty() && it in ALL_SUPPORTED_PACKAGES }
        }.toCollection(linkedSetOf())

    private fun normalizeStrictness(value: String?): String =
        when (value?.trim()?.lowercase(Locale.ROOT)) {
            "balanced" -> "balanced"
            "relaxed" -> "relaxed"
            else -> "strict"
        }

    private fun optGroupIdx(value: Any?): Int? {
        val index = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        // Only 1..99 is accepted, so group 0 (the whole match) is never selected. A Number like
        // 2.9 truncates to 2.
        return index?.takeIf { it in 1 until 100 }
    }

    private fun optionsFromJson(json: String?): List<PromptOption> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val name = item.optString("name", "")
                    // Entries without a name or an id are skipped. recordType stays null when
                    // absent, rather than becoming 0.
                    if (name.isEmpty() || !item.has("id")) return@let null
                    PromptOption(
                        id = item.optInt("id"),
                        name = name,
                        recordType = if (item.has("recordType")) item.optInt("recordType") else null,
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun optionsToJson(options: List<Map<*, *>>): JSONArray {
        val array = JSONArray()
        options.forEach { option ->
            val id = (option["id"] as? Number)?.toInt() ?: return@forEach
            val name = (option["name"] as? String)?.trim().orEmpty()
            if (name.isEmpty()) return@forEach
            array.put(
                JSONObject().apply {
                    put("id", id)
                    put("name", name)
                    // "recordType" wins over "type". A non-numeric id skips the option.
                    val type = (option["recordType"] as? Number)?.toInt() ?: (option["type"] as? Number)?.toInt()
                    if (type != null) put("recordType", type)
                },
            )
        }
        return array
    }

    private fun parseArray(json: String?): JSONArray {
        if (json.isNullOrBlank()) return JSONArray()
        return try {
            JSONArray(json)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    private fun parsePositiveDecimalFormatted(value: String?): String? {
        val cleaned = value?.replace(",", "")?.trim().orEmpty()
        if (cleaned.isEmpty()) return null
        try {
            // Rounding happens before the range check, so "1,234.565" becomes "1234.57", while
            // "0.004" rounds to 0.00 and returns null.
            val decimal = BigDecimal(cleaned).setScale(2, RoundingMode.HALF_UP)
            if (decimal > BigDecimal.ZERO && decimal <= MAX_AMOUNT_DECIMAL) {
                return decimal.toPlainString()
            }
        } catch (_: NumberFormatException) {
        }
        return null
    }

    private fun passesPreCustomAntiNoiseGates(text: String, titles: List<String>, strictness: String?): Boolean {
        // Relaxed skips every gate below. Balanced is gated the same as strict here.
        if (normalizeStrictness(strictness) == "relaxed") return true
        // With no title there is nothing to check against NON_LEDGER_TITLE_REGEX, so the text is
        // rejected.
        if (titles.isEmpty()) return false
        if (NON_LEDGER_TITLE_REGEX.containsMatchIn(titles.first())) return false
        if (UNPAID_OR_FAILED_REGEX.containsMatchIn(text) ||
            INVENTORY_REMINDER_REGEX.containsMatchIn(text) ||
            MARKETING_PROMO_REGEX.containsMatchIn(text)
        ) {
            return false
        }
        // Only the coupon check runs on scrubbed text. The other checks see the raw text.
        val scrubbed = SCRUB_INTERFERENCE_REGEX.replace(text, " ")
        val couponScrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(scrubbed, " ")
        if (GENERALIZED_COUPON_FUND_REGEX.containsMatchIn(couponScrubbed)) return false
        // A completed repayment passes even if it also looks like a periodic summary or bill
        // reminder.
        return REPAYMENT_COMPLETED_REGEX.containsMatchIn(text) ||
            !PERIODIC_SUMMARY_DIGEST_REGEX.containsMatchIn(text) && !CREDIT_BILL_REMINDER_REGEX.containsMatchIn(text)
    }

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences("wellatro_automation_inbox", Context.MODE_PRIVATE)

    // Tries the named group, then the numbered one; falls back to group 1 only when the
    // pattern has no group with that name and no index was given.
    private fun readMatcherGroup(
        matcher: Matcher,
        groupName: String,
        groupIndex: Int?,
        fallbackToFirstGroup: Boolean = false,
    ): String? {
        var namedGroupExists = false
        // matcher.group(name) throws IllegalArgumentException when the pattern has no such group.
        // namedGroupExists is set only when the group exists but captured nothing, and that blocks
        // the group-1 fallback.
        try {
            val named = matcher.group(groupName)?.trim()
            if (!named.isNullOrEmpty()) return named
            namedGroupExists = true
        } catch (_: IllegalArgumentException) {
        }
        // The bounds check keeps matcher.group(index) from throwing when a rule's index exceeds
        // the pattern's group count.
        if (groupIndex != null && groupIndex >= 1 && groupIndex <= matcher.groupCount()) {
            val indexed = matcher.group(groupIndex)?.trim()
            if (!indexed.isNullOrEmpty()) return indexed
        }
        if (fallbackToFirstGroup && !namedGroupExists && groupIndex == null && matcher.groupCount() >= 1) {
            val first = matcher.group(1)?.trim()
            if (!first.isNullOrEmpty()) return first
        }
        return null
    }
}
