package com.wellatro.app

import java.math.BigDecimal
import unnamed.LiveCaptureDispatcher
import unnamed.OptionSelectListener
import unnamed.PatternRule

/**
 * Native automation inbox state for notification and accessibility capture.
 */
object AutoBillNativeInbox {

    class InFlightCaptureState(var suppressFallback: Boolean)

    /**
     * CHANNEL_NOTIFICATION and PROMPT_MODE_NOTIFICATION share the string "notification", so a
     * stored value alone does not show whether it is a channel or a prompt mode.
     */
    const val CHANNEL_NOTIFICATION = "notification"
    const val CHANNEL_ACCESSIBILITY = "accessibility"
    const val PROMPT_MODE_OVERLAY = "overlay"
    const val PROMPT_MODE_NOTIFICATION = "notification"
    const val PROMPT_MODE_SILENT = "silent"
    /**
     * 1200 ms, that is 1.2 seconds.
     */
    const val LIVE_CAPTURE_ACK_TIMEOUT_MS = 1200L

    /**
     * Three-tier capture strictness model.
     */
    const val STRICTNESS_BALANCED = "balanced"
    const val STRICTNESS_STRICT = "strict"
    const val STRICTNESS_RELAXED = "relaxed"

    /**
     * This name is public while every key below is private, so other code can open the store by
     * name but the key layout stays inside this object.
     */
    const val PREFS_NAME = "wellatro_automation_inbox"
    private const val KEY_ASSETS = "assets_json"
    private const val KEY_CATEGORIES = "categories_json"
    private const val KEY_SHARED_PAYLOADS = "shared_payloads_json"
    private const val KEY_CAPTURED_EVENTS = "captured_events_json"
    private const val KEY_ENABLE_NOTIFICATION = "enable_notification_capture"
    private const val KEY_ENABLE_ACCESSIBILITY = "enable_accessibility_capture"
    private const val KEY_PROMPT_ACTIONS = "prompt_actions_json"
    private const val KEY_PROMPT_MODE = "prompt_mode"
    private const val KEY_CAPTURE_STRICTNESS = "capture_strictness"
    private const val KEY_EXCLUDED_KEYWORDS = "excluded_keywords_json"
    private const val KEY_MONITORED_PACKAGES = "monitored_packages_json"
    private const val KEY_CUSTOM_REGEX_RULES = "custom_regex_rules_json"
    /**
     * Caps such as 50 queued items and 50 excluded keywords of up to 40 characters keep stored
     * lists bounded.
     */
    private const val MAX_QUEUED = 50
    private const val MAX_EXCLUDED_KEYWORDS = 50
    private const val MAX_EXCLUDED_KEYWORD_LEN = 40
    /**
     * 15_000 ms gives a 15-second window.
     */
    const val DEDUP_WINDOW_MS = 15_000L

    @Volatile
    private var actionListener: OptionSelectListener? = null
    private var cachedConfigSnapshot: CachedConfigSnapshot? = null
    @Volatile
    private var liveCaptureDispatcher: LiveCaptureDispatcher? = null
    @Volatile
    private var mainActivityInForeground = false
    @Volatile
    private var sharedListener: OptionSelectListener? = null

    private val PAYMENT_CORE_PACKAGES = setOf(
        "com.tencent.mm",
        "com.eg.android.AlipayGphone",
        "com.unionpay",
        "cn.gov.pbc.dcep"
    )

    private val ECOMMERCE_APP_PACKAGES = setOf(
        "com.jingdong.app.mall",
        "com.jd.jrapp",
        "com.sankuai.meituan",
        "com.sankuai.meituan.takeoutnew",
        "com.xunmeng.pinduoduo",
        "com.taobao.taobao",
        "com.ss.android.ugc.aweme",
        "com.ss.android.ugc.aweme.lite"
    )

    /**
     * Set `+` is a union, so a package listed in both sets appears once.
     */
    private val PAYMENT_APP_PACKAGES = PAYMENT_CORE_PACKAGES + ECOMMERCE_APP_PACKAGES

    private val BANK_APP_PACKAGES = setOf(
        "com.icbc",
        "com.chinamworld.main",
        "com.android.bankabc",
        "com.chinamworld.bocmbci",
        "cmb.pb",
        "com.cmbchina.ccd.pluto.cmbActivity",
        "com.bankcomm.Bankcomm",
        "com.bankcomm.maidanba",
        "com.yitong.mbank.psbc",
        "com.ecitic.bank.mobile",
        "com.citiccard.mobilebank",
        "com.cebbank.mobile.cemb",
        "cn.com.spdb.mobilebank.per",
        "cn.com.cmbc.newmbank",
        "com.cib.cibmb",
        "com.pingan.paces.ccms",
        "com.cgbchina.xpt",
        "com.zabank.app"
    )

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
        "com.miui.mms"
    )

    /**
     * E-commerce apps are left out of the default set, so they are watched only after they are
     * chosen.
     */
    private val DEFAULT_MONITORED_PACKAGES = PAYMENT_CORE_PACKAGES + BANK_APP_PACKAGES + SMS_APP_PACKAGES
    /**
     * Every default package is also supported, but the reverse does not hold: the e-commerce
     * packages are supported only.
     */
    private val ALL_SUPPORTED_PACKAGES = DEFAULT_MONITORED_PACKAGES + ECOMMERCE_APP_PACKAGES

    // The lookup tables and patterns below are assigned in the object's init block.
    private val PACKAGE_FRIENDLY_NAMES: Map<String, String>

    private val OTP_NOISE_REGEX: PatternRule
    private val TRAILING_LOYALTY_TAIL_REGEX: PatternRule
    private val NON_LEDGER_TITLE_REGEX: PatternRule
    private val UNPAID_OR_FAILED_REGEX: PatternRule
    private val GENERALIZED_COUPON_FUND_REGEX: PatternRule
    private val INVENTORY_REMINDER_REGEX: PatternRule
    private val MARKETING_PROMO_REGEX: PatternRule
    private val CHECKOUT_COMPLETION_ANCHOR_REGEX: PatternRule
    private val POST_CHECKOUT_PROMO_LINE_REGEX: PatternRule
    private val REPAYMENT_COMPLETED_REGEX: PatternRule
    private val PERIODIC_SUMMARY_DIGEST_REGEX: PatternRule
    private val CREDIT_BILL_REMINDER_REGEX: PatternRule
    private val WECHAT_OFFICIAL_CHANNEL_REGEX: PatternRule
    private val BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX: PatternRule
    private val ECOMMERCE_COMPLETION_REGEX: PatternRule
    private val STRICT_VOUCHER_CONTEXT_REGEX: PatternRule
    private val BALANCED_PAYMENT_CONTEXT_REGEX: PatternRule
    private val WECHAT_CONCISE_ACTION_REGEX: PatternRule
    private val SCRUB_INTERFERENCE_REGEX: PatternRule
    private val SCRUB_SUFFIX_COUPON_REGEX: PatternRule
    private val SCRUB_BALANCE_ONLY_REGEX: PatternRule
    private val EXPLICIT_ACTION_AMOUNT_REGEX: PatternRule
    private val FOREIGN_CURRENCY_AMOUNT_REGEX: PatternRule
    private val AMOUNT_BEFORE_ACTION_REGEX: PatternRule
    private val AMOUNT_AFTER_SYMBOL: PatternRule
    private val SIGNED_DECIMAL_AMOUNT_REGEX: PatternRule
    private val AMOUNT_BEFORE_YUAN: PatternRule

    private val STRICT_STANDALONE_LINE_REGEX: PatternRule
    private val RELAXED_STANDALONE_LINE_REGEX: PatternRule

    private val REFUND_CUE_REGEX: PatternRule
    private val TRANSFER_CUE_REGEX: PatternRule
    private val INCOME_AMOUNT_BEFORE_CUE_REGEX: PatternRule
    private val EXPENSE_AMOUNT_BEFORE_CUE_REGEX: PatternRule
    private val EXPLICIT_EXPENSE_COMPLETION_REGEX: PatternRule
    private val EXPLICIT_INCOMING_NOTICE_REGEX: PatternRule
    private val INCOME_CUE_REGEX: PatternRule
    private val PAYEE_FIELD_REGEX: PatternRule
    private val ACCOUNT_FIELD_REGEX: PatternRule
    private val CARD_TAIL_REGEX: PatternRule
    private val BANK_NAME_REGEX: PatternRule
    private val EXPLICIT_MERCHANT_REGEX: PatternRule
    private val SMS_AT_MERCHANT_REGEX: PatternRule
    private val TRANSFER_TARGET_REGEX: PatternRule
    private val BRACKET_HEADER_REGEX: PatternRule
    private val PURE_AMOUNT_LINE_REGEX: PatternRule
    private val METADATA_LINE_PREFIX_REGEX: PatternRule
    private val GENERIC_NARRATIVE_LINE_REGEX: PatternRule
    private val CARD_HEADER_LINE_REGEX: PatternRule
    private val CARD_ACTION_LINE_REGEX: PatternRule
    private val INLINE_AMOUNT_TOKEN_REGEX: PatternRule
    private val EDGE_GENERIC_PHRASE_REGEX: PatternRule
    private val COMPOUND_MODULE_STATUS_REGEX: PatternRule

    private val GENERIC_MERCHANT_NOISE_TOKENS: Set<String>

    /**
     * Each of these fields holds one whole value that is swapped by reference, and readers see
     * either the old value or the new one.
     */
    @Volatile
    private var lastKnownStrictness: String
    @Volatile
    private var lastKnownExcludedKeywords: List<String>
    @Volatile
    private var lastKnownCustomRegexRules: List<NativeCustomRegexRule>
    /**
     * LinkedHashMap and ArrayList are not thread-safe on their own, and this object is the monitor
     * available to serialize access to them.
     */
    private val lock: Any
    /**
     * LinkedHashMap iterates in insertion order, so the oldest in-flight key comes first.
     */
    private val inFlightCaptures: LinkedHashMap<String, InFlightCaptureState>
    private val recentFingerprints: ArrayList<Fingerprint>

    /**
     * Limits of 50 rules, 500-character patterns and 2000-character inputs bound how much regex
     * matching one capture can cost.
     */
    private const val MAX_CUSTOM_REGEX_RULES = 50
    private const val MAX_CUSTOM_REGEX_PATTERN_LEN = 500
    private const val MAX_CUSTOM_REGEX_INPUT_LEN = 2000
    private val MAX_AMOUNT_DECIMAL: BigDecimal

    private val CUSTOM_DIGIT_EXTRACTOR_REGEX: PatternRule
    private val CUSTOM_NEG_SIGN_REGEX: PatternRule
    private val CUSTOM_POS_SIGN_REGEX: PatternRule
    private val CUSTOM_ORDER_GROSS_LABEL_REGEX: PatternRule
    private val CUSTOM_NET_PAID_LABEL_REGEX: PatternRule
    private val BARE_BANK_SENDER_TITLE_REGEX: PatternRule
    private val DISCOUNT_CLUE_AMOUNT_REGEX: PatternRule
    private val DETAIL_PAGE_TITLE_CUE_REGEX: PatternRule
    private val DETAIL_EXPLICIT_MERCHANT_CUE_REGEX: PatternRule
    private val DETAIL_ITEM_ONLY_CUE_REGEX: PatternRule
}
