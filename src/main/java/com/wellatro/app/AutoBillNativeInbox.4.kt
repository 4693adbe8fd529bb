package com.wellatro.app

import android.content.Context
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

object AutoBillNativeInbox {
  private val SMS_APP_PACKAGES = setOf(
    "com.android.mms",
    "com.google.android.apps.messaging",
    "com.samsung.android.messaging",
    "com.huawei.message",
    "com.hihonor.mms",
    "com.oplus.mms",
    "com.coloros.mms",
    "com.vivo.message",
    "com.xiaomi.mms",
    "com.miui.mms",
  )

  private val PACKAGE_FRIENDLY_NAMES: Map<String, String>
  private val NON_LEDGER_TITLE_REGEX: Regex
  private val GENERALIZED_COUPON_FUND_REGEX: Regex
  private val INVENTORY_REMINDER_REGEX: Regex
  private val MARKETING_PROMO_REGEX: Regex
  private val PERIODIC_SUMMARY_DIGEST_REGEX: Regex
  private val CREDIT_BILL_REMINDER_REGEX: Regex
  private val STRICT_VOUCHER_CONTEXT_REGEX: Regex
  private val BALANCED_PAYMENT_CONTEXT_REGEX: Regex
  private val WECHAT_CONCISE_ACTION_REGEX: Regex
  private val SCRUB_INTERFERENCE_REGEX: Regex
  private val SCRUB_SUFFIX_COUPON_REGEX: Regex
  private val SCRUB_BALANCE_ONLY_REGEX: Regex
  private val EXPLICIT_ACTION_AMOUNT_REGEX: Regex
  private val AMOUNT_BEFORE_ACTION_REGEX: Regex
  private val AMOUNT_AFTER_SYMBOL: Regex
  private val SIGNED_DECIMAL_AMOUNT_REGEX: Regex
  private val FOREIGN_CURRENCY_AMOUNT_REGEX: Regex
  private val AMOUNT_BEFORE_YUAN: Regex
  private val STRICT_STANDALONE_LINE_REGEX: Regex
  private val RELAXED_STANDALONE_LINE_REGEX: Regex
  private val GENERIC_NARRATIVE_LINE_REGEX: Regex
  private val CARD_HEADER_LINE_REGEX: Regex
  private val CARD_ACTION_LINE_REGEX: Regex
  private val COMPOUND_MODULE_STATUS_REGEX: Regex

  private val GENERIC_MERCHANT_NOISE_TOKENS: Set<String>
  /**
   * Volatile so that a write from one thread is seen by reads on others.
   */
  @Volatile
  private var lastKnownStrictness: String

  private val BARE_BANK_SENDER_TITLE_REGEX: Regex

  private val DETAIL_PAGE_TITLE_CUE_REGEX: Regex
  private val DETAIL_EXPLICIT_MERCHANT_CUE_REGEX: Regex
  private val DETAIL_ITEM_ONLY_CUE_REGEX: Regex


  /**
   * A mapped name wins. Any other non-empty package is returned as is, so the keyword checks below
   * only run when pkg is empty. The checks are ordered, and the first hit decides.
   */
  private fun friendlyAppName(pkg: String, sourceApp: String): String {
    PACKAGE_FRIENDLY_NAMES[pkg]?.let { return it }
    if (pkg.isNotEmpty()) return pkg
    return when {
      sourceApp.contains("微信支付", ignoreCase = false) || sourceApp.contains("微信红包", ignoreCase = false) || sourceApp.contains("微信转账", ignoreCase = false) -> "微信"
      sourceApp.contains("支付宝", ignoreCase = false) || sourceApp.contains("花呗", ignoreCase = false) || sourceApp.contains("余额宝", ignoreCase = false) -> "支付宝"
      sourceApp.contains("抖音支付", ignoreCase = false) || sourceApp.contains("抖音月付", ignoreCase = false) -> "抖音"
      sourceApp.contains("云闪付", ignoreCase = false) -> "云闪付"
      sourceApp.contains("数字人民币", ignoreCase = false) -> "数字人民币"
      // Four digits after the tail-number word, or a bracketed sender of up to 12 characters
      // ending in a bank-like word, marks a text message.
      Pattern.compile("尾号\\d{4}|【[^】]{0,12}(?:银行|农信|信用社|信用卡|邮储)").matcher(sourceApp).find() -> "短信"
      else -> "自动识别"
    }
  }

  /**
   * Picks the signed amount of the transaction. Amounts tied to an action word win; the strictness
   * decides whether bare symbol, currency, signed and per-line amounts are also searched.
   */
  private fun extractPrimaryAmount(text: String, structuredFields: List<String>, strictness: String): ExtractedAmount? {
    // Coupon-suffix scrubbing runs on the text left after interference scrubbing, and every amount
    // search before the relaxed fallback reads only this scrubbed copy.
    val withoutInterference = SCRUB_INTERFERENCE_REGEX.replace(text, " ")
    val scrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(withoutInterference, " ")
    // Amounts tied to an action word are tried first, in this order. A match whose group 2 does
    // not parse falls through to the next pattern instead of ending the search.
    for (regex in listOf(EXPLICIT_ACTION_AMOUNT_REGEX, AMOUNT_BEFORE_ACTION_REGEX)) {
      val match = regex.find(scrubbed) ?: continue
      val sign = match.groupValues.getOrNull(1) ?: ""
      val amount = parsePositiveDecimalFormatted(match.groupValues.getOrNull(2))
      if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
    }
    // Voucher context is checked on the unscrubbed text, so scrubbed fragments still count as
    // context.
    val voucherContext = STRICT_VOUCHER_CONTEXT_REGEX.containsMatchIn(text) || isWeChatConciseVoucher(structuredFields, text)
    // "strict" needs voucher context, "balanced" also accepts payment context, and any other
    // value, including unknown ones, always scans.
    val scanLooseAmounts = when (strictness) {
      "strict" -> voucherContext
      "balanced" -> voucherContext || BALANCED_PAYMENT_CONTEXT_REGEX.containsMatchIn(text)
      else -> true
    }
    if (scanLooseAmounts) {
      val symbolMatch = AMOUNT_AFTER_SYMBOL.find(scrubbed)
      if (symbolMatch != null) {
        // The symbol pattern can capture the sign in either of two positions. Group 1 wins when
        // non-empty.
        val sign = (symbolMatch.groupValues.getOrNull(1) ?: "").ifEmpty { symbolMatch.groupValues.getOrNull(2) ?: "" }
        val amount = parsePositiveDecimalFormatted(symbolMatch.groupValues.getOrNull(3))
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
      val foreignMatch = FOREIGN_CURRENCY_AMOUNT_REGEX.find(scrubbed)
      if (foreignMatch != null) {
        val sign = (foreignMatch.groupValues.getOrNull(1) ?: "").ifEmpty { foreignMatch.groupValues.getOrNull(2) ?: "" }
        val amount = parsePositiveDecimalFormatted(foreignMatch.groupValues.getOrNull(3) ?: "")
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
      val signedMatch = SIGNED_DECIMAL_AMOUNT_REGEX.find(scrubbed)
      if (signedMatch != null) {
        val sign = signedMatch.groupValues.getOrNull(1) ?: ""
        val amount = parsePositiveDecimalFormatted(signedMatch.groupValues.getOrNull(2))
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
      // Amounts before the yuan unit are ignored in strict mode and carry no sign.
      if (strictness != "strict") {
        val yuanMatch = AMOUNT_BEFORE_YUAN.find(scrubbed)
        if (yuanMatch != null) {
          val amount = parsePositiveDecimalFormatted(yuanMatch.groupValues.getOrNull(1))
          if (amount != null) return ExtractedAmount(amount, false, false)
        }
      }
      val relaxed = strictness == "relaxed"
      val lineRegex = if (relaxed) RELAXED_STANDALONE_LINE_REGEX else STRICT_STANDALONE_LINE_REGEX
      // The first line, top to bottom, that matches and parses supplies the amount.
      for (line in scrubbed.split('\n')) {
        val trimmedLine = line.trim()
        if (trimmedLine.isEmpty()) continue
        val match = lineRegex.find(trimmedLine) ?: continue
        val groups = match.groupValues
        val sign: String
        val amountText: String?
        if (relaxed) {
          sign = (groups.getOrNull(1) ?: "").ifEmpty { groups.getOrNull(2) ?: "" }
          amountText = groups.getOrNull(3)
        } else {
          // The strict line pattern has a symbol alternative (groups 1-3) and a unit alternative (groups 4-5).
          val symbolAmount = groups.getOrNull(3) ?: ""
          if (symbolAmount.isNotEmpty()) {
            sign = (groups.getOrNull(1) ?: "").ifEmpty { groups.getOrNull(2) ?: "" }
            amountText = symbolAmount
          } else {
            sign = groups.getOrNull(4) ?: ""
            amountText = groups.getOrNull(5)
          }
        }
        val amount = parsePositiveDecimalFormatted(amountText)
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
    }
    // This fallback reads the original text with only balance figures removed, so amounts dropped
    // by the interference or coupon scrubbing can still be found here.
    if (strictness == "relaxed") {
      val balanceScrubbed = SCRUB_BALANCE_ONLY_REGEX.replace(text, " ")
      val symbolMatch = AMOUNT_AFTER_SYMBOL.find(balanceScrubbed)
      if (symbolMatch != null) {
        val sign = (symbolMatch.groupValues.getOrNull(1) ?: "").ifEmpty { symbolMatch.groupValues.getOrNull(2) ?: "" }
        val amount = parsePositiveDecimalFormatted(symbolMatch.groupValues.getOrNull(3))
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
      val foreignMatch = FOREIGN_CURRENCY_AMOUNT_REGEX.find(balanceScrubbed)
      if (foreignMatch != null) {
        val sign = (foreignMatch.groupValues.getOrNull(1) ?: "").ifEmpty { foreignMatch.groupValues.getOrNull(2) ?: "" }
        val amount = parsePositiveDecimalFormatted(foreignMatch.groupValues.getOrNull(3) ?: "")
        if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
      }
      val yuanMatch = AMOUNT_BEFORE_YUAN.find(balanceScrubbed)
      if (yuanMatch != null) {
        val amount = parsePositiveDecimalFormatted(yuanMatch.groupValues.getOrNull(1))
        if (amount != null) return ExtractedAmount(amount, false, false)
      }
    }
    return null
  }

  /**
   * Covers ASCII tab through carriage return and the space, plus the Unicode no-break,
   * space-separator, line and paragraph separator and byte-order-mark characters.
   */
  private fun isRegexSpaceChar(c: Char): Boolean = c == ' ' || c in '\u0009'..'\u000d' ||
    c == '\u00a0' || c == '\u1680' ||
    c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' ||
    c == '\u3000' || c == '\ufeff'

  private fun isAsciiDigitChar(c: Char): Boolean = c in '0'..'9'

  private fun isAsciiHexChar(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

  private fun isAsciiLetterChar(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

  /**
   * Null or blank hints count as generic. The hint is trimmed and lowercased before the exact set
   * lookup.
   */
  private fun isGenericGatewayAccountHint(hint: String?): Boolean {
    val h = hint?.trim()?.lowercase().orEmpty()
    if (h.isEmpty()) return true
    return setOf("零钱", "微信", "微信零钱", "微信支付", "支付宝", "余额", "账户余额", "默认").contains(h)
  }

  private fun isGatewayApp(sourceApp: String): Boolean =
    setOf("微信", "支付宝", "云闪付", "抖音", "美团", "京东", "拼多多").contains(sourceApp)

  private fun isBankCardNarrativeWithoutMerchant(line: String): Boolean {
    if (GENERIC_NARRATIVE_LINE_REGEX.containsMatchIn(line)) return true
    if (CARD_HEADER_LINE_REGEX.containsMatchIn(line)) return true
    if (CARD_ACTION_LINE_REGEX.containsMatchIn(line)) return true
    if (PERIODIC_SUMMARY_DIGEST_REGEX.containsMatchIn(line) ||
      CREDIT_BILL_REMINDER_REGEX.containsMatchIn(line) ||
      INVENTORY_REMINDER_REGEX.containsMatchIn(line) ||
      MARKETING_PROMO_REGEX.containsMatchIn(line)
    ) return true
    val withoutInterference = SCRUB_INTERFERENCE_REGEX.replace(line, " ")
    val scrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(withoutInterference, " ")
    return GENERALIZED_COUPON_FUND_REGEX.containsMatchIn(scrubbed)
  }

  private fun isGenericTitleOrStatus(title: String): Boolean {
    val trimmed = title.trim()
    // The bare bank-sender pattern must match the whole title, while the other patterns only need
    // to occur somewhere in it.
    if (trimmed.isEmpty() ||
      GENERIC_MERCHANT_NOISE_TOKENS.contains(trimmed) ||
      BARE_BANK_SENDER_TITLE_REGEX.matches(trimmed) ||
      NON_LEDGER_TITLE_REGEX.containsMatchIn(trimmed) ||
      COMPOUND_MODULE_STATUS_REGEX.containsMatchIn(trimmed)
    ) return true
    // A title like "noise：noise" is generic when both sides of the first separator are noise tokens.
    val separator = Regex("[：:\\-—·|]").find(trimmed) ?: return false
    // Only the first separator splits the title. For "A：B：C" the tail is "B：C", which must itself
    // be a noise token.
    val head = trimmed.substring(0, separator.range.first).trim()
    val tail = trimmed.substring(separator.range.last + 1).trim()
    return GENERIC_MERCHANT_NOISE_TOKENS.contains(head) && GENERIC_MERCHANT_NOISE_TOKENS.contains(tail)
  }

  private fun isItemOnlyDetailText(text: String): Boolean =
    DETAIL_PAGE_TITLE_CUE_REGEX.containsMatchIn(text) &&
      DETAIL_ITEM_ONLY_CUE_REGEX.containsMatchIn(text) &&
      !DETAIL_EXPLICIT_MERCHANT_CUE_REGEX.containsMatchIn(text)

  /**
   * Symmetric: the whitespace class is disjoint from non-space, digit, word and literal tokens in
   * either order.
   */
  private fun areDisjointSpacePair(first: String, second: String): Boolean =
    (first == "\\s" && (second == "\\S" || second == "\\d" || second == "\\w" || second.startsWith("lit:", ignoreCase = false))) ||
      (second == "\\s" && (first == "\\S" || first == "\\d" || first == "\\w" || first.startsWith("lit:", ignoreCase = false)))

  /**
   * Only the first token of each branch is recorded. "*" overlaps every token, and the first
   * branch can never be flagged because the set starts empty.
   */
  private fun recordBranchStart(frames: ArrayList<RegexGroupFrame>, token: String) {
    val frame = frames.lastOrNull() ?: return
    if (!frame.currentBranchNeedsFirstToken) return
    frame.currentBranchNeedsFirstToken = false
    if (frame.branchFirstTokens.isNotEmpty() &&
      (token == "*" || frame.branchFirstTokens.contains("*") || frame.branchFirstTokens.contains(token))
    ) {
      frame.hasAmbiguousBranchOverlap = true
    }
    frame.branchFirstTokens.add(token)
  }

  private fun resetUnboundedChainIfPreviousAtomUnquantified(
    chainActive: Ref.BooleanRef,
    atomQuantified: Ref.BooleanRef,
    atomPending: Ref.BooleanRef,
    chainToken: Ref.ObjectRef<String>,
    chainLength: Ref.IntRef,
  ) {
    // A chain survives only when the previous atom carried a quantifier that is no longer pending.
    // The pending flag is always cleared.
    if (chainActive.element && (!atomQuantified.element || atomPending.element)) {
      chainToken.element = ""
      chainLength.element = 0
    }
    atomPending.element = false
  }

  /**
   * A source named exactly "短信" or containing "银行" counts even when the package is unknown.
   */
  private fun isBankOrSmsApp(pkg: String, sourceApp: String): Boolean =
    BANK_APP_PACKAGES.contains(pkg) ||
      SMS_APP_PACKAGES.contains(pkg) ||
      sourceApp == "短信" ||
      sourceApp.contains("银行", ignoreCase = false)

  private fun isWeChatConciseVoucher(structuredFields: List<String>, text: String): Boolean {
    if (WECHAT_CONCISE_ACTION_REGEX.containsMatchIn(text)) return true
    // The fallback needs the last structured field to be exactly "微信支付" and at least one field
    // containing a strict standalone amount.
    if (structuredFields.isEmpty() || structuredFields.last() != "微信支付") return false
    return structuredFields.any { STRICT_STANDALONE_LINE_REGEX.containsMatchIn(it) }
  }

  private fun isEventPersistedLocked(context: Context, captureId: String): Boolean {
    val id = captureId.trim()
    // A blank id never matches. A missing preference also gives false.
    if (id.isEmpty()) return false
    val raw = prefs(context).getString("captured_events_json", null) ?: return false
    val array = parseArray(raw)
    for (index in 0 until array.length()) {
      // Entries that are not objects or lack captureId are skipped. The comparison uses the
      // trimmed id, but the stored value is not trimmed.
      if (array.optJSONObject(index)?.optString("captureId", "") == id) return true
    }
    return false
  }

}
