package com.wellatro.app

import android.content.Context
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object AutoBillNativeInbox {
    private const val MAX_QUEUE_SIZE = 50

    private val lock = Any()
    @Volatile
    private var lastKnownStrictness: String? = null

    private val PAYEE_FIELD_REGEX: Regex
    private val ACCOUNT_FIELD_REGEX: Regex
    private val CARD_TAIL_REGEX: Regex
    private val BANK_NAME_REGEX: Regex
    private val EXPLICIT_MERCHANT_REGEX: Regex
    private val SMS_AT_MERCHANT_REGEX: Regex
    private val TRANSFER_TARGET_REGEX: Regex
    private val PURE_AMOUNT_LINE_REGEX: Regex

    private val INCOME_CUE_REGEX: Regex
    private val EXPLICIT_EXPENSE_COMPLETION_REGEX: Regex
    private val EXPLICIT_INCOMING_NOTICE_REGEX: Regex
    private val REFUND_CUE_REGEX: Regex
    private val TRANSFER_CUE_REGEX: Regex
    private val INCOME_AMOUNT_BEFORE_CUE_REGEX: Regex
    private val EXPENSE_AMOUNT_BEFORE_CUE_REGEX: Regex
    private val BRACKET_HEADER_REGEX: Regex
    private val METADATA_LINE_PREFIX_REGEX: Regex
    private val INLINE_AMOUNT_TOKEN_REGEX: Regex
    private val SCRUB_INTERFERENCE_REGEX: Regex
    private val SCRUB_SUFFIX_COUPON_REGEX: Regex
    private val EDGE_GENERIC_PHRASE_REGEX: Regex
    private val DISCOUNT_CLUE_AMOUNT_REGEX: Regex

    private fun areMerchantsCompatible(first: String, second: String): Boolean {
        val normalizedFirst = normalizeMerchantForDedup(first)
        val normalizedSecond = normalizeMerchantForDedup(second)
        // An empty normalized merchant matches anything. Containment works both ways, so "abc" and
        // "abc store" count as the same merchant.
        return normalizedFirst.isEmpty() || normalizedSecond.isEmpty() || normalizedFirst == normalizedSecond ||
            normalizedFirst.contains(normalizedSecond) || normalizedSecond.contains(normalizedFirst)
    }

    private fun areMerchantsCompatibleForSamePackage(
        merchant: String,
        rawText: String,
        otherMerchant: String,
        otherRawText: String,
    ): Boolean {
        if (areMerchantsCompatible(merchant, otherMerchant)) return true
        // A text that lists only item detail carries no usable merchant, so a mismatch is
        // tolerated when either side is such text.
        return isItemOnlyDetailText(rawText) || isItemOnlyDetailText(otherRawText)
    }

    private fun areStructuredAmountsSamePayment(fingerprint: Fingerprint, amounts: StructuredEventAmounts): Boolean {
        val netAmount = fingerprint.netAmount
        val netFormatted = amounts.netFormatted
        // When both sides know the net amount, it alone decides. A shared candidate amount cannot
        // override a different net.
        if (netAmount != null && netFormatted != null) {
            return netAmount == netFormatted
        }
        // Without net or discount information, any shared candidate amount counts as the same payment.
        if (fingerprint.discountAmount == null && amounts.discountFormatted == null &&
            amounts.candidateAmounts.isNotEmpty()
        ) {
            return fingerprint.amounts.any { amounts.candidateAmounts.contains(it) }
        }
        // A discount on either side without comparable nets means the candidate amounts may differ
        // for the same payment, so no match is claimed.
        return false
    }

    // True when the new event adds a discount, a more specific merchant or a concrete account hint.
    private fun bringsSamePackageEnrichment(
        fingerprint: Fingerprint,
        amounts: StructuredEventAmounts,
        merchant: String,
        accountHint: String?,
        rawText: String,
    ): Boolean {
        // A discount counts as new when none was stored or the gross amount changed.
        val addsDiscount = amounts.discountFormatted != null && (fingerprint.discountAmount == null ||
            (amounts.grossFormatted != null && amounts.grossFormatted != fingerprint.grossAmount))
        if (addsDiscount) return true
        val previousMerchant = normalizeMerchantForDedup(fingerprint.merchant)
        val newMerchant = normalizeMerchantForDedup(merchant)
        // The merchant counts as richer when none was stored, when the new name contains the old
        // one, or when it replaces item-only detail text.
        val addsMerchant = newMerchant.isNotEmpty() && (previousMerchant.isEmpty() ||
            (newMerchant != previousMerchant && newMerchant.contains(previousMerchant)) ||
            (newMerchant != previousMerchant && isItemOnlyDetailText(fingerprint.rawText) && !isItemOnlyDetailText(rawText)))
        if (addsMerchant) return true
        val newAccountHint = accountHint?.trim().orEmpty()
        // Generic gateway hints never count as enrichment, but they can be replaced by a concrete
        // hint.
        if (newAccountHint.isNotEmpty() && !isGenericGatewayAccountHint(newAccountHint)) {
            val previousAccountHint = fingerprint.accountHint?.trim().orEmpty()
            if (previousAccountHint.isEmpty() || isGenericGatewayAccountHint(previousAccountHint)) return true
        }
        return false
    }

    private fun enqueueJson(context: Context, queueKey: String, event: JSONObject) {
        synchronized(lock) {
            val prefs = prefs(context)
            val raw = prefs.getString(queueKey, null)
            val snapshot = parseArray(raw)
            snapshot.put(event)
            // Keep only the newest MAX_QUEUE_SIZE entries.
            val next = if (snapshot.length() > MAX_QUEUE_SIZE) {
                val trimmed = JSONArray()
                for (i in (snapshot.length() - MAX_QUEUE_SIZE) until snapshot.length()) {
                    trimmed.put(snapshot.get(i))
                }
                trimmed
            } else {
                snapshot
            }
            // commit() writes synchronously while the lock is held, so a later consumeJson sees
            // this event.
            prefs.edit().putString(queueKey, next.toString()).commit()
        }
    }

    private fun consumeJson(context: Context, queueKey: String): List<JSONObject> {
        synchronized(lock) {
            val prefs = prefs(context)
            val raw = prefs.getString(queueKey, null) ?: return emptyList()
            // The key is removed before parsing, so each stored batch is returned at most once.
            // Array entries that are not objects are dropped.
            prefs.edit().remove(queueKey).commit()
            val array = parseArray(raw)
            val result = mutableListOf<JSONObject>()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { result.add(it) }
            }
            return result
        }
    }

    private fun detectCurrencySymbol(text: String): String {
        // HK$ is checked first, so "HK$12" is never read as US dollars. The US pattern's
        // lookbehind also skips a "$" preceded by a letter.
        if (Pattern.compile("(?:HK\\$|HKD|港币|港元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "HK$"
        if (Pattern.compile("(?:US\\$|USD|美元|(?<![A-Za-z])\\$\\s*\\d)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "$"
        if (Pattern.compile("(?:EUR|€|欧元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "€"
        if (Pattern.compile("(?:GBP|£|英镑)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "£"
        if (Pattern.compile("(?:JPY|JP¥|日元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "JP¥"
        return "¥"
    }

    private fun currencySymbolForCodeOrText(text: String?, code: String): String {
        if (!text.isNullOrBlank()) {
            // The appended " 1" puts a digit after the text, so a bare "$" label still matches the
            // dollar pattern, which needs a digit after "$".
            val detected = detectCurrencySymbol("$text 1")
            // "¥" is also detectCurrencySymbol's fallback, so it is only trusted when the text
            // names CNY/RMB or a yen sign. Otherwise the code decides.
            if (detected != "¥") return detected
            if (Pattern.compile("(?:人民币|CNY|RMB|[¥￥])", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return detected
        }
        // Unknown or empty codes fall back to "¥", the same default as text detection.
        return when (code.uppercase(Locale.ROOT)) {
            "USD" -> "$"
            "EUR" -> "€"
            "GBP" -> "£"
            "JPY" -> "JP¥"
            "HKD" -> "HK$"
            else -> "¥"
        }
    }

    /**
     * The checks run in priority order and the first cue that matches decides. A transfer cue
     * always means not income, even beside a refund cue.
     */
    private fun detectIsIncome(text: String, hasExpenseSignal: Boolean, hasIncomeSignal: Boolean): Boolean {
        val isTransfer = TRANSFER_CUE_REGEX.containsMatchIn(text)
        if (isTransfer) return false
        if (hasExpenseSignal && !hasIncomeSignal) return false

        val hasRefund = REFUND_CUE_REGEX.containsMatchIn(text)
        if (hasRefund) return true

        val hasIncomeAmountCue = INCOME_AMOUNT_BEFORE_CUE_REGEX.containsMatchIn(text)
        if (hasIncomeAmountCue) return true

        val hasExpenseAmountCue = EXPENSE_AMOUNT_BEFORE_CUE_REGEX.containsMatchIn(text)
        if (hasExpenseAmountCue) return false

        val hasBankExpenseCompletion = EXPLICIT_EXPENSE_COMPLETION_REGEX.containsMatchIn(text)
        if (hasBankExpenseCompletion) return false

        val hasExplicitIncomingNotice = EXPLICIT_INCOMING_NOTICE_REGEX.containsMatchIn(text)
        if (hasExplicitIncomingNotice) return true

        if (INCOME_CUE_REGEX.containsMatchIn(text)) {
            // An income cue next to a payee field is only trusted when a separate income signal
            // backs it.
            if (!PAYEE_FIELD_REGEX.containsMatchIn(text)) return true
            if (hasIncomeSignal) return true
        }
        // Used when no textual cue decides. Income needs an income signal with no expense signal.
        return hasIncomeSignal && !hasExpenseSignal
    }

    private fun extractAccount1Preview(text: String): String? {
        val accountMatch = ACCOUNT_FIELD_REGEX.find(text)
        if (accountMatch != null) {
            val account = accountMatch.groupValues[1].trim()
            if (account.isNotEmpty()) return account
        }
        val cardTail = CARD_TAIL_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()
        val bankName = BANK_NAME_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()
        // The bank name is prefixed only when the card tail does not already contain it.
        if (bankName != null && cardTail != null && !cardTail.contains(bankName)) {
            return bankName + cardTail
        }
        return cardTail ?: bankName
    }

    /**
     * The default strictness is read from lastKnownStrictness at each call, not fixed once.
     */
    private fun extractAmounts(text: String, strictMode: String? = lastKnownStrictness, legacyCustomRegex: String? = null, hit: CustomRegexNativeHit? = null): Set<String> {
        return extractStructuredAmounts(text, strictMode, legacyCustomRegex, hit).candidateAmounts
    }

    private fun extractDiscountFormatted(text: String): String? {
        val regex = DISCOUNT_CLUE_AMOUNT_REGEX.find(text) ?: return null
        return parsePositiveDecimalFormatted(regex.groupValues.getOrNull(1))
    }

    private fun extractMerchantPreview(text: String, lines: List<String>): String {
        val accountPreview = extractAccount1Preview(text)
        val explicitMerchant = EXPLICIT_MERCHANT_REGEX.find(text)?.groupValues?.get(1)?.trim()
        // Sources are tried in order: explicit merchant, SMS "at" merchant, transfer target, then
        // the first usable line. Results are capped at 40 characters.
        if (!explicitMerchant.isNullOrBlank() && !isGenericTitleOrStatus(explicitMerchant)) return explicitMerchant.take(40)
        val smsMerchant = SMS_AT_MERCHANT_REGEX.find(text)?.groupValues?.get(1)?.trim()
        if (!smsMerchant.isNullOrBlank() && !isGenericTitleOrStatus(smsMerchant)) return smsMerchant.take(40)
        val transferTarget = TRANSFER_TARGET_REGEX.find(text)?.groupValues?.get(1)?.trim()
        if (transferTarget != null) return "转账给$transferTarget".take(40)
        for (raw in lines) {
            val line = raw.replace(BRACKET_HEADER_REGEX, "").trim()
            if (line.isEmpty() || isGenericTitleOrStatus(line)) continue
            if (PURE_AMOUNT_LINE_REGEX.containsMatchIn(line)) continue
            val restAfterAmount = line.replace(SCRUB_INTERFERENCE_REGEX, "").trim()
            if (restAfterAmount.isEmpty()) continue
            if (METADATA_LINE_PREFIX_REGEX.containsMatchIn(line)) continue
            if (isBankCardNarrativeWithoutMerchant(line)) continue
            var merchant = line
            if (INLINE_AMOUNT_TOKEN_REGEX.containsMatchIn(line)) {
                val cleanTitle = line
                    .replace(SCRUB_INTERFERENCE_REGEX, " ")
                    .replace(SCRUB_SUFFIX_COUPON_REGEX, " ")
                    .replace(INLINE_AMOUNT_TOKEN_REGEX, " ")
                    .replace(EDGE_GENERIC_PHRASE_REGEX, "")
                    .trim()
                if (cleanTitle.isEmpty()) continue
                if (isGenericTitleOrStatus(cleanTitle)) continue
                if (isBankCardNarrativeWithoutMerchant(cleanTitle)) continue
                merchant = cleanTitle
            }
            // A line equal to the account preview is a card label, not a merchant.
            if (accountPreview != null && merchant == accountPreview) continue
            return merchant.take(40)
        }
        return ""
    }

    private fun customRegexRulesFromJson(raw: String?): List<NativeCustomRegexRule> {
        if (raw.isNullOrBlank()) return emptyList()
        val inputs = mutableListOf<Map<String, Any?>>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { inputs.add(jsonToMap(it)) }
            }
            return normalizeCustomRegexRules(inputs)
        } catch (e: Exception) {
            return emptyList()
        }
    }

    private fun customRegexRulesToJson(rules: List<NativeCustomRegexRule>): JSONArray {
        val arr = JSONArray()
        for (rule in rules) {
            val obj = JSONObject()
            obj.put("id", rule.id)
            obj.put("name", rule.name)
            obj.put("enabled", rule.enabled)
            // An empty sourceFilter and null group indexes are left out of the JSON rather than
            // written as empty values.
            if (rule.sourceFilter.isNotEmpty()) obj.put("sourceFilter", rule.sourceFilter)
            obj.put("pattern", rule.pattern)
            obj.put("fixedRecordType", rule.fixedRecordType)
            obj.put("defaultCurrency", rule.defaultCurrency)
            rule.amountGroup?.let { obj.put("amountGroup", it) }
            rule.discountGroup?.let { obj.put("discountGroup", it) }
            rule.merchantGroup?.let { obj.put("merchantGroup", it) }
            rule.accountGroup?.let { obj.put("accountGroup", it) }
            rule.toAccountGroup?.let { obj.put("toAccountGroup", it) }
            rule.timeGroup?.let { obj.put("timeGroup", it) }
            rule.currencyGroup?.let { obj.put("currencyGroup", it) }
            arr.put(obj)
        }
        return arr
    }
}
