package com.wellatro.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedHashSet
import java.util.regex.Pattern

object AutoBillNativeInbox {
  private const val DEFAULT_STRICTNESS = "strict"

  private val OTP_NOISE_REGEX: Regex
  private val NON_LEDGER_TITLE_REGEX: Regex
  private val UNPAID_OR_FAILED_REGEX: Regex
  private val GENERALIZED_COUPON_FUND_REGEX: Regex
  private val INVENTORY_REMINDER_REGEX: Regex
  private val MARKETING_PROMO_REGEX: Regex
  private val REPAYMENT_COMPLETED_REGEX: Regex
  private val PERIODIC_SUMMARY_DIGEST_REGEX: Regex
  private val CREDIT_BILL_REMINDER_REGEX: Regex
  private val WECHAT_OFFICIAL_CHANNEL_REGEX: Regex
  private val BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX: Regex
  private val ECOMMERCE_COMPLETION_REGEX: Regex
  private val SCRUB_INTERFERENCE_REGEX: Regex
  private val SCRUB_SUFFIX_COUPON_REGEX: Regex
  private val MAX_AMOUNT_DECIMAL: BigDecimal
  private val CUSTOM_DIGIT_EXTRACTOR_REGEX: Regex
  private val CUSTOM_NEG_SIGN_REGEX: Regex
  private val CUSTOM_POS_SIGN_REGEX: Regex
  private val CUSTOM_ORDER_GROSS_LABEL_REGEX: Regex
  private val CUSTOM_NET_PAID_LABEL_REGEX: Regex

  class InFlightCaptureState(
    var suppressFallback: Boolean
  )

  @Volatile
  private var lastKnownStrictness: String? = null

  @Volatile
  private var lastKnownExcludedKeywords: List<String>? = null

  @Volatile
  private var lastKnownCustomRegexRules: List<NativeCustomRegexRule>? = null

  private val lock = Any()
  private val inFlightCaptures = LinkedHashMap<String, InFlightCaptureState>()
  private var cachedConfigSnapshot: CachedConfigSnapshot? = null

  fun loadConfig(context: Context): AutoBillNativeConfig = synchronized(lock) {
    val prefs = prefs(context)
    val enableNotification = prefs.getBoolean("enable_notification_capture", true)
    val enableAccessibility = prefs.getBoolean("enable_accessibility_capture", true)
    val promptMode = prefs.getString("prompt_mode", "notification") ?: "notification"
    val strictnessRaw = prefs.getString("capture_strictness", DEFAULT_STRICTNESS)
    val excludedRaw = prefs.getString("excluded_keywords_json", null)
    val monitoredRaw = prefs.getString("monitored_packages_json", null)
    val customRegexRaw = prefs.getString("custom_regex_rules_json", null)
    val categoriesRaw = prefs.getString("categories_json", null)
    val assetsRaw = prefs.getString("assets_json", null)
    val cached = cachedConfigSnapshot
    if (
      cached != null &&
      cached.enableNotification == enableNotification &&
      cached.enableAccessibility == enableAccessibility &&
      cached.promptMode == promptMode &&
      cached.strictnessRaw == strictnessRaw &&
      cached.excludedRaw == excludedRaw &&
      cached.monitoredRaw == monitoredRaw &&
      cached.customRegexRaw == customRegexRaw &&
      cached.categoriesRaw == categoriesRaw &&
      cached.assetsRaw == assetsRaw
    ) {
      lastKnownStrictness = cached.config.captureStrictness
      lastKnownExcludedKeywords = cached.config.excludedKeywords
      lastKnownCustomRegexRules = cached.config.customRegexRules
      return cached.config
    }
    val captureStrictness = normalizeStrictness(strictnessRaw)
    val excludedKeywords = if (cached != null && cached.excludedRaw == excludedRaw) {
      cached.config.excludedKeywords
    } else {
      keywordsFromJson(excludedRaw)
    }
    val monitoredPackages = if (cached != null && cached.monitoredRaw == monitoredRaw) {
      cached.config.monitoredPackages
    } else {
      monitoredPackagesFromJson(monitoredRaw)
    }
    val customRegexRules = if (cached != null && cached.customRegexRaw == customRegexRaw) {
      cached.config.customRegexRules
    } else {
      customRegexRulesFromJson(customRegexRaw)
    }
    val categories = if (cached != null && cached.categoriesRaw == categoriesRaw) {
      cached.config.categories
    } else {
      optionsFromJson(categoriesRaw)
    }
    val assets = if (cached != null && cached.assetsRaw == assetsRaw) {
      cached.config.assets
    } else {
      optionsFromJson(assetsRaw)
    }
    lastKnownStrictness = captureStrictness
    lastKnownExcludedKeywords = excludedKeywords
    lastKnownCustomRegexRules = customRegexRules
    val config = AutoBillNativeConfig(
      enableNotification = enableNotification,
      enableAccessibility = enableAccessibility,
      promptMode = promptMode,
      categories = categories,
      assets = assets,
      captureStrictness = captureStrictness,
      excludedKeywords = excludedKeywords,
      monitoredPackages = monitoredPackages,
      customRegexRules = customRegexRules
    )
    cachedConfigSnapshot = CachedConfigSnapshot(
      enableNotification = enableNotification,
      enableAccessibility = enableAccessibility,
      promptMode = promptMode,
      strictnessRaw = strictnessRaw,
      excludedRaw = excludedRaw,
      monitoredRaw = monitoredRaw,
      customRegexRaw = customRegexRaw,
      categoriesRaw = categoriesRaw,
      assetsRaw = assetsRaw,
      config = config,
    )
    config
  }

  // 判断文本是否像一条账目通知：排除关键词、OTP、自定义正则命中，未命中时再走内置金额判定。
  internal fun looksLikePaymentText(
    rawText: String,
    strictnessRaw: String,
    excludedKeywords: List<String>,
    sourcePkg: String?,
    customRegexRules: List<NativeCustomRegexRule>
  ): Boolean {
    val text = rawText.replace("\r\n", "\n").trim()
    if (text.isEmpty()) return false
    // 包含任意用户排除关键词则直接拦截
    if (excludedKeywords.isNotEmpty()) {
      val lowered = text.lowercase()
      val shouldReject = excludedKeywords.any { keyword ->
        val k = keyword.trim().lowercase()
        k.isNotEmpty() && lowered.contains(k)
      }
      if (shouldReject) return false
    }
    if (OTP_NOISE_REGEX.containsMatchIn(text)) return false

    val cleaned = stripTrailingLoyaltyTail(text)
    if (cleaned.isEmpty()) return false

    // 空分隔符集合：整段文本作为单个 token。
    val tokens = cleaned.split(*charArrayOf()).map { it.trim() }
    val words = tokens.filter { it.isNotEmpty() }

    // 仅在通过前置反噪声快筛后才尝试自定义正则；未通过或未命中时继续走内置金额判定。
    val hasCustomHit = words.isNotEmpty() &&
      passesPreCustomAntiNoiseGates(cleaned, words, strictnessRaw) &&
      matchCustomRegexRules(
        text = text,
        sourcePkgRaw = sourcePkg,
        rules = customRegexRules,
        strictnessRaw = strictnessRaw,
        strippedText = cleaned
      ) != null
    if (hasCustomHit) return true

    if (!cleaned.any { it in '0'..'9' }) return false

    if (words.isEmpty()) return false

    val resolvedStrictness = normalizeStrictness(strictnessRaw)
    if (resolvedStrictness != "relaxed") {
        val isNonLedgerPrefix = words.first().let { NON_LEDGER_TITLE_REGEX.containsMatchIn(it) }
        if (isNonLedgerPrefix) return false
        if (UNPAID_OR_FAILED_REGEX.containsMatchIn(cleaned)) return false
        if (INVENTORY_REMINDER_REGEX.containsMatchIn(cleaned)) return false
        if (MARKETING_PROMO_REGEX.containsMatchIn(cleaned)) return false
        val scrubbed = SCRUB_INTERFERENCE_REGEX.replace(cleaned, " ")
        val strippedScrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(scrubbed, " ")
        if (
            GENERALIZED_COUPON_FUND_REGEX.containsMatchIn(strippedScrubbed) ||
            (!REPAYMENT_COMPLETED_REGEX.containsMatchIn(cleaned) &&
              (PERIODIC_SUMMARY_DIGEST_REGEX.containsMatchIn(cleaned) || CREDIT_BILL_REMINDER_REGEX.containsMatchIn(cleaned)))
        ) return false
        val srcPkg = sourcePkg?.trim() ?: ""
        // 按来源渠道只检查对应的一条渠道规则
        val channelMismatch = when {
            srcPkg == "com.tencent.mm" -> !WECHAT_OFFICIAL_CHANNEL_REGEX.containsMatchIn(cleaned)
            srcPkg in BANK_APP_PACKAGES -> !BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX.containsMatchIn(cleaned)
            else -> srcPkg in ECOMMERCE_APP_PACKAGES && !ECOMMERCE_COMPLETION_REGEX.containsMatchIn(cleaned)
        }
        if (channelMismatch) return false
    }

    val amount = extractPrimaryAmount(cleaned, words, resolvedStrictness)
    return amount != null
  }

  // 按去除首尾空白后的 key 记录进行中的捕获。
  internal fun markCaptureInFlight(key: String, suppressFallback: Boolean) {
    val normalized = key.trim()
    if (normalized.isEmpty()) return
    synchronized(lock) {
      inFlightCaptures[normalized] = InFlightCaptureState(suppressFallback)
    }
  }

  // 按 source_filter + pattern 逐条尝试自定义正则规则，返回首个有效命中。
  // 有非空 `merchant` 命名组时只用组值（截取 40 字符）；有 `currency` 组时用组值换算币种符号。
  internal fun matchCustomRegexRules(
    text: String,
    sourcePkgRaw: String?,
    rules: List<NativeCustomRegexRule>,
    strictnessRaw: String,
    strippedText: String?
  ): CustomRegexNativeHit? {
    if (rules.isEmpty()) return null
    val hay = truncateForCustomRegex(text)
    val srcPkg = sourcePkgRaw?.trim().orEmpty()
    val appName = friendlyAppName(srcPkg, hay)
    val firstMatcherPreviewTokens = hay.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
    if (firstMatcherPreviewTokens.isEmpty()) return null
    val titleToken = firstMatcherPreviewTokens.first()
    val resolvedStrictness = normalizeStrictness(strictnessRaw)
    val trimmed = strippedText ?: stripTrailingLoyaltyTail(text)
    val wechatNoStrictCustomGuard =
      resolvedStrictness != "relaxed" &&
        (srcPkg == "com.tencent.mm" || srcPkg.isEmpty()) &&
        !WECHAT_OFFICIAL_CHANNEL_REGEX.containsMatchIn(trimmed)

    for (rule in rules) {
      if (!rule.enabled) continue
      if (wechatNoStrictCustomGuard && rule.sourceFilter.trim().isEmpty()) continue
      if (!matchesCustomSourceFilter(rule.sourceFilter, sourcePkgRaw, appName, titleToken)) continue

      val pattern = try {
        rule.compiledPattern ?: if (!isSafeCustomRegexPattern(rule.pattern)) {
          continue
        } else {
          Pattern.compile(rule.pattern, Pattern.MULTILINE)
        }
      } catch (e: Throwable) {
        continue
      }

      try {
        val matcher = pattern.matcher(hay)
        var attempts = 0
        while (attempts < 8 && matcher.find()) {
          attempts++
          if (matcher.end() <= matcher.start()) {
            continue
          }
          val amountRaw = readMatcherGroup(matcher, "amount", rule.amountGroup, true)
            ?: break
          val amountMatch = CUSTOM_DIGIT_EXTRACTOR_REGEX.find(amountRaw)
            ?: break
          val amountNumber = amountMatch.groupValues.getOrNull(1)
          val amount = parsePositiveDecimalFormatted(amountNumber)
            ?: break
          val amountDecimal = BigDecimal(amount)
          val amountSet = LinkedHashSet<String>()
          amountSet.add(amount)
          val discountRaw = readMatcherGroup(matcher, "discount", rule.discountGroup)
          var discountAmount = discountRaw
            ?.let { CUSTOM_DIGIT_EXTRACTOR_REGEX.find(it) }
            ?.let { parsePositiveDecimalFormatted(it.groupValues.getOrNull(1)) }
          discountAmount = discountAmount ?: extractDiscountFormatted(hay)
          var effectiveAmountFormatted = amount
          var effectivePaidAmountFormatted = amount
          var effectiveDiscountAmountFormatted = discountAmount
          discountAmount?.let { disc ->
            val discDecimal = BigDecimal(disc)
            val explicitNetPaidDecimal = CUSTOM_NET_PAID_LABEL_REGEX.find(hay)
              ?.let { netMatch -> parsePositiveDecimalFormatted(netMatch.groupValues.getOrNull(1)) }
              ?.let { netText -> BigDecimal(netText) }
            val explicitGrossDecimal = CUSTOM_ORDER_GROSS_LABEL_REGEX.find(hay)
              ?.let { grossMatch -> parsePositiveDecimalFormatted(grossMatch.groupValues.getOrNull(1)) }
              ?.let { grossText -> BigDecimal(grossText) }
            if (
              explicitGrossDecimal != null &&
              explicitNetPaidDecimal != null &&
              explicitGrossDecimal > explicitNetPaidDecimal &&
              (
                amountDecimal.compareTo(explicitNetPaidDecimal) == 0 ||
                  amountDecimal.compareTo(explicitGrossDecimal) == 0
                ) &&
              discDecimal <= explicitGrossDecimal.subtract(explicitNetPaidDecimal)
            ) {
              val grossRounded = explicitGrossDecimal.setScale(2, RoundingMode.HALF_UP)
              val netRounded = explicitNetPaidDecimal.setScale(2, RoundingMode.HALF_UP)
              val discountRounded = explicitGrossDecimal.subtract(explicitNetPaidDecimal).setScale(2, RoundingMode.HALF_UP)
              effectiveAmountFormatted = grossRounded.toPlainString()
              effectivePaidAmountFormatted = netRounded.toPlainString()
              effectiveDiscountAmountFormatted = discountRounded.toPlainString()
              amountSet.add(effectiveAmountFormatted)
              amountSet.add(effectivePaidAmountFormatted)
            } else
            if (explicitNetPaidDecimal != null && explicitNetPaidDecimal.compareTo(amountDecimal) == 0) {
              val grossDecimal = amountDecimal.add(discDecimal).setScale(2, RoundingMode.HALF_UP)
              if (grossDecimal <= MAX_AMOUNT_DECIMAL) {
                effectiveAmountFormatted = grossDecimal.toPlainString()
                amountSet.add(effectiveAmountFormatted)
              } else {
                effectiveAmountFormatted = amount
                effectiveDiscountAmountFormatted = null
              }
              effectivePaidAmountFormatted = amount
            } else if (
              explicitGrossDecimal != null &&
              explicitGrossDecimal.compareTo(amountDecimal.add(discDecimal)) == 0
            ) {
              // Labeled gross equals amount plus discount: gross becomes the original amount.
              effectiveAmountFormatted = explicitGrossDecimal.toPlainString()
              amountSet.add(effectiveAmountFormatted)
              effectivePaidAmountFormatted = amount
            } else if (discDecimal < amountDecimal) {
              val paidDecimal = amountDecimal.subtract(discDecimal)
                .setScale(2, RoundingMode.HALF_UP)
              if (paidDecimal > BigDecimal.ZERO) {
                effectivePaidAmountFormatted = paidDecimal.toPlainString()
                amountSet.add(effectivePaidAmountFormatted)
                effectiveAmountFormatted = amount
              } else {
                effectivePaidAmountFormatted = amount
                effectiveAmountFormatted = amount
                effectiveDiscountAmountFormatted = null
              }
            } else if (discDecimal.compareTo(amountDecimal) != 0) {
              effectivePaidAmountFormatted = amount
              effectiveAmountFormatted = amount
              effectiveDiscountAmountFormatted = null
            } else {
              effectivePaidAmountFormatted = "0.00"
              effectiveAmountFormatted = amount
            }
          }

          val hasNegativeSign = CUSTOM_NEG_SIGN_REGEX.containsMatchIn(amountRaw)
          val hasPositiveSign = CUSTOM_POS_SIGN_REGEX.containsMatchIn(amountRaw)
          val accountNumber = readMatcherGroup(matcher, "account", rule.accountGroup)
          val toAccountNumber = readMatcherGroup(matcher, "toAccount", rule.toAccountGroup)

          val isIncome = when (rule.fixedRecordType) {
            "expense" -> false
            "transfer" -> false
            "income" -> true
            else -> {
              if (!toAccountNumber.isNullOrEmpty()) false
              else detectIsIncome(hay, hasNegativeSign, hasPositiveSign)
            }
          }

          val merchantRaw = readMatcherGroup(matcher, "merchant", rule.merchantGroup).orEmpty()
          val merchant = when {
            merchantRaw.isNotEmpty() -> merchantRaw.take(40)
            else -> extractMerchantPreview(hay, firstMatcherPreviewTokens)
          }
          val account1 = accountNumber.orEmpty()
            .ifEmpty { extractAccount1Preview(hay) }
          val currencyFromMatch = readMatcherGroup(matcher, "currency", rule.currencyGroup)
          val currency = currencySymbolForCodeOrText(
            currencyFromMatch ?: (if (detectCurrencySymbol(amountRaw) == "") hay else amountRaw),
            rule.defaultCurrency
          )

          return CustomRegexNativeHit(
            effectivePaidAmountFormatted,
            effectiveAmountFormatted,
            effectiveDiscountAmountFormatted,
            amountSet,
            isIncome,
            merchant,
            account1,
            currency
          )
        }
      } catch (e: Throwable) {
        continue
      }
    }
    return null
  }

}
