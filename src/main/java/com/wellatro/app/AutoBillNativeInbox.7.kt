package com.wellatro.app

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import unnamed.LiveCaptureDispatcher
import unnamed.OptionSelectListener

@Suppress("UNCHECKED_CAST")
object AutoBillNativeInbox {
    val PAYMENT_CORE_PACKAGES = setOf(
        "com.tencent.mm", "com.eg.android.AlipayGphone",
        "com.unionpay", "cn.gov.pbc.dcep",
    )

    /**
     * This set combines core payment apps and e-commerce apps, and bank and SMS packages are not
     * included.
     */
    val PAYMENT_APP_PACKAGES: Set<String> = PAYMENT_CORE_PACKAGES + ECOMMERCE_APP_PACKAGES

    val SMS_APP_PACKAGES = setOf(
        "com.android.mms", "com.google.android.apps.messaging",
        "com.samsung.android.messaging", "com.huawei.message",
        "com.hihonor.mms", "com.oplus.mms", "com.coloros.mms",
        "com.vivo.message", "com.xiaomi.mms", "com.miui.mms",
    )

    /**
     * E-commerce packages are left out of the default monitored set. ALL_SUPPORTED_PACKAGES adds
     * them back.
     */
    val DEFAULT_MONITORED_PACKAGES: Set<String> = PAYMENT_CORE_PACKAGES + BANK_APP_PACKAGES + SMS_APP_PACKAGES

    val ALL_SUPPORTED_PACKAGES: Set<String> = DEFAULT_MONITORED_PACKAGES + ECOMMERCE_APP_PACKAGES

    val PACKAGE_FRIENDLY_NAMES: Map<String, String>

    private val OTP_NOISE_REGEX: Regex

    private val SCRUB_INTERFERENCE_REGEX: Regex
    private val SCRUB_SUFFIX_COUPON_REGEX: Regex

    private val EXPLICIT_ACTION_AMOUNT_REGEX: Regex
    private val FOREIGN_CURRENCY_AMOUNT_REGEX: Regex
    private val AMOUNT_BEFORE_ACTION_REGEX: Regex
    private val AMOUNT_AFTER_SYMBOL: Regex
    private val SIGNED_DECIMAL_AMOUNT_REGEX: Regex
    private val AMOUNT_BEFORE_YUAN: Regex

    @Volatile private var lastKnownStrictness: String
    @Volatile private var lastKnownCustomRegexRules: List<NativeCustomRegexRule>

    private val MAX_AMOUNT_DECIMAL: BigDecimal

    private val CUSTOM_ORDER_GROSS_LABEL_REGEX: Regex
    private val CUSTOM_NET_PAID_LABEL_REGEX: Regex

    fun extractNativePreview(event: CapturedPaymentEvent): NativeCapturePreview {
        val packageName = event.packageName.trim()
        val rawText = event.rawText.replace("\r\n", "\n").trim()
        val sourceApp = friendlyAppName(packageName, rawText)
        // OTP-like text skips only the custom rules and still falls through to generic extraction
        // below, so it can yield an amount.
        if (rawText.isNotEmpty() && !OTP_NOISE_REGEX.containsMatchIn(rawText)) {
            val customRegexHit = matchCustomRegexRules(rawText, packageName, lastKnownCustomRegexRules)
            if (customRegexHit != null) {
                return NativeCapturePreview(
                    sourceApp = sourceApp,
                    amountFormatted = customRegexHit.amountFormatted,
                    currencySymbol = customRegexHit.currencySymbol,
                    isIncome = customRegexHit.isIncome,
                    merchant = customRegexHit.merchant,
                )
            }
        }
        val currencySymbol = detectCurrencySymbol(rawText)
        val cleaned = stripTrailingLoyaltyTail(rawText)
        val lines = cleaned.split('\n').map(String::trim).filter(String::isNotEmpty)
        // Text that is blank after stripping the loyalty tail yields no amount, no income flag and
        // an empty merchant.
        if (lines.isEmpty()) {
            return NativeCapturePreview(
                sourceApp = sourceApp,
                amountFormatted = null,
                currencySymbol = currencySymbol,
                isIncome = false,
                merchant = "",
            )
        }
        // Primary pass: uses the last known capture strictness
        var amount = extractPrimaryAmount(cleaned, lines, strictness = lastKnownStrictness)
        // Fallback pass: if nothing was found, retry with relaxed matching.
        if (amount == null) {
            // The relaxed retry runs only when the strict pass found nothing, so a strict hit is
            // never replaced.
            amount = extractPrimaryAmount(cleaned, lines, strictness = "relaxed")
        }
        // The income flag is only computed when an amount was found, and it uses that amount's
        // explicit sign.
        val isIncome = if (amount != null) {
            detectIsIncome(cleaned, amount.hasNegativeSign, amount.hasPositiveSign)
        } else false
        val merchant = extractMerchantPreview(cleaned, lines)
        return NativeCapturePreview(
            sourceApp = sourceApp,
            amountFormatted = amount?.formatted,
            currencySymbol = currencySymbol,
            isIncome = isIncome,
            merchant = merchant,
        )
    }

    /**
     * Lightweight extraction of structured amount fields from a raw notification text.
     *
     * @param text            Raw notification/SMS text.
     * @param strictness      Capture-strictness level.
     * @param packageName     Source package name used for custom-regex matching.
     * @param cachedHit       Optional pre-computed custom-regex hit; when provided it is used
     *                        instead of matching the custom rules again.
     */
    internal fun extractStructuredAmounts(
        text: String,
        strictness: String,
        packageName: String?,
        cachedHit: CustomRegexNativeHit? = null,
    ): StructuredEventAmounts {
        // Custom rules match this unstripped text, while the generic path below works on the
        // loyalty-stripped copy.
        val cleaned = text.replace("\r\n", "\n").trim()
        val strippedCleaned = stripTrailingLoyaltyTail(cleaned)
        val strippedLines = strippedCleaned.split('\n').map(String::trim).filter(String::isNotEmpty)

        // The insertion-ordered set keeps the primary amount first and drops repeated amounts
        // found by later regexes.
        val candidates = linkedSetOf<String>()

        // Try custom regex rules first
        val customHit = cachedHit ?: matchCustomRegexRules(cleaned, packageName, lastKnownCustomRegexRules, strictness)
        // A custom-rule hit returns at once, so none of the generic candidate regexes run for it.
        if (customHit != null) {
            candidates.addAll(customHit.candidateAmounts)
            return StructuredEventAmounts(
                paidAmount = customHit.amountFormatted,
                grossAmount = customHit.grossFormatted,
                discountAmount = customHit.discountFormatted,
                candidateAmounts = candidates,
            )
        }

        // Generic extraction path
        val primary = if (strippedLines.isNotEmpty()) {
            extractPrimaryAmount(strippedCleaned, strippedLines, strictness = strictness)
                ?: extractPrimaryAmount(strippedCleaned, strippedLines, strictness = "relaxed")
        } else null
        val discountFormatted = extractDiscountFormatted(strippedCleaned)
        var paidAmountFormatted: String? = primary?.formatted
        // With no discount, or when no branch below applies, gross and paid both stay equal to the
        // primary amount.
        var grossAmountFormatted: String? = primary?.formatted
        var resolvedDiscount: String? = null

        if (primary != null) {
            candidates.add(primary.formatted)
            if (discountFormatted != null) {
                val primaryDecimal = BigDecimal(primary.formatted)
                val discountDecimal = BigDecimal(discountFormatted)
                val grossLabelFormatted = CUSTOM_ORDER_GROSS_LABEL_REGEX.find(strippedCleaned)?.let { parsePositiveDecimalFormatted(it.groupValues[1]) }
                val grossLabelDecimal = grossLabelFormatted?.let(::BigDecimal)
                val netPaidLabelFormatted = CUSTOM_NET_PAID_LABEL_REGEX.find(strippedCleaned)?.let { parsePositiveDecimalFormatted(it.groupValues[1]) }
                val netPaidLabelDecimal = netPaidLabelFormatted?.let(::BigDecimal)
                // When both labels are present and consistent, they win over the extracted
                // discount. For example, gross 100.00, net 85.00, primary 85.00 and discount 10.00
                // (not above 15.00) give gross 100.00, paid 85.00 and a resolved discount of
                // 15.00.
                if (grossLabelDecimal != null &&
                    netPaidLabelDecimal != null &&
                    grossLabelDecimal > netPaidLabelDecimal &&
                    (primaryDecimal.compareTo(netPaidLabelDecimal) == 0 || primaryDecimal.compareTo(grossLabelDecimal) == 0) &&
                    discountDecimal <= grossLabelDecimal.subtract(netPaidLabelDecimal)
                ) {
                    grossAmountFormatted = grossLabelDecimal.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    paidAmountFormatted = netPaidLabelDecimal.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    resolvedDiscount = grossLabelDecimal.subtract(netPaidLabelDecimal).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    candidates.add(grossAmountFormatted)
                    candidates.add(paidAmountFormatted)
                } else if (grossLabelDecimal != null && grossLabelDecimal.compareTo(primaryDecimal.add(discountDecimal)) == 0) {
                    grossAmountFormatted = grossLabelDecimal.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    paidAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    candidates.add(grossAmountFormatted)
                } else if (netPaidLabelDecimal != null && netPaidLabelDecimal.compareTo(primaryDecimal) == 0) {
                    // The primary matches the net label, so gross is inferred as primary plus
                    // discount. If that exceeds MAX_AMOUNT_DECIMAL, gross stays at the primary
                    // amount.
                    val impliedGross = primaryDecimal.add(discountDecimal).setScale(2, RoundingMode.HALF_UP)
                    grossAmountFormatted = impliedGross.takeIf { it <= MAX_AMOUNT_DECIMAL }?.toPlainString() ?: grossAmountFormatted
                    paidAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    grossAmountFormatted?.let(candidates::add)
                } else if (discountDecimal < primaryDecimal) {
                    paidAmountFormatted = primaryDecimal.subtract(discountDecimal).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    grossAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    candidates.add(paidAmountFormatted)
                } else if (discountDecimal.compareTo(primaryDecimal) == 0) {
                    paidAmountFormatted = "0.00"
                    grossAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                }
            }
        }

        // Scrub interference patterns before running the broader candidate-collection regexes.
        val scrubbedText = SCRUB_SUFFIX_COUPON_REGEX.replace(SCRUB_INTERFERENCE_REGEX.replace(strippedCleaned, " "), " ")

        // The gross label is searched in the unscrubbed text, unlike the regexes below.
        CUSTOM_ORDER_GROSS_LABEL_REGEX.findAll(strippedCleaned).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[1])?.let(candidates::add)
        }
        // Each regex keeps its amount in a different capture group, so the group index must follow
        // its pattern.
        EXPLICIT_ACTION_AMOUNT_REGEX.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[2])?.let(candidates::add)
        }
        AMOUNT_BEFORE_ACTION_REGEX.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[2])?.let(candidates::add)
        }
        AMOUNT_AFTER_SYMBOL.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[3])?.let(candidates::add)
        }
        FOREIGN_CURRENCY_AMOUNT_REGEX.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[3])?.let(candidates::add)
        }
        SIGNED_DECIMAL_AMOUNT_REGEX.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[2])?.let(candidates::add)
        }
        AMOUNT_BEFORE_YUAN.findAll(scrubbedText).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[1])?.let(candidates::add)
        }

        return StructuredEventAmounts(
            paidAmount = paidAmountFormatted,
            grossAmount = grossAmountFormatted,
            discountAmount = resolvedDiscount,
            candidateAmounts = candidates,
        )
    }

    // ── Listener state ──
    @Volatile private var sharedListener: OptionSelectListener? = null
    @Volatile private var actionListener: OptionSelectListener? = null
    @Volatile private var liveCaptureDispatcher: LiveCaptureDispatcher? = null
    @Volatile private var mainActivityInForeground: Boolean = false

    internal fun getActionListener(): OptionSelectListener? = actionListener
    internal fun getLiveCaptureDispatcher(): LiveCaptureDispatcher? = liveCaptureDispatcher
    internal fun getSharedListener(): OptionSelectListener? = sharedListener

    fun isMainActivityInForeground(): Boolean = mainActivityInForeground

    /**
     * Returns true when any enabled custom regex rule has an empty source filter,
     * or a filter token that is neither package-like (contains '.') nor one of the
     * app names 微信 / 支付宝.
     */
    internal fun hasWildcardOrNonPackageCustomRegex(config: AutoBillNativeConfig): Boolean {
        for (rule in config.customRegexRules) {
            if (!rule.enabled) continue
            val rawFilter = rule.sourceFilter.trim()
            // An empty filter applies the rule to every source, so it counts as a wildcard.
            if (rawFilter.isEmpty()) return true  // empty = match all
            val tokens = rawFilter.split(Regex("[,\uff0c|\uff1b;\\s]+"))
                .map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }
            for (token in tokens) {
                // Tokens are lowercased first. The two app names compare unchanged because
                // lowercasing does not affect them.
                val isApp = token.contains('.') || token == "\u5fae\u4fe1" || token == "\u652f\u4ed8\u5b9d"
                if (!isApp) return true
            }
        }
        return false
    }

    fun ingestCaptured(context: Context, event: CapturedPaymentEvent): Boolean {
        // If applicationContext is null, the given context is used instead.
        val appContext = context.applicationContext ?: context
        val config = loadConfig(appContext)
        // ── Channel / config gate ──────────────────────────────────────────
        // Notification / accessibility have their own toggles; other channels
        // bypass both.
        val channelEnabled = when (event.channel) {
            "notification" -> config.enableNotificationCapture
            "accessibility" -> config.enableAccessibilityCapture
            else -> true
        }
        // A disabled channel is rejected before any package or text check runs.
        if (!channelEnabled) return false

        val packageName = event.packageName.trim()
        if (packageName.isEmpty()) return false
        val inMonitoredSet = config.monitoredPackages.contains(packageName)
        // 渠道包名不在监听列表里时，是否仍可检查由 canInspectUnlistedPackage 决定。
        val unlistedAllowfallback = !inMonitoredSet && canInspectUnlistedPackage(packageName, config)
        val packageOk = inMonitoredSet || unlistedAllowfallback
        if (!packageOk) return false

        // 不在监听包名集合里的事件，要求已配置的自定义正则规则命中才接收；
        // 监听包名集合内的事件由 looksLikePaymentText 判定。
        if (!inMonitoredSet) {
            val matchOk = matchesCustomRegexOnly(
                event.rawText,
                config.excludedKeywords,
                packageName,
                config.customRegexRules,
                config.captureStrictness,
            )
            if (!matchOk) return false
        } else {
            val matchOk = looksLikePaymentText(
                event.rawText,
                config.captureStrictness,
                config.excludedKeywords,
                packageName,
                config.customRegexRules,
            )
            if (!matchOk) return false
        }
        // This custom hit feeds the duplicate check and is null when no rules are configured.
        val customRegexHit = if (config.customRegexRules.isNotEmpty()) {
            matchCustomRegexRules(
                event.rawText.replace("\r\n", "\n").trim(),
                packageName,
                config.customRegexRules,
                config.captureStrictness,
            )
        } else null
        // A dropped duplicate returns false before anything is persisted or shown.
        val duplicate = checkDuplicateOrSupersede(event, config.captureStrictness, customRegexHit)
        if (duplicate.dropEvent) return false

        val supersededId = duplicate.cancelCaptureId
        // The superseded capture is torn down before the new event is persisted: its pending
        // fallback is suppressed, its stored copy is optionally removed, and its notification is
        // cancelled.
        if (supersededId != null) {
            suppressInFlightFallback(supersededId)
            if (duplicate.removeOldPersisted) {
                removePersistedEvent(appContext, supersededId)
            }
            AutoBillPromptNotifier.cancelCaptureNotification(appContext, supersededId)
        }

        // The event is stored before dispatch, so it survives a failed or rejected live dispatch.
        persistEvent(appContext, event)

        var liveCaptureHandled = false
        // The volatile field is read once, so the null check and the call use the same dispatcher.
        val dispatcher = liveCaptureDispatcher
        if (mainActivityInForeground &&
            dispatcher != null
        ) {
            // The capture is marked in flight before dispatching, so the rejection or timeout
            // handling can see it.
            markCaptureInFlight(event.captureId, duplicate.suppressNotification)
            // A failing dispatcher counts as not handled.
            try {
                liveCaptureHandled = dispatcher.dispatch(
                    appContext,
                    event,
                    1200L,
                )
            } catch (e: Throwable) {
            }
            if (!liveCaptureHandled) {
                onLiveCaptureRejectedOrTimedOut(appContext, event)
            }
        } else if (!duplicate.suppressNotification && config.promptMode != "silent") {
            // 主界面不在前台或无分发器时，走通知栏兜底。
            AutoBillPromptNotifier.postCaptureFallback(appContext, event)
        }
        // True means the event was accepted and persisted, whatever happened to the live dispatch
        // or the notification.
        return true
    }

}
