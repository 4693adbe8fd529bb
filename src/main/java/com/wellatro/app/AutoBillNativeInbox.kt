package com.wellatro.app

import android.content.Context
import android.content.SharedPreferences
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedHashSet
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native automation inbox state for notification and accessibility capture.
 *
 * Native capture inbox for automatic bookkeeping: persists captured payment events,
 * prompt actions and shared payloads, and de-duplicates events that describe the same payment.
 */
object AutoBillNativeInbox {

    /**
     * Per-capture state kept while the live dispatcher owns an event. When suppressFallback is
     * true, onLiveCaptureRejectedOrTimedOut posts no fallback notification. ingestCaptured sets it
     * from the dedup decision, and suppressInFlightFallback can raise it later when a newer report
     * supersedes the capture.
     */
    class InFlightCaptureState(var suppressFallback: Boolean)

    /**
     * Raw preference strings paired with the config parsed from them. loadConfig reuses the whole
     * config only when every raw field equals the fresh read. Otherwise it reuses each parsed part
     * whose own raw string is unchanged, so regex rules are not recompiled when only a toggle
     * changed.
     */
    class CachedConfigSnapshot(
        val enableNotification: Boolean,
        val enableAccessibility: Boolean,
        val promptMode: String,
        val strictnessRaw: String?,
        val excludedRaw: String?,
        val monitoredRaw: String?,
        val customRegexRaw: String?,
        val categoriesRaw: String?,
        val assetsRaw: String?,
        val config: AutoBillNativeConfig,
    )

    /**
     * Result of the first custom regex rule that yields a valid amount. amountFormatted is the net
     * paid amount and grossFormatted the original amount. Example: a matched amount of 50 with a
     * discount of 5 and no labels gives 45.00 and 50.00. candidateAmounts keeps every form found,
     * so dedup can match a later report showing either one.
     */
    data class CustomRegexNativeHit(
        val amountFormatted: String,
        val grossFormatted: String,
        val discountFormatted: String?,
        val candidateAmounts: Set<String>,
        val isIncome: Boolean,
        val merchant: String,
        val accountHint: String?,
        val currencySymbol: String,
    )

    /**
     * Outcome of checkDuplicateOrSupersede; the default instance means a new payment. dropEvent
     * stops ingestion. cancelCaptureId names an earlier capture whose fallback is suppressed and
     * whose notification is cancelled, and removeOldPersisted also deletes that capture's
     * persisted copy. suppressNotification keeps the event but posts no fallback, and
     * ingestCaptured copies this flag into the in-flight state.
     */
    internal data class DedupDecision(
        val dropEvent: Boolean = false,
        val cancelCaptureId: String? = null,
        val removeOldPersisted: Boolean = false,
        val suppressNotification: Boolean = false,
    )

    /**
     * Amount already normalized to two decimals, plus whether an explicit minus or plus sign stood
     * next to it. detectIsIncome reads the two signs as the expense and income signals.
     */
    internal data class ExtractedAmount(
        val formatted: String,
        val hasNegativeSign: Boolean,
        val hasPositiveSign: Boolean,
    )

    /**
     * One recent payment kept in memory for DEDUP_WINDOW_MS. Its mutable fields are overwritten
     * when a later report of the same payment adds detail or takes over the capture. seenTextKeys
     * holds whitespace-free raw texts already seen from this package, so an exact repeat is
     * dropped before any amount or merchant comparison.
     */
    internal class Fingerprint(
        val packageName: String,
        val appName: String,
        val amounts: MutableSet<String>,
        var netAmount: String?,
        var grossAmount: String?,
        var discountAmount: String?,
        val isIncome: Boolean,
        var merchant: String,
        var accountHint: String?,
        var rawText: String,
        val seenTextKeys: MutableSet<String>,
        var channel: String?,
        var captureId: String,
        var seenAtMs: Long,
    )
    /**
     * Per-group state used by isSafeCustomRegexPattern while it scans a user pattern. A frame is
     * pushed at '(' and popped at ')'. The inner-quantifier and overlap flags are copied to the
     * enclosing frame, so a quantifier placed on an outer group can still see a risky inner one.
     */
    class RegexGroupFrame(
        val isLookbehind: Boolean,
        val isCapturing: Boolean,
    ) {
        // Set when two alternatives of this group can start with the same token, when any
        // alternative starts with a class-like token recorded as "*", or when an alternative is
        // empty. Example: (a|a) and (a|.) set it, and (a|b) does not.
        var hasAmbiguousBranchOverlap: Boolean = false
        // Set by a variable-count quantifier inside this group or a nested group, or by an empty
        // alternative. A repeating quantifier placed right after the closed group is then
        // rejected.
        var hasInnerQuantifier: Boolean = false
        // Number of alternatives seen so far; it starts at 1 and each '|' increments it. At ')' a
        // count above 1 with an empty last alternative marks the group as risky.
        var branchCount: Int = 1
        // First token of each alternative: a literal character, or "*" for classes, '.', escape
        // classes and nested groups, which may overlap anything.
        val branchFirstTokens: HashSet<String> = HashSet()
        // True until the current alternative has recorded its first token; '|' sets it back to
        // true for the next alternative.
        var currentBranchNeedsFirstToken: Boolean = true
    }

    /**
     * Net, gross and discount amounts resolved for dedup, plus every candidate amount found in the
     * text. Net and gross are equal unless a discount was resolved, and the discount is null in
     * that case.
     */
    data class StructuredEventAmounts(
        val netFormatted: String?,
        val grossFormatted: String?,
        val discountFormatted: String?,
        val candidateAmounts: Set<String>,
    )

    const val CHANNEL_NOTIFICATION = "notification"
    const val CHANNEL_ACCESSIBILITY = "accessibility"
    const val PROMPT_MODE_OVERLAY = "overlay"
    const val PROMPT_MODE_NOTIFICATION = "notification"
    const val PROMPT_MODE_SILENT = "silent"
    /**
     * Passed to liveCaptureDispatcher as its third argument by ingestCaptured. A false result or a
     * thrown exception from the dispatcher leads to onLiveCaptureRejectedOrTimedOut.
     */
    const val LIVE_CAPTURE_ACK_TIMEOUT_MS = 1200L

    /**
     * Three-tier capture strictness model.
     */
    const val STRICTNESS_BALANCED = "balanced"
    /**
     * Stored strictness values. normalizeStrictness maps any other value, including null, to
     * STRICTNESS_STRICT. Strict mode scans loose amounts only when a voucher cue is present,
     * balanced mode also accepts a general payment cue, and relaxed mode skips the noise gates and
     * always scans.
     */
    const val STRICTNESS_STRICT = "strict"
    const val STRICTNESS_RELAXED = "relaxed"

    /**
     * The one private preferences file that holds the config keys, the two JSON queues and the
     * persisted event array.
     */
    const val PREFS_NAME = "wellatro_automation_inbox"
    private const val KEY_ASSETS = "assets_json"
    private const val KEY_CATEGORIES = "categories_json"
    private const val KEY_ENABLE_NOTIFICATION = "enable_notification_capture"
    private const val KEY_ENABLE_ACCESSIBILITY = "enable_accessibility_capture"
    private const val KEY_PROMPT_MODE = "prompt_mode"
    private const val KEY_CAPTURE_STRICTNESS = "capture_strictness"
    private const val KEY_EXCLUDED_KEYWORDS = "excluded_keywords_json"
    private const val KEY_MONITORED_PACKAGES = "monitored_packages_json"
    private const val KEY_CUSTOM_REGEX_RULES = "custom_regex_rules_json"
    private const val KEY_EVENTS = "captured_events_json"
    private const val KEY_PROMPTS = "prompt_actions_json"
    private const val KEY_SHARED = "shared_payloads_json"
    /**
     * Cap for the prompt and shared queues and for persisted events. On overflow the oldest
     * entries are dropped and the newest 50 kept.
     */
    private const val MAX_QUEUE_SIZE = 50
    /**
     * normalizeExcludedKeywords stops once this many distinct keywords are collected.
     */
    private const val MAX_EXCLUDED_KEYWORDS = 50
    private const val MAX_EXCLUDED_KEYWORD_LEN = 40
    /**
     * Before each dedup check, fingerprints whose seenAtMs lies more than this many ms before the
     * new event are dropped. removePersistedEvent also deletes persisted look-alikes closer than
     * this on either side of the target.
     */
    const val DEDUP_WINDOW_MS = 15_000L

    // ── Listener state ──
    @Volatile
    internal var actionListener: ((Map<String, Any?>) -> Boolean)? = null
    /**
     * Last parsed config together with its raw preference strings. It is read and replaced only
     * under lock, in loadConfig and saveConfig.
     */
    private var cachedConfigSnapshot: CachedConfigSnapshot? = null
    /**
     * Called by ingestCaptured with the app context, the event and LIVE_CAPTURE_ACK_TIMEOUT_MS,
     * but only while mainActivityInForeground is true. A true result means the event was handled
     * live; otherwise the rejection path runs.
     */
    @Volatile
    internal var liveCaptureDispatcher: ((Context, CapturedPaymentEvent, Long) -> Boolean)? = null
    // 当前 Activity 是否位于前台。
    @Volatile
    var mainActivityInForeground: Boolean = false
    @Volatile
    internal var sharedListener: ((Map<String, Any?>) -> Boolean)? = null

    /**
     * Core payment packages. They are monitored by default, and their friendly names count as
     * gateways in dedup.
     */
    private val PAYMENT_CORE_PACKAGES = setOf(
        "com.tencent.mm",
        "com.eg.android.AlipayGphone",
        "com.unionpay",
        "cn.gov.pbc.dcep"
    )

    /**
     * Supported but not monitored by default. Outside relaxed mode, looksLikePaymentText also
     * requires ECOMMERCE_COMPLETION_REGEX for text from these packages.
     */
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

    private val PAYMENT_APP_PACKAGES = PAYMENT_CORE_PACKAGES + ECOMMERCE_APP_PACKAGES

    /**
     * Outside relaxed mode, text from these packages must match
     * BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX. isBankOrSmsApp treats them as the bank side of a
     * gateway/bank report pair.
     */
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

    /**
     * SMS client packages. They are monitored by default and count as bank-or-SMS sources when
     * dedup pairs reports from different packages.
     */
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
     * Used when no monitored list is stored or the stored list cannot be parsed. E-commerce
     * packages are not included, so the user has to select them explicitly.
     */
    val DEFAULT_MONITORED_PACKAGES: Set<String> = PAYMENT_CORE_PACKAGES + BANK_APP_PACKAGES + SMS_APP_PACKAGES
    /**
     * Whitelist applied by normalizeMonitoredPackages. A package outside it can only be captured
     * through canInspectUnlistedPackage and a matching custom rule.
     */
    val ALL_SUPPORTED_PACKAGES: Set<String> = DEFAULT_MONITORED_PACKAGES + ECOMMERCE_APP_PACKAGES

    /**
     * Display names returned by friendlyAppName. isGatewayApp and isBankOrSmsApp compare these
     * names, so several packages sharing one name are treated alike in dedup.
     */
    private val PACKAGE_FRIENDLY_NAMES = mapOf(
        "com.tencent.mm" to "微信",
        "com.eg.android.AlipayGphone" to "支付宝",
        "com.unionpay" to "云闪付",
        "cn.gov.pbc.dcep" to "数字人民币",
        "com.jingdong.app.mall" to "京东",
        "com.jd.jrapp" to "京东",
        "com.sankuai.meituan" to "美团",
        "com.sankuai.meituan.takeoutnew" to "美团",
        "com.xunmeng.pinduoduo" to "拼多多",
        "com.taobao.taobao" to "淘宝",
        "com.ss.android.ugc.aweme" to "抖音",
        "com.ss.android.ugc.aweme.lite" to "抖音",
        "com.icbc" to "工商银行",
        "com.chinamworld.main" to "建设银行",
        "com.android.bankabc" to "农业银行",
        "com.chinamworld.bocmbci" to "中国银行",
        "cmb.pb" to "招商银行",
        "com.cmbchina.ccd.pluto.cmbActivity" to "招商银行掌上生活",
        "com.bankcomm.Bankcomm" to "交通银行",
        "com.bankcomm.maidanba" to "交通银行买单吧",
        "com.yitong.mbank.psbc" to "邮储银行",
        "com.ecitic.bank.mobile" to "中信银行",
        "com.citiccard.mobilebank" to "中信银行动卡空间",
        "com.cebbank.mobile.cemb" to "光大银行",
        "cn.com.spdb.mobilebank.per" to "浦发银行",
        "cn.com.cmbc.newmbank" to "民生银行",
        "com.cib.cibmb" to "兴业银行",
        "com.pingan.paces.ccms" to "平安口袋银行",
        "com.cgbchina.xpt" to "广发银行发现精彩",
        "com.zabank.app" to "众安银行",
        "com.android.mms" to "短信",
        "com.google.android.apps.messaging" to "短信",
        "com.samsung.android.messaging" to "短信",
        "com.huawei.message" to "短信",
        "com.hihonor.mms" to "短信",
        "com.oplus.mms" to "短信",
        "com.coloros.mms" to "短信",
        "com.vivo.message" to "短信",
        "com.xiaomi.mms" to "短信",
        "com.miui.mms" to "短信",
    )

    /**
     * Text containing a verification-code word is rejected by both acceptance paths, and
     * extractNativePreview does not try custom rules on it.
     */
    private val OTP_NOISE_REGEX = Regex("验证码|动态码|校验码")
    /**
     * Removes a trailing claim-the-reward phrase, including its count, from the end of a line.
     * This stops that count from being read as an amount. stripPostCheckoutPromoLines applies it
     * line by line.
     */
    private val TRAILING_LOYALTY_TAIL_REGEX = Regex(
        "[，,。；;！!\\s]*(?:点击|立即|去|点此)?领取\\s*\\d*\\s*(?:个|份|笔)?(?:支付宝|微信|支付|会员|消费)?(?:积分|能量|奖励金|立减金)(?:吧)?[。！!>》\\s]*$",
    )
    /**
     * Tested on the first line only. Outside relaxed mode, a title naming a wallet, membership,
     * points, game, media or service-centre module rejects the text. A title whose text after a
     * separator contains a completion word is exempt.
     */
    private val NON_LEDGER_TITLE_REGEX = Regex(
        "^(?:【[^】]{1,12}】)?[^\\n\\d：:]{0,10}(?:卡包|会员(?!店|商店|超市|卖场)|积分|消费圈|生活号|芭芭农场|农场|蚂蚁森林|蚂蚁庄园|运动|玩赚|福利|权益|(?:积分|金币|京豆|里程|福利|权益|会员|兑换)商城|直播|视频|游戏|蚂蚁保|菜鸟(?!驿站)|客服|安全中心)(?:中心|商城|助手|通知|提醒|号|间|社|官|频道|乐园|大厅)?(?:\\s*[：:\\-—·|]\\s*(?!.*(?:付款成功|支付成功|交易成功|扣款成功|收款到账|退款成功)).*)?$",
    )
    /**
     * Pending, unpaid, failed, closed or cancelled orders are not ledger events and are rejected
     * outside relaxed mode.
     */
    private val UNPAID_OR_FAILED_REGEX = Regex(
        "待付款|等待付款|等待买家付款|未付款|请尽快支付|请在.{0,12}内(?:完成)?支付|支付失败|付款失败|扣款失败|交易失败|交易关闭|订单已?关闭|订单已?取消|取消支付",
    )
    /**
     * Coupon, voucher and subsidy words. The check runs after both scrub passes, so a payment that
     * only lists a coupon deduction with its amount survives, while a leftover coupon mention
     * rejects the text.
     */
    private val GENERALIZED_COUPON_FUND_REGEX = Regex(
        "[^\\s，,。；;：:“”\"''（）()【】]{0,8}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|还款券|免息券|抵扣券|出行券|打车券|外卖券|话费券|流量券|酒店券|机票券|闪购券|神券|好券|礼券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)",
    )
    /**
     * Matches holdings reminders of the form you have ... coupon, red packet, benefit or expiry.
     * The negative lookahead keeps "you have one ... yuan <expense/income>" transaction sentences
     * from matching.
     */
    private val INVENTORY_REMINDER_REGEX = Regex(
        "(?:你|您)有(?!一笔\\s*(?:人民币|CNY|RMB)?\\s*[+-]?\\s*[¥￥]?\\s*[\\d,.]+\\s*元的?(?:转账)?(?:支出|消费|付款|扣款|转出|转账|收款|收入|入账|到账|退款|还款))[^\\n。！!？?]{0,30}(?:红包(?!入账|到账|收款)|券|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|好礼|礼包|礼金|礼品卡|礼遇|新人礼|专属礼|礼券|福利|权益|免单|津贴|失效|到期|过期|待领|待用|可用(?!余额|额度))",
    )
    /**
     * Lottery, expiry, claim, flash-sale, yield, loan-limit, parcel, data-plan and unsubscribe
     * wording. Any hit rejects the text outside relaxed mode, and a hit on a line also stops that
     * line from becoming the merchant.
     */
    private val MARKETING_PROMO_REGEX = Regex(
        "玩赚中心|活动邀请|任务达标|抽奖|立抽|抽最高|赢最高|最高可?(?:抽|赢|减|领|享|得|借)|瓜分|中奖|您的?奖品|奖品|今晚失效|即将失效|已失效|到期失效|过期失效|即将到期|快到期|即将过期|已过期|无门槛|满\\s*\\d+(?:\\.\\d+)?\\s*元?\\s*(?:可用|使用|可抵|抵扣|立减|起用|减|返|赠|抽|送)|请及时使用|尽快使用|如已使用|请忽略|点我|点击领取|立即领取|免费领|待领取|快去领取|去使用|立即使用|限时抢|秒杀|拼团|0元购|免单机会|定金膨胀|膨胀|签到领|达标可领|积分兑|领券|送您一张|获得.{0,12}(?:券|红包|机会|资格)|消费满\\s*\\d|仅差\\s*\\d|低至\\s*\\d|\\d+(?:\\.\\d+)?\\s*折起|到手价|补贴价|降价\\s*\\d|最高可借|可借额度|授信额度|年化收益|七日年化|昨日收益|万份收益|免费保额|赠险|生意兴隆|财源不断|财源广进|已发货|派送中|已签收|取件码|(?:已到达|到达|放至|送至|存入).{0,10}驿站|待取件|套餐余量|剩余流量|通用流量|(?:\\d+(?:\\.\\d+)?\\s*元起)\\s*(?:优惠券|代金券|消费券|立减券|折扣券|住|订|飞|游|抢|享)|(?:送您|赠送您?|送你|免费送).{0,12}(?:优惠券|代金券|消费券|立减券|折扣券|出行券|酒店券|机票券|红包)|真划算|限时特惠|拒收请?回复|退订请?回|回\\s*[A-Za-z0-9]{1,4}\\s*退订|回复\\s*[A-Za-z0-9]{1,4}\\s*(?:退订|拒收)?$",
    )
    /**
     * Completion words. Once one appears anywhere, promo lines after the first line are dropped,
     * because such lines then only advertise rewards for the finished payment.
     */
    private val CHECKOUT_COMPLETION_ANCHOR_REGEX = Regex(
        "付款成功|支付成功|成功付款|交易成功|扣款成功|消费成功|收款成功|成功收款|收款到账|二维码收款到账|转账成功|还款成功|提现成功|充值成功|已存入零钱|已收款|已支付|已付款|已全额退款|退款成功",
    )
    /**
     * Matches only a whole line: a got-a-coupon, points or red-packet line, or a bare claim-now
     * line.
     */
    private val POST_CHECKOUT_PROMO_LINE_REGEX = Regex(
        "^(?:(?:恭喜(?:您|你)?[，,\\s]*)?(?:本单|本次|支付)?(?:获得|赠送|返|得)[^\\n]{0,20}(?:支付券|立减券|优惠券|代金券|消费券|返现券|券|立减金|奖励金|体验金|红包|积分|能量)[^\\n]*|(?:立即领取|点击领取|去领取|快去领取|开心收下)[>》！!\\s]*)$",
    )
    /**
     * A completed repayment overrides the periodic-summary and bill-reminder rejections, so
     * repayment confirmations are still captured.
     */
    private val REPAYMENT_COMPLETED_REGEX = Regex("还款成功|已自动还款|已还款")
    /**
     * Weekly, monthly and yearly statements, summaries, analyses and period totals. The month
     * alternative leaves out day-of-month dates and monthly utility bills, so an ordinary bill
     * payment is not mistaken for a digest.
     */
    private val PERIODIC_SUMMARY_DIGEST_REGEX = Regex(
        "周账单|月账单|月度账单|季度账单|年账单|年度账单|日账单|账单汇总|收款汇总|经营汇总|日汇总|(?:月度|季度|年度|今日|每日|昨日|本周|上周|本月|上月|本季|本年)[^\\n，,。；;]{0,8}(?:汇总|总览|概览|统计|报表)|收款分析|经营分析|账单分析|消费分析|收支分析|资产分析|消费周报|消费月报|消费季报|消费年报|收支周报|收支月报|收支季报|收支年报|记账周报|记账月报|收款日报|收款周报|收款月报|经营日报|经营周报|经营月报|查看更多.{0,10}(?:分析|周报|月报|季报|日报|年报|报表|账单|汇总)|(?:近|最近|过去)\\s*(?:一?周|七天|7天|半个月|一?个月|30天|一?个?季度|一年).{0,16}(?:月付|二维码|经营|商家|累计|共|总计)?(?:收款|消费|支出|入账|收入|账单)|(?:上周|上月|上季度|本季|本季度|本周|本月|今年|本年|昨日|昨天|今日|今天|月度|季度|年度|每日)[^\\n，,。；;]{0,14}(?:(?:二维码|经营|商家|门店)(?:累计|共|合计|总计)?|(?:累计|共|合计|总计))(?:收款|消费|支出|收入|入账|收益|\\d+\\s*笔)|(?:上周|上月|本周|本月|本季|本季度)(?!\\s*\\d)[^\\n\\d，,。；;]{0,10}(?:收款|消费|支出|收入|入账|收益)|(?<!\\d)\\d{4}年度?(?!\\d|\\s*\\d{1,2}月)[^\\n，,。，；;]{0,16}(?:累计|共|合计|总计|全年|年度)(?:收款|消费|支出|收入|入账|收益|账单|汇总)|(?:\\d{4}年)?(?<!\\d)\\d{1,2}月(?!\\s*(?:\\d|[日号]|份?(?:电费|水费|燃气|话费|宽带|物业|房租)))[^\\n，,。；;！!？?]{0,16}(?:二维码|经营|商家|个人|门店)?(?:累计|共|合计|总计)?(?:收款(?!到账|成功)|消费|支出|收入|入账|进账|交易(?!成功|提醒)|账单|月报|汇总)",
    )
    /**
     * Bill-issued, minimum-repayment and due-date reminders. They carry amounts but are not
     * completed transactions.
     */
    private val CREDIT_BILL_REMINDER_REGEX = Regex(
        "(?:本期|当期|本月|\\d{1,2}月)账单.{0,20}(?:应还|最低还款|已出)|月付.{0,8}账单提醒|花呗.{0,8}账单|白条.{0,8}账单|最低还款|距离还款日|最后还款日|到期还款日|还款提醒|账单日提醒",
    )
    /**
     * Payment-service markers. Outside relaxed mode, text from the first PAYMENT_CORE_PACKAGES
     * entry must contain one of them. In matchCustomRegexRules their absence also skips custom
     * rules that have no source filter.
     */
    private val WECHAT_OFFICIAL_CHANNEL_REGEX = Regex(
        "微信支付|微信支付凭证|微信收款助手|微信收款商业版|商家收款(?!码)|服务通知|二维码收款(?!码)|收款到账|微信转账|微信红包|收到红包|已存入零钱|已收款|已全额退款|零钱提现|付款金额|收款金额|支付方式|付款方式|收款方|账单详情|交易详情|收款详情|红包详情|退款详情|(?:当前状态|交易状态|商品说明|商户全称|支付时间|到账时间|交易单号)[：:\\s]",
    )
    /**
     * Account or fund-movement markers that bank package text must contain outside relaxed mode.
     */
    private val BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX = Regex(
        "尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|贷记卡|活期|电子账户|动账通知|动账提醒|交易提醒|消费提醒|扣款通知|扣款提醒|入账通知|入账提醒|还款通知|还款成功|已自动还款|转账成功|支付成功|付款成功|扣款成功|退款成功|已全额退款|账单详情|交易详情|收款详情|退款详情|(?:当前状态|交易状态|交易单号)[：:\\s]",
    )
    /**
     * Completion, deduction or refund wording that e-commerce package text must contain outside
     * relaxed mode.
     */
    private val ECOMMERCE_COMPLETION_REGEX = Regex(
        "支付成功|付款成功|成功付款|交易成功|扣款成功|消费成功|免密支付|自动扣款|月付[^\\n]{0,16}(?:成功|扣款|已付|支付)|白条[^\\n]{0,16}(?:成功|扣款|已付|支付)|极速付|先用后付[^\\n]{0,16}(?:扣款|成功|支付)|退款成功|退款到账|已全额退款|已退款|已原路退回",
    )
    /**
     * Receipt cues: amount labels, completion words, receipt fields, a bracketed payment channel,
     * a foreign symbol or code followed by a digit, or an account word followed within 40
     * characters by a movement verb. In strict mode, loose amounts are scanned only when this
     * matches or isWeChatConciseVoucher holds.
     */
    private val STRICT_VOUCHER_CONTEXT_REGEX = Regex(
        "付款金额|支付金额|实付金额|消费金额|扣款金额|支出金额|收款金额|入账金额|到账金额|退款金额|转账金额|交易金额|微信支付凭证|付款成功|支付成功|成功付款|交易成功|扣款成功|消费成功|自动扣款|免密支付|商家收款(?!码)|收款成功|成功收款|收款到账|二维码收款(?!码)|已收钱|已收款|已存入零钱|已支付|已付款|收到红包|红包入账|红包到账|转账成功|提现成功|提现到账|充值成功|退款成功|退款到账|已全额退款|已退款|已原路退回|原路退回|还款成功|已自动还款|入账成功|到账成功|交易提醒|动账通知|动账提醒|付款方式|支付方式|扣款账户|收款账户|入账账户|收款方|商户名称|商户全称|(?:支付时间|到账时间|交易单号)[：:\\s]|(?:[(（](?:微信支付|支付宝|云闪付|银联|京东支付|美团支付|抖音支付)[)）])|(?:(?:HK\\$|US\\$|[€£])|(?<![A-Za-z])\\$|(?:USD|EUR|GBP|HKD|JPY|CAD|AUD|SGD|CHF|KRW|THB|MYR|TWD|MOP)(?![A-Za-z]))[ \\t]*[+-]?[ \\t]*\\d|(?:尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|贷记卡|活期)[^\\n]{0,40}(?:消费(?!满|券|金(?!额)|返)|扣款|支出|支取|付款|支付(?!宝|方式|券)|转出|转入|入账|存入|收款|到账|代发|工资|结息|退款|退回|还款(?!券|日|提醒))",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Weaker cues added in balanced mode: account change wording, or a bare action verb not
     * preceded by words such as cumulative, maximum, estimated or due.
     */
    private val BALANCED_PAYMENT_CONTEXT_REGEX = Regex(
        "(?:尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|活期)[^\\n]{0,40}(?:变动|发生额)|(?<!累计|最高|预计|最低|满额|单笔|日均|待还|应还|可借|未还)(?:实付|付款|扣款|支出|支取|转出|收款(?!汇总|分析|日报|周报|月报)|转入|入账|到账|存入|提现|退回|退款|已支付|已付款|已收款|扫码付|自动扣费)",
    )
    private val WECHAT_CONCISE_ACTION_REGEX = Regex("微信支付(?:收款|付款)")

    /**
     * Removes label-plus-amount pairs whose amount is not the transaction: balances, credit
     * limits, minimum repayments, coupon and discount deductions, and fees. Amount searches run on
     * the scrubbed text, so a balance printed after the payment is not picked.
     */
    private val SCRUB_INTERFERENCE_REGEX = Regex(
        "(?:可用余额|账户余额|当前余额|余额|可用额度|信用额度|总额度|额度|保额|保障额度|最低还款额|最低还款金额|最低还款|[^\\s，,。；;：:“”\"''（）()【】\\d]{0,6}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|还款券|免息券|抵扣券|出行券|打车券|外卖券|话费券|流量券|酒店券|机票券|闪购券|神券|好券|礼券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)(?:抵扣|立减|优惠|减免|直减)?|随机立减|红包抵扣|立减|优惠|消费满|满减|立抽|抽最高|手续费)[：: \\t]*(?:人民币|CNY|RMB)?[ \\t]*[+-]?[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*元?",
    )
    /**
     * Removes amount-plus-unit pairs where the unit names a coupon, red packet, points, a discount
     * rate, an availability limit, a cap or a coverage amount.
     */
    private val SCRUB_SUFFIX_COUPON_REGEX = Regex(
        "[+-]?[ \\t]*[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*(?:元|块)?[ \\t]*(?:起|无门槛|专属|大额|闪购|通用)?[ \\t]*(?:[^\\s，,。；;：:“”\"''（）()【】\\d]{0,8}(?:券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)|红包(?!入账|到账|收款)|礼包|礼金|好礼|礼券|积分|能量|金币|京豆|淘金币|豆|折(?![算扣])|可用(?!余额|额度)|封顶|保额)",
    )
    /**
     * Used only by the final relaxed pass of extractPrimaryAmount. It drops balances alone, so
     * that pass may still read a coupon or fee amount.
     */
    private val SCRUB_BALANCE_ONLY_REGEX = Regex(
        "(?:可用余额|账户余额|当前余额|余额)[：: \\t]*(?:人民币|CNY|RMB)?[ \\t]*[+-]?[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*元?",
    )

    /**
     * Amount right after an action word or amount label, with an optional currency word or code, a
     * sign in group 1, a symbol, and the number in group 2. The lookbehind skips cumulative,
     * maximum, estimated and due values. The final lookahead skips numbers followed by another
     * yuan unit, a coupon or points unit, or a starting-from marker.
     */
    private val EXPLICIT_ACTION_AMOUNT_REGEX = Regex(
        "(?<!累计|最高|预计|最低|满额|单笔|日均|待还|应还|可借|未还)(?:(?:付款|实付|消费(?!满|券|金(?!额)|返)|支付(?!宝|方式|券)|扣款|支出|支取|转出|转入|转账|收款(?!方|人|码)|收到|收入|入账|到账|存入|代发(?:工资)?|工资|结息|充值|还款(?!券|日|提醒)|提现|退回|退款)(?:金额|成功|到账)?(?:[（(][^）)\\n]{1,16}[)）])?|交易金额|入账金额|支付金额)[：:\\s]*(?:人民币|CNY|RMB|美元|USD|港币|港元|HKD|欧元|EUR|英镑|GBP|日元|JPY)?[ \\t]*([+-])?[ \\t]*(?:HK\\$|US\\$|[¥￥$€£])?[ \\t]*(?:USD|HKD|EUR|GBP|JPY|CNY|RMB)?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])(?:[ \\t]*(?:元|美元|港币|港元|欧元|英镑|日元))?(?![ \\t]*元|[ \\t]*(?:起|无门槛|专属|大额|闪购|通用)?[ \\t]*(?:[^\\s，,。；;：:“”\"''（）()【】\\d]{0,8}(?:券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)|红包(?!入账|到账|收款)|礼包|礼金|好礼|礼券|积分|能量|金币|京豆|淘金币|豆|折(?![算扣])|可用(?!余额|额度)|封顶|保额)|起(?!点))",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Foreign symbol or ISO code with a sign before it (group 1) or after it (group 2); the number
     * is group 3. A bare dollar sign must not follow a letter, and a code must not be followed by
     * one, so words that contain a code are not matched.
     */
    private val FOREIGN_CURRENCY_AMOUNT_REGEX = Regex(
        "([+-])?[ \\t]*(?:HK\\$|US\\$|[€£]|(?<![A-Za-z])\\$|(?:USD|HKD|EUR|GBP|JPY|CAD|AUD|SGD|CHF|KRW|THB|MYR|TWD|MOP)(?![A-Za-z]))[ \\t]*([+-])?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Number placed before its unit and action word, as in "there is one <amount> yuan expense".
     * Group 1 is the sign and group 2 the number.
     */
    private val AMOUNT_BEFORE_ACTION_REGEX = Regex(
        "(?:有一笔|发生一笔|完成一笔|新增一笔)\\s*(?:人民币|CNY|RMB|美元|USD|港币|港元|HKD|欧元|EUR|英镑|GBP|日元|JPY)?\\s*([+-])?\\s*(?:HK\\$|US\\$|[¥￥$€£])?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])\\s*(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:转账)?(?:支出|消费|付款|扣款|转出|转账|收款(?!方|人|码)|收入|入账|到账|退款|还款)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Yuan symbol with a sign before it (group 1) or after it (group 2); group 3 is the number.
     */
    private val AMOUNT_AFTER_SYMBOL = Regex(
        "(?:([+-])[ \\t]*[¥￥]|[¥￥][ \\t]*([+-])?)[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])",
    )
    /**
     * An explicit sign and exactly two decimals, such as -35.00, are taken as an amount even
     * without a symbol.
     */
    private val SIGNED_DECIMAL_AMOUNT_REGEX = Regex(
        "([+-])[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{2})(?![\\d.])",
    )
    /**
     * Number followed by a currency word. A following starting-from marker is excluded unless it
     * forms the word for starting point.
     */
    private val AMOUNT_BEFORE_YUAN = Regex(
        "((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])[ \\t]*(?:元|美元|港币|港元|欧元|英镑|日元)(?!起(?!点))",
    )
    /**
     * A whole line that is only an amount. It needs a sign or yuan symbol, or else a trailing yuan
     * word, and decimals are required in both forms.
     */
    private val STRICT_STANDALONE_LINE_REGEX = Regex(
        "^(?:([+-])[ \\t]*[¥￥]?|[¥￥][ \\t]*([+-])?)[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元?$|^([+-])?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元$",
    )
    /**
     * Sign and symbol are optional here, so a bare line such as 12.50 counts in relaxed mode.
     */
    private val RELAXED_STANDALONE_LINE_REGEX = Regex(
        "^(?:([+-])[ \\t]*[¥￥]?|[¥￥][ \\t]*([+-])?)?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元?$",
    )

    /**
     * Refund wording makes the text income in detectIsIncome, unless a transfer cue or a lone
     * expense sign has already decided the direction.
     */
    private val REFUND_CUE_REGEX = Regex(
        "退款成功|退款到账|已全额退款|已退款|退货退款|已原路退回|原路退回|款项已?退回|已退回|退回(?:至|到|零钱|账户|卡|原支付)|退款.{0,12}(?:到账|退回|原路)",
    )
    /**
     * Card repayment, withdrawal and moves into savings products are transfers between own
     * accounts and never count as income.
     */
    private val TRANSFER_CUE_REGEX = Regex(
        "信用卡还款|零钱提现|提现到|提现至|转入余额宝|转入零钱通|向.{1,20}转账.*转入|储蓄卡向.*转账",
    )
    /**
     * Unit followed by an income verb, as in <amount> yuan received; decides income once no
     * earlier cue has decided.
     */
    private val INCOME_AMOUNT_BEFORE_CUE_REGEX = Regex(
        "(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:转账)?(?:收款(?!方|人|码)|收入|入账|到账|退款)",
    )
    /**
     * Unit followed by an expense verb; decides expense once no earlier cue has decided.
     */
    private val EXPENSE_AMOUNT_BEFORE_CUE_REGEX = Regex(
        "(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:支出|消费|付款|扣款|转出|支付)",
    )
    /**
     * Completion words that mark an expense in detectIsIncome when no earlier cue decided the
     * direction.
     */
    private val EXPLICIT_EXPENSE_COMPLETION_REGEX = Regex(
        "付款成功|支付成功|成功付款|消费成功|扣款成功|已支付|已付款",
    )
    /**
     * Incoming-money notices: merchant collection, QR collection, received red packets, and
     * transfers in other than to savings products.
     */
    private val EXPLICIT_INCOMING_NOTICE_REGEX = Regex(
        "商家收款(?!码)|二维码收款(?!码)|收款到账|收款成功|成功收款|已收款|已收钱|已存入零钱|收到红包|红包入账|红包到账|转入(?!余额宝|零钱通)",
    )
    /**
     * Broad income words. In detectIsIncome they count only when the text has no payee field or
     * when an income sign was seen.
     */
    private val INCOME_CUE_REGEX = Regex(
        "收款(?!方|人|码)|收到|转入(?!余额宝|零钱通)|已存入零钱|已收款|已收钱|收入|代发(?:工资)?|工资|奖金|退款到账|收益|红包入账|红包到账|入账",
    )
    /**
     * A payee field means the text describes paying someone, so a bare income word is not enough
     * to call the text income.
     */
    private val PAYEE_FIELD_REGEX = Regex(
        "(?:收款方|收款人|商户名称|商户全称|商户)[：:\\s]",
    )
    /**
     * Group 1 is the value after a payment-method or account label, up to punctuation or a line
     * break.
     */
    private val ACCOUNT_FIELD_REGEX = Regex(
        "(?:支付方式|付款方式|扣款账户|交易方式|收款账户|入账账户|提现到|提现至)[：:\\s]*([^\\n，,。；;]+)",
    )
    /**
     * Captures up to 12 non-separator characters before a card-tail word together with the four
     * digits after it.
     */
    private val CARD_TAIL_REGEX = Regex(
        "([^\\s，,。；;：:]{0,12}(?:尾号|末四位)(?:为|是)?\\s*\\d{4})",
    )
    /**
     * Bank and wallet product names. extractAccount1Preview combines the first one found with a
     * card tail.
     */
    private val BANK_NAME_REGEX = Regex(
        "(招商银行|工商银行|建设银行|农业银行|中国银行|交通银行|邮储银行|中信银行|光大银行|浦发银行|民生银行|兴业银行|平安银行|华夏银行|广发银行|北京银行|上海银行|宁波银行|江苏银行|浙商银行|招行|工行|建行|农行|中行|交行|邮储|余额宝|零钱通|花呗|白条)",
    )
    /**
     * Explicit merchant field, the first source extractMerchantPreview tries.
     */
    private val EXPLICIT_MERCHANT_REGEX = Regex(
        "(?:收款方|商户名称|商户全称|商户|商品说明|交易对象|摘要)[：:\\s]+([^\\n，,。；;]+)",
    )
    /**
     * SMS form "at <merchant> spent", with an optional date and time. The lazy 2–24 character
     * capture stops at the first spend verb, and the lookbehind skips the 在 that is part of 正在.
     */
    private val SMS_AT_MERCHANT_REGEX = Regex(
        "(?:(?<!正)在|于(?:\\d{1,2}月)?\\d{1,2}日(?:\\s*\\d{1,2}(?::|时)\\d{1,2}分?)?在)([^\\n，,。；;]{2,24}?)(?:消费|支付|扣款)",
    )
    /**
     * (?![您你]) skips "向您转账" and "向你转账", and digits are excluded from the captured name.
     */
    private val TRANSFER_TARGET_REGEX = Regex(
        "向(?![您你])([^\\n，,。；;0-9]{1,16})转账",
    )

    /**
     * A leading bracketed sender tag is removed before a line is tested as a merchant.
     */
    private val BRACKET_HEADER_REGEX = Regex("^【[^】]+】")
    /**
     * A line that holds only an amount cannot be a merchant.
     */
    private val PURE_AMOUNT_LINE_REGEX = Regex(
        "^(?:[+-]?\\s*(?:HK\\$|US\\$|[¥￥$€£])?\\s*[+-]?\\s*|(?:USD|HKD|EUR|GBP|JPY)\\s+)\\d[\\d,]*(?:\\.\\d+)?\\s*(?:元|美元|港币|港元|欧元|英镑|日元)?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Field lines such as payment method, time, order number, status, balance or discount are
     * never merchants. A 商品 label directly followed by 说明 and a colon with a value is exempt,
     * since that line names the item.
     */
    private val METADATA_LINE_PREFIX_REGEX = Regex(
        "^(?:支付方式|付款方式|扣款账户|交易方式|收款账户|入账账户|收单机构|清算机构|服务商|商品(?!说明\\s*[：:]\\s*\\S)|商品名称|商品详情|交易时间|支付时间|创建时间|到账时间|订单号|交易单号|商户单号|流水号|凭证号|当前状态|交易状态|账单分类|备注|转账备注|收款方备注|可用余额|账户余额|当前余额|余额|优惠|立减|随机立减|红包抵扣)",
    )
    /**
     * Narrative sentences of the form "there is one <amount> expense", which name no merchant.
     */
    private val GENERIC_NARRATIVE_LINE_REGEX = Regex(
        "^(?:你|您)?(?:刚)?(?:有一笔|发生一笔|完成一笔|新增一笔).*的?(?:支出|消费|付款|扣款|转出|收款|收入|入账|到账|退款).*$",
    )
    /**
     * Lines that open with a greeting or an account or card word are bank headers, not merchants.
     */
    private val CARD_HEADER_LINE_REGEX = Regex(
        "^(?:尊敬的[^，,：:]*[，,：:\\s]*)?(?:您的?|本行)?(?:尾号|末四位|账户|卡号|借记卡|储蓄卡|信用卡|银行卡|活期账户|电子账户)",
    )
    /**
     * Lines that combine a card word with a movement verb are bank narratives, not merchants.
     */
    private val CARD_ACTION_LINE_REGEX = Regex(
        "(?:尾号|末四位|借记卡|储蓄卡|信用卡|银行卡).*(?:消费|付款|支付|扣款|支出|转出|转账|收款|收到|收入|入账|到账|存入|还款|提现|退回|退款)",
    )
    /**
     * Amount written with a yuan symbol or a yuan unit inside a line. It is removed so the rest of
     * the line can serve as the merchant.
     */
    private val INLINE_AMOUNT_TOKEN_REGEX = Regex(
        "(?:人民币|CNY|RMB)?\\s*[+-]?\\s*(?:[¥￥]\\s*\\d[\\d,]*(?:\\.\\d+)?\\s*元?|\\d[\\d,]*(?:\\.\\d+)?\\s*元)",
    )
    /**
     * Strips runs of channel names, status words, amount labels and punctuation from both ends of
     * a line, and leaves the middle. It runs after the amounts are gone, so what remains is the
     * merchant text.
     */
    private val EDGE_GENERIC_PHRASE_REGEX = Regex(
        "^(?:[\\s：:，,。；;·\\-—]|微信支付|微信|支付宝通知|支付宝|云闪付通知|云闪付|抖音支付|数字人民币|支付助手|" +
            "二维码收款到账|收款到账|付款成功|支付成功|交易成功|扣款成功|收款成功|退款成功|还款成功|" +
            "已自动还款|已还款|已原路退回|原路退回|" +
            "付款金额|实付金额|消费金额|订单金额|交易金额|入账金额|支付金额|" +
            "付款|实付|消费|支付|收款|扣款|入账|到账)+|" +
            "(?:[\\s：:，,。；;·\\-—]|微信支付|微信|支付宝通知|支付宝|云闪付通知|云闪付|抖音支付|数字人民币|支付助手|" +
            "二维码收款到账|收款到账|付款成功|支付成功|交易成功|扣款成功|收款成功|退款成功|还款成功|" +
            "已自动还款|已还款|已原路退回|原路退回|" +
            "付款金额|实付金额|消费金额|订单金额|交易金额|入账金额|支付金额|" +
            "付款|实付|消费|支付|收款|扣款|入账|到账)+$",
    )
    /**
     * Whole-title form <channel or notice name> <separator> <status>. Such titles name no
     * merchant.
     */
    private val COMPOUND_MODULE_STATUS_REGEX = Regex(
        "^(?:支付助手|微信支付|微信|支付宝通知|支付宝|云闪付通知|云闪付|数字人民币|抖音支付|京东支付|美团支付|玩赚中心|消息通知|消息中心|交易提醒|动账通知|动账提醒|消费提醒|消费通知|付款通知|付款提醒|收款通知|收款提醒|服务通知|服务提醒|账户通知|账户变动提醒|账单提醒|还款提醒|入账通知|扣款通知|转账通知|退款通知)\\s*[：:\\-—·|]\\s*(?:付款成功|支付成功|交易成功|扣款成功|消费成功|收款成功|收款到账|二维码收款到账|转账成功|退款成功|还款成功|充值成功|提现成功|入账成功|到账成功|已支付|已付款|已收款|消费提醒|动账提醒|动账通知|交易提醒|付款通知|收款通知|还款提醒|账单提醒|活动邀请|任务达标提醒|消息通知)$",
    )
    /**
     * Labels that are never a merchant when they form a whole line. isGenericTitleOrStatus also
     * checks both sides of a separator against them.
     */
    private val GENERIC_MERCHANT_NOISE_TOKENS = setOf(
        "微信支付",
        "微信",
        "微信红包",
        "微信转账",
        "微信卡包",
        "微信会员",
        "微信运动",
        "微信游戏",
        "视频号",
        "支付宝",
        "支付宝通知",
        "支付宝卡包",
        "支付宝会员",
        "支付宝积分",
        "支付宝运动",
        "支付宝生活号",
        "卡包",
        "消费圈",
        "生活号",
        "芭芭农场",
        "蚂蚁森林",
        "蚂蚁庄园",
        "蚂蚁保",
        "菜鸟",
        "会员中心",
        "积分商城",
        "福利中心",
        "权益中心",
        "客服中心",
        "安全中心",
        "云闪付",
        "云闪付通知",
        "数字人民币",
        "抖音支付",
        "抖音月付",
        "京东支付",
        "美团支付",
        "多多支付",
        "自动识别",
        "短信",
        "支付助手",
        "玩赚中心",
        "消息通知",
        "消息中心",
        "交易提醒",
        "动账通知",
        "动账提醒",
        "消费提醒",
        "消费通知",
        "付款通知",
        "付款提醒",
        "收款通知",
        "收款提醒",
        "服务通知",
        "服务提醒",
        "账户通知",
        "账户变动提醒",
        "账单详情",
        "交易详情",
        "收款详情",
        "红包详情",
        "退款详情",
        "账单提醒",
        "还款提醒",
        "账单日提醒",
        "入账通知",
        "入账提醒",
        "扣款通知",
        "扣款提醒",
        "转账通知",
        "退款通知",
        "活动邀请",
        "任务达标提醒",
        "支付成功",
        "交易成功",
        "付款成功",
        "扣款成功",
        "消费成功",
        "收款成功",
        "转账成功",
        "退款成功",
        "还款成功",
        "充值成功",
        "提现成功",
        "入账成功",
        "到账成功",
        "已支付",
        "已付款",
        "已收款",
        "已收钱",
        "已存入零钱",
        "已全额退款",
        "商家收款",
        "二维码收款到账",
        "收款到账",
        "收单机构",
        "清算机构",
        "服务商",
        "商品",
        "商户全称",
        "商户名称",
        "商品说明",
        "支付说明",
    )

    /**
     * Default strictness for extraction calls that pass none; loadConfig and saveConfig overwrite
     * it. Strict is used until a config has been loaded.
     */
    @Volatile
    private var lastKnownStrictness: String = STRICTNESS_STRICT

    /**
     * Rules used by extractNativePreview and extractStructuredAmounts when no hit is passed in;
     * kept in step with the stored config by loadConfig and saveConfig.
     */
    @Volatile
    private var lastKnownCustomRegexRules: List<NativeCustomRegexRule> = emptyList()

    @Volatile
    private var lastKnownExcludedKeywords: List<String> = emptyList()

    /**
     * Single monitor for the fingerprints, the in-flight map, the config snapshot and every
     * read-modify-write of the preferences file.
     */
    private val lock = Any()
    /**
     * LinkedHashMap keeps insertion order. Neither this map nor the list below is thread-safe by
     * itself.
     * The map is keyed by trimmed captureId and guarded by lock.
     */
    private val inFlightCaptures = LinkedHashMap<String, InFlightCaptureState>()
    /**
     * Fingerprints seen within DEDUP_WINDOW_MS, in insertion order. The dedup loop scans from the
     * oldest, so the first matching payment decides.
     */
    private val recentFingerprints = ArrayList<Fingerprint>()

    /**
     * normalizeCustomRegexRules stops after this many valid rules.
     */
    private const val MAX_CUSTOM_REGEX_RULES = 50
    /**
     * Longer patterns are rejected before any scanning.
     */
    private const val MAX_CUSTOM_REGEX_PATTERN_LEN = 500
    /**
     * Input is cut to this many code points before any custom pattern runs, which bounds matching
     * time.
     */
    private const val MAX_CUSTOM_REGEX_INPUT_LEN = 2000
    /**
     * parsePositiveDecimalFormatted rejects amounts above this bound, and implied gross amounts
     * above it are not used.
     */
    private val MAX_AMOUNT_DECIMAL = BigDecimal("88888888888.00")

    // Digit grouping in threes or fours, up to four decimals.
    private val CUSTOM_DIGIT_EXTRACTOR_REGEX = Regex(
        "(?<![\\d.,])((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
    )
    /**
     * A minus counts only at the start of the text or after a currency symbol or space, and only
     * when a digit or symbol follows. A hyphen inside a date or an ID is therefore not a sign.
     */
    private val CUSTOM_NEG_SIGN_REGEX = Regex("(?:^|[¥￥$€£\\s])-(?=\\s*[¥￥$€£\\d])")
    /**
     * Same rule as the minus sign, for an explicit plus.
     */
    private val CUSTOM_POS_SIGN_REGEX = Regex("(?:^|[¥￥$€£\\s])\\+(?=\\s*[¥￥$€£\\d])")
    /**
     * Order, original or item-total label; group 1 is read as the gross amount.
     */
    private val CUSTOM_ORDER_GROSS_LABEL_REGEX = Regex(
        "(?:订单金额|商品金额|商品总价|应付金额|原价|消费金额)[：:\\s]*[+-]?[¥￥$€£]?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Actually-paid or after-discount label; group 1 is read as the net amount.
     */
    private val CUSTOM_NET_PAID_LABEL_REGEX = Regex(
        "(?:实付|实际支付|实扣|实际扣款|支付金额|付款金额|扣款金额|折后(?:实付|金额|价)?|补贴后(?:实付|金额)?|券后(?:实付|金额|价)?|优惠后(?:实付|金额)?)(?:金额)?[：:\\s]*[+-]?[¥￥$€£]?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A title that is only a bank name or a bank app brand. Such a title is generic, and as a
     * merchant it normalizes to empty.
     */
    private val BARE_BANK_SENDER_TITLE_REGEX = Regex(
        "^(?:(?:中国)?(?:招商|工商|建设|农业|中国|交通|邮储|邮政储蓄|中信|光大|浦发|民生|兴业|平安|华夏|广发|浙商|渤海|恒丰|北京|上海|江苏|宁波|南京|杭州|徽商|众安|微众|网商)银行(?:信用卡|掌上生活|买单吧|动卡空间|发现精彩|口袋银行|缤纷生活)?|掌上生活|买单吧|动卡空间|发现精彩|平安口袋银行|缤纷生活)$",
    )
    /**
     * First discount or coupon deduction followed by an amount; group 1 is the discount.
     */
    private val DISCOUNT_CLUE_AMOUNT_REGEX = Regex(
        "(?:优惠|立减|随机立减|红包抵扣|[^\\s，,。；;：:“”\"''（）()【】\\d]{0,6}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|立减金(?!额)|消费金(?!额)|奖励金|福利金|鼓励金|津贴)(?:抵扣|立减|优惠|减免|直减)?)[：: \\t]*[+-]?[¥￥]?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])[ \\t]*元?",
    )
    /**
     * Detail-page title words; one of the three checks in isItemOnlyDetailText.
     */
    private val DETAIL_PAGE_TITLE_CUE_REGEX = Regex("账单详情|交易详情|收款详情|红包详情|退款详情")
    /**
     * An explicit payee or merchant field with a value. Its presence means a detail page names the
     * counterparty.
     */
    private val DETAIL_EXPLICIT_MERCHANT_CUE_REGEX = Regex(
        "(?:收款方|收款方全称|商户名称|商户全称|商户|对方账户|交易对象)[：:\\s]+\\S",
    )
    /**
     * Item description field with a value. On a detail page without a merchant field, this is the
     * line extractMerchantPreview will likely return.
     */
    private val DETAIL_ITEM_ONLY_CUE_REGEX = Regex("(?:商品说明|商品名称|商品详情)[：:\\s]+\\S")

    /**
     * Compares merchant names after normalizeMerchantForDedup. An empty side matches anything;
     * otherwise equality or containment either way, ignoring case. Example: "Star" and "star cafe"
     * normalize to "star" and "star cafe", and the second contains the first, so they are
     * compatible.
     */
    private fun areMerchantsCompatible(first: String, second: String): Boolean {
        val normalizedFirst = normalizeMerchantForDedup(first)
        val normalizedSecond = normalizeMerchantForDedup(second)
        return normalizedFirst.isEmpty() || normalizedSecond.isEmpty() || normalizedFirst == normalizedSecond ||
            normalizedFirst.contains(normalizedSecond) || normalizedSecond.contains(normalizedFirst)
    }

    /**
     * Within one package, two names also count as compatible when either text is an item-only
     * detail page, where the merchant preview is really an item name.
     */
    private fun areMerchantsCompatibleForSamePackage(
        merchant: String,
        rawText: String,
        otherMerchant: String,
        otherRawText: String,
    ): Boolean {
        if (areMerchantsCompatible(merchant, otherMerchant)) return true
        return isItemOnlyDetailText(rawText) || isItemOnlyDetailText(otherRawText)
    }

    /**
     * When both sides have a net amount they must be equal; fingerprint net 45.00 against new net
     * 50.00 is a different payment even if 50.00 is among the shared candidates. Without both
     * nets, a shared candidate counts only when neither side carries a discount.
     */
    private fun areStructuredAmountsSamePayment(fingerprint: Fingerprint, amounts: StructuredEventAmounts): Boolean {
        val netAmount = fingerprint.netAmount
        val netFormatted = amounts.netFormatted
        if (netAmount != null && netFormatted != null) {
            return netAmount == netFormatted
        }
        // Without net or discount information, any shared candidate amount counts as the same payment.
        if (fingerprint.discountAmount == null && amounts.discountFormatted == null &&
            amounts.candidateAmounts.isNotEmpty()
        ) {
            return fingerprint.amounts.any { amounts.candidateAmounts.contains(it) }
        }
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
        // A discount counts as new when the fingerprint had none, or when the new gross amount
        // differs from the stored gross.
        val addsDiscount = amounts.discountFormatted != null && (fingerprint.discountAmount == null ||
            (amounts.grossFormatted != null && amounts.grossFormatted != fingerprint.grossAmount))
        if (addsDiscount) return true
        val previousMerchant = normalizeMerchantForDedup(fingerprint.merchant)
        val newMerchant = normalizeMerchantForDedup(merchant)
        // A merchant counts as new when none was known, when the new name extends the old one
        // (e.g. "cafe" to "cafe downtown"), or when the old text was an item-only detail page and
        // the new one is not.
        val addsMerchant = newMerchant.isNotEmpty() && (previousMerchant.isEmpty() ||
            (newMerchant != previousMerchant && newMerchant.contains(previousMerchant)) ||
            (newMerchant != previousMerchant && isItemOnlyDetailText(fingerprint.rawText) && !isItemOnlyDetailText(rawText)))
        if (addsMerchant) return true
        // An account hint counts as new only when it is concrete and the stored one is empty or a
        // generic wallet word.
        val newAccountHint = accountHint?.trim().orEmpty()
        if (newAccountHint.isNotEmpty() && !isGenericGatewayAccountHint(newAccountHint)) {
            val previousAccountHint = fingerprint.accountHint?.trim().orEmpty()
            if (previousAccountHint.isEmpty() || isGenericGatewayAccountHint(previousAccountHint)) return true
        }
        return false
    }

    /**
     * Appends one entry under lock. Unparsable stored JSON is replaced by a fresh array that holds
     * only the new entry.
     */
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
            // commit writes synchronously, so a consumer running right after this call reads the
            // new entry.
            prefs.edit().putString(queueKey, next.toString()).commit()
        }
    }

    /**
     * Removes the whole key before parsing, so each entry is returned at most once even if parsing
     * later fails. A missing key gives an empty list, and array elements that are not objects are
     * skipped.
     */
    private fun consumeJson(context: Context, queueKey: String): List<JSONObject> {
        synchronized(lock) {
            val prefs = prefs(context)
            val raw = prefs.getString(queueKey, null) ?: return emptyList()
            prefs.edit().remove(queueKey).commit()
            val array = parseArray(raw)
            val result = mutableListOf<JSONObject>()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { result.add(it) }
            }
            return result
        }
    }

    /**
     * Tests currencies in a fixed order and falls back to the yuan sign, so a return of "¥" does
     * not show whether yuan was written explicitly. The Hong Kong test runs before the dollar test
     * because its symbol contains "$". A bare "$" counts only when it does not follow a letter and
     * a digit comes after it.
     */
    private fun detectCurrencySymbol(text: String): String {
        if (Pattern.compile("(?:HK\\$|HKD|港币|港元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "HK$"
        if (Pattern.compile("(?:US\\$|USD|美元|(?<![A-Za-z])\\$\\s*\\d)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "$"
        if (Pattern.compile("(?:EUR|€|欧元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "€"
        if (Pattern.compile("(?:GBP|£|英镑)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "£"
        if (Pattern.compile("(?:JPY|JP¥|日元)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return "JP¥"
        return "¥"
    }

    /**
     * Text wins over the rule's ISO code when it names a foreign currency or explicitly names
     * yuan. Example: text "USD" gives "$"; text "abc" with code "EUR" falls through to "€"; an
     * unknown code gives "¥".
     */
    private fun currencySymbolForCodeOrText(text: String?, code: String): String {
        if (!text.isNullOrBlank()) {
            // " 1" is appended so a text holding only "$" satisfies the dollar alternative, which
            // needs a digit after the sign.
            val detected = detectCurrencySymbol("$text 1")
            if (detected != "¥") return detected
            if (Pattern.compile("(?:人民币|CNY|RMB|[¥￥])", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(text).find()) return detected
        }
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
     * Applies ordered cues, and the first decisive one wins. Transfer cues always mean not income.
     * An expense sign without an income sign also means not income. After that come refund,
     * unit-then-income verb, unit-then-expense verb, expense completion, incoming notice, and
     * generic income words. Example: "-20.00" with refund wording returns false at the sign check,
     * before refund is tested.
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
            if (!PAYEE_FIELD_REGEX.containsMatchIn(text)) return true
            if (hasIncomeSignal) return true
        }
        // No cue decided, so the signs alone settle it: income only with a plus sign and no minus
        // sign.
        return hasIncomeSignal && !hasExpenseSignal
    }

    /**
     * An explicit account field wins. Otherwise a bank name is joined with a card tail when the
     * tail text does not already contain it; with only one of them, that one is returned; with
     * neither, null.
     */
    private fun extractAccount1Preview(text: String): String? {
        val accountMatch = ACCOUNT_FIELD_REGEX.find(text)
        if (accountMatch != null) {
            val account = accountMatch.groupValues[1].trim()
            if (account.isNotEmpty()) return account
        }
        val cardTail = CARD_TAIL_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()
        val bankName = BANK_NAME_REGEX.find(text)?.groupValues?.getOrNull(1)?.trim()
        if (bankName != null && cardTail != null && !cardTail.contains(bankName)) {
            return bankName + cardTail
        }
        return cardTail ?: bankName
    }

    private fun extractAmounts(text: String, strictMode: String = lastKnownStrictness, legacyCustomRegex: String? = null, hit: CustomRegexNativeHit? = null): Set<String> {
        return extractStructuredAmounts(text, strictMode, legacyCustomRegex, hit).candidateAmounts
    }

    /**
     * Only the first discount clue in the text is used; null when none parses to a positive amount
     * within bounds.
     */
    private fun extractDiscountFormatted(text: String): String? {
        val regex = DISCOUNT_CLUE_AMOUNT_REGEX.find(text) ?: return null
        return parsePositiveDecimalFormatted(regex.groupValues.getOrNull(1))
    }

    /**
     * Merchant priority: explicit field, then the SMS at-merchant form, then a transfer target
     * prefixed with a transfer-to label, then the first line that survives every filter. The
     * result is capped at 40 characters, and it is empty when no line qualifies.
     */
    private fun extractMerchantPreview(text: String, lines: List<String>): String {
        val accountPreview = extractAccount1Preview(text)
        val explicitMerchant = EXPLICIT_MERCHANT_REGEX.find(text)?.groupValues?.get(1)?.trim()
        if (!explicitMerchant.isNullOrBlank() && !isGenericTitleOrStatus(explicitMerchant)) return explicitMerchant.take(40)
        val smsMerchant = SMS_AT_MERCHANT_REGEX.find(text)?.groupValues?.get(1)?.trim()
        if (!smsMerchant.isNullOrBlank() && !isGenericTitleOrStatus(smsMerchant)) return smsMerchant.take(40)
        val transferTarget = TRANSFER_TARGET_REGEX.find(text)?.groupValues?.get(1)?.trim()
        if (transferTarget != null) return "转账给$transferTarget".take(40)
        for (raw in lines) {
            val line = raw.replace(BRACKET_HEADER_REGEX, "").trim()
            if (line.isEmpty() || isGenericTitleOrStatus(line)) continue
            if (PURE_AMOUNT_LINE_REGEX.containsMatchIn(line)) continue
            // A line that is nothing but a label-plus-amount pair, such as a balance, becomes
            // empty here and is skipped.
            val restAfterAmount = line.replace(SCRUB_INTERFERENCE_REGEX, "").trim()
            if (restAfterAmount.isEmpty()) continue
            if (METADATA_LINE_PREFIX_REGEX.containsMatchIn(line)) continue
            if (isBankCardNarrativeWithoutMerchant(line)) continue
            var merchant = line
            // A line that holds an amount is cleaned of interference, coupon amounts, inline
            // amounts and edge phrases. The cleaned rest becomes the merchant only if it still
            // passes the generic and narrative checks.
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
            // Skips a line that only repeats the account preview, such as a bank name plus card
            // tail.
            if (accountPreview != null && merchant == accountPreview) continue
            return merchant.take(40)
        }
        return ""
    }

    /**
     * Array elements that are not objects are skipped. Any parse error discards all rules rather
     * than keeping part of them. Every pattern is validated and compiled again through
     * normalizeCustomRegexRules.
     */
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

    /**
     * Null group indexes and an empty source filter are left out. The compiled pattern is not
     * stored, so loading compiles it again.
     */
    private fun customRegexRulesToJson(rules: List<NativeCustomRegexRule>): JSONArray {
        val arr = JSONArray()
        for (rule in rules) {
            val obj = JSONObject()
            obj.put("id", rule.id)
            obj.put("name", rule.name)
            obj.put("enabled", rule.enabled)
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

  /**
   * A known package gives its friendly name, and any other non-empty package name is returned
   * unchanged. The text heuristics below run only when the package name is empty, and the last
   * fallback is the generic auto-detect label.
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
      // A card tail, or a bracketed sender naming a bank, credit union or credit card, marks the
      // text as SMS.
      Pattern.compile("尾号\\d{4}|【[^】]{0,12}(?:银行|农信|信用社|信用卡|邮储)").matcher(sourceApp).find() -> "短信"
      else -> "自动识别"
    }
  }

  /**
   * Picks the signed amount of the transaction. Amounts tied to an action word win; the strictness
   * decides whether bare symbol, currency, signed and per-line amounts are also searched.
   */
  private fun extractPrimaryAmount(text: String, structuredFields: List<String>, strictness: String): ExtractedAmount? {
    // Scrubbing removes balance, limit, coupon and fee amounts, so the first numeric match is the
    // transaction amount. The unscrubbed text is still used for the context tests below.
    val withoutInterference = SCRUB_INTERFERENCE_REGEX.replace(text, " ")
    val scrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(withoutInterference, " ")
    // Action-word amounts are taken whatever the strictness. Example: with payment ¥12.50 followed
    // by balance 300.00, the balance pair is scrubbed and 12.50 is returned with neither sign set.
    for (regex in listOf(EXPLICIT_ACTION_AMOUNT_REGEX, AMOUNT_BEFORE_ACTION_REGEX)) {
      val match = regex.find(scrubbed) ?: continue
      val sign = match.groupValues.getOrNull(1) ?: ""
      val amount = parsePositiveDecimalFormatted(match.groupValues.getOrNull(2))
      if (amount != null) return ExtractedAmount(amount, sign == "-", sign == "+")
    }
    // The voucher test reads the unscrubbed text, because the scrub passes can remove cue words
    // that sit next to amounts.
    val voucherContext = STRICT_VOUCHER_CONTEXT_REGEX.containsMatchIn(text) || isWeChatConciseVoucher(structuredFields, text)
    // Example: strict text with a bare ¥12.00 and no receipt cue skips every loose scan and
    // returns null. extractNativePreview then retries in relaxed mode.
    val scanLooseAmounts = when (strictness) {
      STRICTNESS_STRICT -> voucherContext
      STRICTNESS_BALANCED -> voucherContext || BALANCED_PAYMENT_CONTEXT_REGEX.containsMatchIn(text)
      else -> true
    }
    if (scanLooseAmounts) {
      // Loose scans run in a fixed order, first match wins: yuan symbol, foreign currency, signed
      // two-decimal number, number plus unit (not in strict mode), then whole-line amounts.
      val symbolMatch = AMOUNT_AFTER_SYMBOL.find(scrubbed)
      if (symbolMatch != null) {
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
      // A bare number-plus-yuan-word amount is never taken in strict mode, even when a voucher cue
      // is present.
      if (strictness != STRICTNESS_STRICT) {
        val yuanMatch = AMOUNT_BEFORE_YUAN.find(scrubbed)
        if (yuanMatch != null) {
          val amount = parsePositiveDecimalFormatted(yuanMatch.groupValues.getOrNull(1))
          if (amount != null) return ExtractedAmount(amount, false, false)
        }
      }
      val relaxed = strictness == STRICTNESS_RELAXED
      val lineRegex = if (relaxed) RELAXED_STANDALONE_LINE_REGEX else STRICT_STANDALONE_LINE_REGEX
      // Lines are checked in order, and the first line that is wholly an amount wins.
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
    // Last resort, used only in relaxed mode and reached even when the loose scans above found
    // nothing. Only balances are scrubbed here, so a coupon or fee amount may be returned.
    if (strictness == STRICTNESS_RELAXED) {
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
    // Null when no pass found a positive amount within MAX_AMOUNT_DECIMAL.
    return null
  }

  /**
   * Characters treated as whitespace when a literal atom is classified. A literal space and \s
   * therefore share the atom key "\\s" in the chain checks.
   */
  private fun isRegexSpaceChar(c: Char): Boolean = c == ' ' || c in '\u0009'..'\u000d' ||
    c == '\u00a0' || c == '\u1680' ||
    c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' ||
    c == '\u3000' || c == '\ufeff'

  private fun isAsciiDigitChar(c: Char): Boolean = c in '0'..'9'

  private fun isAsciiHexChar(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

  private fun isAsciiLetterChar(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

  /**
   * Null or blank counts as generic, and so do wallet and balance words (compared in lowercase).
   * Merging replaces a generic hint with any concrete one.
   */
  private fun isGenericGatewayAccountHint(hint: String?): Boolean {
    val h = hint?.trim()?.lowercase().orEmpty()
    if (h.isEmpty()) return true
    return setOf("零钱", "微信", "微信零钱", "微信支付", "支付宝", "余额", "账户余额", "默认").contains(h)
  }

  /**
   * Compared against friendly names, so every package mapped to one of these names counts as a
   * gateway.
   */
  private fun isGatewayApp(sourceApp: String): Boolean =
    setOf("微信", "支付宝", "云闪付", "抖音", "美团", "京东", "拼多多").contains(sourceApp)

  /**
   * True when a line is narrative, a card header, a card action, a summary, a reminder, a promo,
   * or still names a coupon after scrubbing. Such a line is never used as the merchant.
   */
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

  /**
   * Generic titles: empty text, whole-token noise, bare bank titles, non-ledger module titles and
   * channel-separator-status forms.
   */
  private fun isGenericTitleOrStatus(title: String): Boolean {
    val trimmed = title.trim()
    if (trimmed.isEmpty() ||
      GENERIC_MERCHANT_NOISE_TOKENS.contains(trimmed) ||
      BARE_BANK_SENDER_TITLE_REGEX.matches(trimmed) ||
      NON_LEDGER_TITLE_REGEX.containsMatchIn(trimmed) ||
      COMPOUND_MODULE_STATUS_REGEX.containsMatchIn(trimmed)
    ) return true
    // A title like "noise：noise" is generic when both sides of the first separator are noise tokens.
    val separator = Regex("[：:\\-—·|]").find(trimmed) ?: return false
    val head = trimmed.substring(0, separator.range.first).trim()
    val tail = trimmed.substring(separator.range.last + 1).trim()
    return GENERIC_MERCHANT_NOISE_TOKENS.contains(head) && GENERIC_MERCHANT_NOISE_TOKENS.contains(tail)
  }

  /**
   * True only for a detail-page title that has an item field and no explicit merchant field; in
   * such text the merchant preview is an item name.
   */
  private fun isItemOnlyDetailText(text: String): Boolean =
    DETAIL_PAGE_TITLE_CUE_REGEX.containsMatchIn(text) &&
      DETAIL_ITEM_ONLY_CUE_REGEX.containsMatchIn(text) &&
      !DETAIL_EXPLICIT_MERCHANT_CUE_REGEX.containsMatchIn(text)

  /**
   * A whitespace atom next to a non-space class, digit, word class or literal cannot match the
   * same character. The chain counter therefore restarts at 1 for such a pair: "\d+\s*\d+" never
   * exceeds 1.
   */
  private fun areDisjointSpacePair(first: String, second: String): Boolean =
    (first == "\\s" && (second == "\\S" || second == "\\d" || second == "\\w" || second.startsWith("lit:", ignoreCase = false))) ||
      (second == "\\s" && (first == "\\S" || first == "\\d" || first == "\\w" || first.startsWith("lit:", ignoreCase = false)))

  /**
   * Only the first atom of each alternative is recorded. A repeated token, or "*" on either side,
   * marks the group as having overlapping branches.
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
    prevWasQuantifiable: Ref.BooleanRef,
    prevWasGroupEnd: Ref.BooleanRef,
    closedGroupEndsUnquantified: Ref.BooleanRef,
    chainToken: Ref.ObjectRef<String>,
    chainLength: Ref.IntRef,
  ) {
    // The chain is cut when the previous token is an atom left without a quantifier, or a group
    // whose own last token was. The group flag is always cleared.
    if (prevWasQuantifiable.element && (!prevWasGroupEnd.element || closedGroupEndsUnquantified.element)) {
      chainToken.element = ""
      chainLength.element = 0
    }
    closedGroupEndsUnquantified.element = false
  }

  /**
   * A bank or SMS package, the SMS friendly name, or any source name containing the bank word
   * counts as the bank side of a pair.
   */
  private fun isBankOrSmsApp(pkg: String, sourceApp: String): Boolean =
    BANK_APP_PACKAGES.contains(pkg) ||
      SMS_APP_PACKAGES.contains(pkg) ||
      sourceApp == "短信" ||
      sourceApp.contains("银行", ignoreCase = false)

  /**
   * True when the compact collection/payment label appears anywhere. Also true when the last line
   * is exactly the payment-service name and some line is a strict standalone amount.
   */
  private fun isWeChatConciseVoucher(structuredFields: List<String>, text: String): Boolean {
    if (WECHAT_CONCISE_ACTION_REGEX.containsMatchIn(text)) return true
    if (structuredFields.isEmpty() || structuredFields.last() != "微信支付") return false
    return structuredFields.any { STRICT_STANDALONE_LINE_REGEX.containsMatchIn(it) }
  }

  /**
   * The caller must hold lock. A blank id or a missing array gives false.
   */
  private fun isEventPersistedLocked(context: Context, captureId: String): Boolean {
    val id = captureId.trim()
    if (id.isEmpty()) return false
    val raw = prefs(context).getString(KEY_EVENTS, null) ?: return false
    val array = parseArray(raw)
    for (index in 0 until array.length()) {
      if (array.optJSONObject(index)?.optString("captureId", "") == id) return true
    }
    return false
  }

    /**
     * JSON nulls are dropped. Arrays become lists of their raw elements, so nested objects stay
     * JSONObject values.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        json.keys().forEach { key ->
            val value = json.opt(key)
            if (value == null || value == JSONObject.NULL) return@forEach
            map[key] = when (value) {
                is JSONArray -> (0 until value.length()).map { index -> value.opt(index) }
                else -> value
            }
        }
        return map
    }

    /**
     * Null elements are skipped and other values are turned into strings. A parse error gives an
     * empty list.
     */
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

    /**
     * Null values are dropped and collections become JSON arrays; any other value is stored as it
     * is.
     */
    private fun mapToJson(map: Map<String, Any?>): JSONObject = JSONObject().also { json ->
        map.forEach { (key, value) ->
            if (value == null) return@forEach
            when (value) {
                is Collection<*> -> JSONArray().also { array -> value.forEach { array.put(it) } }.let { json.put(key, it) }
                else -> json.put(key, value)
            }
        }
    }

    /**
     * Splits the filter on commas, '|', semicolons and whitespace, and compares each token in
     * lowercase. A token matches when the package contains it, or the source name contains it
     * (unless the source is the escaped fallback name), or the title contains it. Example: filter
     * "bank.app" matches package "com.bank.app.x".
     */
    private fun matchesCustomSourceFilter(
        filter: String,
        packageName: String?,
        sourceName: String,
        title: String? = null,
    ): Boolean {
        val filterText = filter.trim()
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
        // Same separator set as canInspectUnlistedPackage, written here with escapes.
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

    /**
     * Candidate amounts are unioned. The net is set once and never replaced. Discount and gross
     * are replaced whenever a new discount arrives. Merchant and raw text are replaced together,
     * and a generic account hint is upgraded. The text is marked seen and seenAtMs is refreshed,
     * so the dedup window slides with each merged report.
     */
    private fun mergeFingerprintCluesInPlace(
        fingerprint: Fingerprint,
        amounts: StructuredEventAmounts,
        merchant: String,
        accountHint: String?,
        rawText: String,
        textKey: String,
        seenAtMs: Long,
    ) {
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
            fingerprint.merchant = merchant
            fingerprint.rawText = rawText
        }
        val hint = accountHint?.trim().orEmpty()
        if (hint.isNotEmpty() && !isGenericGatewayAccountHint(hint)) {
            val existingHint = fingerprint.accountHint?.trim().orEmpty()
            if (existingHint.isEmpty() || isGenericGatewayAccountHint(existingHint)) {
                fingerprint.accountHint = hint
            }
        }
        fingerprint.seenTextKeys.add(textKey)
        fingerprint.seenAtMs = seenAtMs
    }

    /**
     * Null, blank or unparsable storage gives the defaults. A stored empty array gives an empty
     * set, so nothing is monitored, and unsupported names are dropped.
     */
    private fun monitoredPackagesFromJson(json: String?): Set<String> {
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
        // Keywords longer than 40 code points are cut, so a character outside the basic plane is
        // never split.
        val result = ArrayList<String>()
        val seen = HashSet<String>()
        for (raw in keywords) {
            var keyword = raw?.trim().orEmpty()
            if (keyword.isEmpty()) continue
            if (keyword.codePointCount(0, keyword.length) > MAX_EXCLUDED_KEYWORD_LEN) {
                // A keyword of 45 code points is cut to its first 40 and trimmed again, which may
                // leave it empty and skipped.
                keyword = keyword.substring(0, keyword.offsetByCodePoints(0, MAX_EXCLUDED_KEYWORD_LEN)).trim()
                if (keyword.isEmpty()) continue
            }
            // Duplicates are found through the lowercase form, and the first spelling is kept.
            if (!seen.add(keyword.lowercase(Locale.ROOT))) continue
            result.add(keyword)
            if (result.size >= MAX_EXCLUDED_KEYWORDS) break
        }
        return result
    }

    // Generic labels and bare bank sender titles carry no merchant identity.
    private fun normalizeMerchantForDedup(merchant: String): String {
        val trimmed = merchant.trim()
        // Empty text and bare bank titles normalize to "", which is compatible with any merchant.
        if (trimmed.isEmpty() || BARE_BANK_SENDER_TITLE_REGEX.matches(trimmed)) return ""
        val lowered = trimmed.lowercase(Locale.ROOT)
        // A fixed set of generic words, written as escapes, also normalizes to "", so such labels
        // neither block nor decide a merchant match.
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

    /**
     * Trims each entry, keeps only supported packages, and keeps the order of first appearance;
     * the linked set drops duplicates.
     */
    private fun normalizeMonitoredPackages(packages: Iterable<String?>): Set<String> =
        packages.mapNotNull { raw ->
            val pkg = raw?.trim().orEmpty()
            pkg.takeIf { it.isNotEmpty() && it in ALL_SUPPORTED_PACKAGES }
        }.toCollection(linkedSetOf())

    /**
     * Compares the trimmed, lowercase value. Example: " Relaxed " gives relaxed; null or any
     * unknown value gives strict.
     */
    private fun normalizeStrictness(value: String?): String =
        when (value?.trim()?.lowercase(Locale.ROOT)) {
            STRICTNESS_BALANCED -> STRICTNESS_BALANCED
            STRICTNESS_RELAXED -> STRICTNESS_RELAXED
            else -> STRICTNESS_STRICT
        }

    /**
     * Numbers are truncated by toInt and strings parsed; only 1–99 is kept. Example: 2.7 gives 2,
     * while "0" and 100 give null.
     */
    private fun optGroupIdx(value: Any?): Int? {
        val index = when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
        return index?.takeIf { it in 1 until 100 }
    }

    /**
     * Entries need a non-empty name and an id key; recordType is optional. A parse error gives an
     * empty list.
     */
    private fun optionsFromJson(json: String?): List<PromptOption> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { item ->
                    val name = item.optString("name", "")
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

    /**
     * The id must be a Number, and the name must be non-empty after trimming. recordType falls
     * back to the "type" key.
     */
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
                    val type = (option["recordType"] as? Number)?.toInt() ?: (option["type"] as? Number)?.toInt()
                    if (type != null) put("recordType", type)
                },
            )
        }
        return array
    }

    /**
     * Blank or invalid JSON gives an empty array. The next write over that key then replaces the
     * corrupt content.
     */
    private fun parseArray(json: String?): JSONArray {
        if (json.isNullOrBlank()) return JSONArray()
        return try {
            JSONArray(json)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Removes commas and rounds half-up to two places. Example: "1,234.5" gives "1234.50". "0.004"
     * rounds to 0.00 and is rejected, as are values above MAX_AMOUNT_DECIMAL and non-numbers.
     */
    private fun parsePositiveDecimalFormatted(value: String?): String? {
        val cleaned = value?.replace(",", "")?.trim().orEmpty()
        if (cleaned.isEmpty()) return null
        try {
            val decimal = BigDecimal(cleaned).setScale(2, RoundingMode.HALF_UP)
            if (decimal > BigDecimal.ZERO && decimal <= MAX_AMOUNT_DECIMAL) {
                return decimal.toPlainString()
            }
        } catch (_: NumberFormatException) {
        }
        return null
    }

    /**
     * Repeats the non-relaxed noise rejections of looksLikePaymentText, without the channel
     * checks, before custom rules are tried. Relaxed mode passes everything. In other modes an
     * empty title list fails.
     */
    private fun passesPreCustomAntiNoiseGates(text: String, titles: List<String>, strictness: String?): Boolean {
        if (normalizeStrictness(strictness) == STRICTNESS_RELAXED) return true
        if (titles.isEmpty()) return false
        if (NON_LEDGER_TITLE_REGEX.containsMatchIn(titles.first())) return false
        if (UNPAID_OR_FAILED_REGEX.containsMatchIn(text) ||
            INVENTORY_REMINDER_REGEX.containsMatchIn(text) ||
            MARKETING_PROMO_REGEX.containsMatchIn(text)
        ) {
            return false
        }
        val scrubbed = SCRUB_INTERFERENCE_REGEX.replace(text, " ")
        val couponScrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(scrubbed, " ")
        if (GENERALIZED_COUPON_FUND_REGEX.containsMatchIn(couponScrubbed)) return false
        return REPAYMENT_COMPLETED_REGEX.containsMatchIn(text) ||
            !PERIODIC_SUMMARY_DIGEST_REGEX.containsMatchIn(text) && !CREDIT_BILL_REMINDER_REGEX.containsMatchIn(text)
    }

    /**
     * Uses the application context when there is one, so the Context passed in is not kept.
     */
    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Tries the named group, then the numbered one; falls back to group 1 only when the
    // pattern has no group with that name and no index was given.
    private fun readMatcherGroup(
        matcher: Matcher,
        groupName: String,
        groupIndex: Int?,
        fallbackToFirstGroup: Boolean = false,
    ): String? {
        // Set when the named group exists but is unmatched or empty; that blocks the group-1
        // fallback below. A missing name throws IllegalArgumentException and leaves it false.
        var namedGroupExists = false
        try {
            val named = matcher.group(groupName)?.trim()
            if (!named.isNullOrEmpty()) return named
            namedGroupExists = true
        } catch (_: IllegalArgumentException) {
        }
        // An index larger than the pattern's group count is ignored instead of throwing.
        if (groupIndex != null && groupIndex >= 1 && groupIndex <= matcher.groupCount()) {
            val indexed = matcher.group(groupIndex)?.trim()
            if (!indexed.isNullOrEmpty()) return indexed
        }
        // Example: a pattern with no named amount group and no amountGroup index reads group 1 as
        // the amount.
        if (fallbackToFirstGroup && !namedGroupExists && groupIndex == null && matcher.groupCount() >= 1) {
            val first = matcher.group(1)?.trim()
            if (!first.isNullOrEmpty()) return first
        }
        return null
    }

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
        // The anchor is tested on the whole text before splitting, so a completion word on any
        // line enables promo removal on the other lines.
        val hasCheckoutAnchor = CHECKOUT_COMPLETION_ANCHOR_REGEX.containsMatchIn(text)
        val lines = text.split('\n')
        val kept = ArrayList<String>(lines.size)
        for (i in lines.indices) {
            val line = TRAILING_LOYALTY_TAIL_REGEX.replace(lines[i], "").trimEnd()
            if (line.isBlank()) continue
            // i is the raw line index, so only the very first raw line is exempt from promo
            // removal.
            if (hasCheckoutAnchor && i > 0 && POST_CHECKOUT_PROMO_LINE_REGEX.containsMatchIn(line.trim())) continue
            kept.add(line)
        }
        // Blank lines are dropped, and the result is joined and trimmed.
        return kept.joinToString("\n").trim()
    }

    private fun stripTrailingLoyaltyTail(text: String): String {
        return stripPostCheckoutPromoLines(text)
    }

    /** Limits the text to 2000 code points and turns full-width digits into ASCII digits. */
    private fun truncateForCustomRegex(text: String): String {
        var s = text
        // Code points never outnumber chars, so the code-point count is only taken when the string
        // is longer than 2000 chars.
        if (s.length > MAX_CUSTOM_REGEX_INPUT_LEN && s.codePointCount(0, s.length) > MAX_CUSTOM_REGEX_INPUT_LEN) {
            s = s.substring(0, s.offsetByCodePoints(0, MAX_CUSTOM_REGEX_INPUT_LEN))
        }
        if (s.none { it in '\uff10'..'\uff19' }) return s
        val builder = StringBuilder(s.length)
        for (ch in s) {
            if (ch in '\uff10'..'\uff19') {
                // U+FF10 minus 65248 is U+0030, so each full-width digit becomes the matching
                // ASCII digit.
                builder.append(ch - 65248)
            } else {
                builder.append(ch)
            }
        }
        return builder.toString()
    }

    /**
     * This app, the system packages, input methods, launchers and supported packages are never
     * inspected here. Otherwise an enabled rule is needed whose filter is empty, has a dotted
     * token equal to or inside the package, or has any non-dotted token other than two app names.
     * Example: "bank.app" admits "com.bank.app.x".
     */
    internal fun canInspectUnlistedPackage(packageName: String, config: AutoBillNativeConfig): Boolean {
        val pkg = packageName.trim()
        if (pkg.isEmpty()) return false
        val lower = pkg.lowercase(Locale.ROOT)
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
            val tokens = sourceFilter.split(Regex("[,，|；;\\s]+"))
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
            val matchesRule = tokens.any { token ->
                if (token.contains('.')) {
                    lower == token || lower.contains(token)
                } else {
                    token != "微信" && token != "支付宝"
                }
            }
            if (matchesRule) return true
        }
        return false
    }

    /**
     * Decides how a new event relates to recent fingerprints. An exact repeat is dropped. A
     * matching same-package report is dropped, merged, or takes over the capture. A gateway/bank
     * pair from two packages either hands the capture to the gateway report or is merged with the
     * notification suppressed. Otherwise a new fingerprint is stored and the default decision
     * returned.
     */
    internal fun checkDuplicateOrSupersede(
        event: CapturedPaymentEvent,
        strictness: String,
        hit: CustomRegexNativeHit?,
    ): DedupDecision {
        val capturedAtMs = event.capturedAtMs
        val normalizedRaw = event.rawText.replace("\r\n", "\n").trim()
        // A cached custom hit supplies amount, direction and merchant, so rules are not matched
        // again for the preview.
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
        // The untrimmed package name is passed here, whereas the preview uses the trimmed one.
        val amounts = extractStructuredAmounts(event.rawText, strictness, event.packageName, hit)
        // The hit's account wins; otherwise the account is read from the text after promo tails
        // are stripped.
        val accountHint = hit?.accountHint ?: extractAccount1Preview(stripTrailingLoyaltyTail(normalizedRaw))
        // Whitespace-free raw text identifies an exact repeat of the same message.
        val textKey = event.rawText.filterNot { it.isWhitespace() }
        // All fingerprint reads and updates happen under lock, so concurrent captures see each
        // other's fingerprints.
        synchronized(lock) {
            // Pruning is relative to this event's time. An event captured earlier than the stored
            // ones gives negative differences and prunes nothing.
            recentFingerprints.removeAll { capturedAtMs - it.seenAtMs > DEDUP_WINDOW_MS }
            for (fingerprint in recentFingerprints) {
                // The same text from the same package is dropped whatever its amounts. seenAtMs is
                // refreshed so the repeat keeps the fingerprint alive.
                if (fingerprint.packageName == event.packageName && fingerprint.seenTextKeys.contains(textKey)) {
                    fingerprint.seenAtMs = capturedAtMs
                    return DedupDecision(dropEvent = true)
                }
                // An income report and an expense report are never the same payment.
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
                // Example: net 45.00 against a stored net of 50.00 skips this fingerprint even
                // though the merchants match.
                if (!areStructuredAmountsSamePayment(fingerprint, amounts)) continue
                if (samePackage) {
                    // A repeat from accessibility in the same package never takes over. It is
                    // merged with the notification suppressed when it adds detail; otherwise it is
                    // dropped.
                    if (event.channel == CHANNEL_ACCESSIBILITY) {
                        if (bringsSamePackageEnrichment(fingerprint, amounts, preview.merchant, accountHint, normalizedRaw)) {
                            mergeFingerprintCluesInPlace(
                                fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                            )
                            return DedupDecision(suppressNotification = true)
                        }
                        fingerprint.seenTextKeys.add(textKey)
                        fingerprint.seenAtMs = capturedAtMs
                        return DedupDecision(dropEvent = true)
                    }
                    // A notification after a report from another channel takes over the capture.
                    // When it loses detail and adds none, it is only merged and dropped.
                    if (fingerprint.channel != event.channel && event.channel == CHANNEL_NOTIFICATION) {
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
                        mergeFingerprintCluesInPlace(
                            fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                        )
                        // Example: the stored report had a discount and this notification has none
                        // and adds nothing else, so it is dropped while its amounts are still
                        // merged.
                        if (notificationLosesDetail && !enriches) {
                            return DedupDecision(dropEvent = true)
                        }
                        val previousCaptureId = fingerprint.captureId
                        // The notification becomes the fingerprint's capture. The caller receives
                        // the replaced ID through cancelCaptureId.
                        fingerprint.channel = CHANNEL_NOTIFICATION
                        fingerprint.captureId = event.captureId
                        // The old persisted copy is removed only when the notification keeps all
                        // the detail. Otherwise both stay persisted, and the old capture only
                        // loses its fallback and notification.
                        return DedupDecision(
                            cancelCaptureId = previousCaptureId,
                            removeOldPersisted = !notificationLosesDetail,
                        )
                    }
                    // Remaining same-package matches, such as a notification after a notification,
                    // are dropped.
                    fingerprint.seenTextKeys.add(textKey)
                    fingerprint.seenAtMs = capturedAtMs
                    return DedupDecision(dropEvent = true)
                }
                // A payment gateway and a bank/SMS source reporting the same payment.
                val gatewayBankPair =
                    isGatewayApp(fingerprint.appName) && isBankOrSmsApp(event.packageName, preview.appName) ||
                        isBankOrSmsApp(fingerprint.packageName, fingerprint.appName) && isGatewayApp(preview.appName)
                // A gateway report that arrives after the bank or SMS report takes over the
                // capture. The bank copy stays persisted, and only its fallback and notification
                // are withdrawn.
                if (gatewayBankPair && isGatewayApp(preview.appName) && !isGatewayApp(fingerprint.appName)) {
                    val previousCaptureId = fingerprint.captureId
                    mergeFingerprintCluesInPlace(
                        fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                    )
                    fingerprint.captureId = event.captureId
                    return DedupDecision(cancelCaptureId = previousCaptureId, removeOldPersisted = false)
                }
                // A bank or SMS report after the gateway report is kept and merged, with its
                // notification suppressed. A cross-package match that is not such a pair falls
                // through to the next fingerprint.
                if (gatewayBankPair) {
                    mergeFingerprintCluesInPlace(
                        fingerprint, amounts, preview.merchant, accountHint, normalizedRaw, textKey, capturedAtMs,
                    )
                    return DedupDecision(suppressNotification = true)
                }
            }
            // No fingerprint matched, so this event starts one with its own text key, amounts and
            // capture id.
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
            return DedupDecision()
        }
    }

    /**
     * Clears both in-memory structures under lock; persisted preferences are left untouched.
     */
    internal fun clearRecentFingerprintsForTesting() {
        synchronized(lock) {
            recentFingerprints.clear()
            inFlightCaptures.clear()
        }
    }

    /**
     * Returns persisted events as CapturedPaymentEvent values and removes them from storage.
     * Events whose capture is still in flight stay stored for a later call.
     */
    fun consumePersistedEvents(context: Context): List<CapturedPaymentEvent> {
        val consumed = ArrayList<JSONObject>()
        synchronized(lock) {
            val preferences = prefs(context)
            val stored = preferences.getString(KEY_EVENTS, null) ?: return emptyList()
            val array = parseArray(stored)
            // Events whose capture is still in flight stay persisted.
            val stillInFlight = JSONArray()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val captureId = item.optString("captureId", "").trim()
                // The lookup uses the trimmed id, which matches how markCaptureInFlight stores
                // keys.
                if (captureId.isNotEmpty() && inFlightCaptures.containsKey(captureId)) {
                    stillInFlight.put(item)
                } else {
                    consumed.add(item)
                }
            }
            // When nothing is left in flight the key is removed instead of storing an empty array.
            if (stillInFlight.length() == 0) {
                preferences.edit().remove(KEY_EVENTS).commit()
            } else {
                preferences.edit().putString(KEY_EVENTS, stillInFlight.toString()).commit()
            }
        }
        // Events are built after the lock is released; the storage has already been updated.
        val events = ArrayList<CapturedPaymentEvent>(consumed.size)
        for (item in consumed) {
            val rawText = item.optString("rawText", "").trim()
            // Entries with blank text are removed from storage above but not returned.
            if (rawText.isEmpty()) continue
            val packageName = item.optString("packageName", "").trim()
            val capturedAtMs = item.optLong("capturedAtMs", 0L)
            var captureId = item.optString("captureId", "").trim()
            if (captureId.isEmpty()) {
                // A missing id is rebuilt from the package name and capture time.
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

    /**
     * Destructive read: the whole prompt queue is cleared, and each entry becomes a map without
     * JSON nulls.
     */
    fun consumePromptActions(context: Context): List<Map<String, Any?>> {
        return consumeJson(context, KEY_PROMPTS).map { jsonToMap(it) }
    }

    /**
     * Destructive read of the shared-payload queue, converted the same way as prompt actions.
     */
    fun consumeSharedPayloads(context: Context): List<Map<String, Any?>> {
        return consumeJson(context, KEY_SHARED).map { jsonToMap(it) }
    }

    /** Hands the action to the live listener; queues it when no listener handled it. */
    fun dispatchPromptAction(context: Context, action: Map<String, Any?>): Boolean {
        // The listener is read once into a local, so a concurrent change cannot swap it between
        // the null check and the call.
        val listener = actionListener
        if (listener != null && listener(action)) {
            return true
        }
        // Queued for consumePromptActions when no listener exists or the listener returns false;
        // the false result tells the caller about the fallback.
        enqueuePromptAction(context, action)
        return false
    }

    /**
     * Null values in the map are dropped, and the queue keeps the newest 50 entries.
     */
    fun enqueuePromptAction(context: Context, action: Map<String, Any?>) {
        enqueueJson(context, KEY_PROMPTS, mapToJson(action))
    }

    /**
     * Stored like prompt actions, in the shared-payload queue.
     */
    fun enqueueSharedPayload(context: Context, payload: Map<String, Any?>) {
        enqueueJson(context, KEY_SHARED, mapToJson(payload))
    }

    /** Package names listed in enabled custom rule filters that are not supported by default. */
    internal fun explicitCustomPackageFilters(config: AutoBillNativeConfig): Set<String> {
        // A linked set keeps the first-seen order and drops repeated tokens.
        val filters = LinkedHashSet<String>()
        for (rule in config.customRegexRules) {
            if (!rule.enabled) continue
            val sourceFilter = rule.sourceFilter.trim()
            if (sourceFilter.isEmpty()) continue
            // Tokens keep their original case here, and only dotted, package-like tokens are
            // collected.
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

    /**
     * Builds a display preview. A custom rule match wins unless the text is an OTP. Otherwise the
     * loyalty-stripped text is parsed at the last known strictness, then retried in relaxed mode.
     * Income is only set when an amount was found, and the currency comes from the raw text.
     */
    fun extractNativePreview(event: CapturedPaymentEvent): NativeCapturePreview {
        val packageName = event.packageName.trim()
        val rawText = event.rawText.replace("\r\n", "\n").trim()
        val sourceApp = friendlyAppName(packageName, rawText)
        if (rawText.isNotEmpty() && !OTP_NOISE_REGEX.containsMatchIn(rawText)) {
            val customRegexHit = matchCustomRegexRules(rawText, packageName, lastKnownCustomRegexRules)
            if (customRegexHit != null) {
                return NativeCapturePreview(
                    appName = sourceApp,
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
        // Text that becomes empty after stripping yields a preview with no amount, not income, and
        // an empty merchant.
        if (lines.isEmpty()) {
            return NativeCapturePreview(
                appName = sourceApp,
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
            amount = extractPrimaryAmount(cleaned, lines, strictness = STRICTNESS_RELAXED)
        }
        val isIncome = if (amount != null) {
            detectIsIncome(cleaned, amount.hasNegativeSign, amount.hasPositiveSign)
        } else false
        val merchant = extractMerchantPreview(cleaned, lines)
        return NativeCapturePreview(
            appName = sourceApp,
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
        // Line endings are normalized before stripping; the stripped text and its lines feed the
        // generic path.
        val cleaned = text.replace("\r\n", "\n").trim()
        val strippedCleaned = stripTrailingLoyaltyTail(cleaned)
        val strippedLines = strippedCleaned.split('\n').map(String::trim).filter(String::isNotEmpty)

        val candidates = linkedSetOf<String>()

        // Try custom regex rules first
        val customHit = cachedHit ?: matchCustomRegexRules(cleaned, packageName, lastKnownCustomRegexRules, strictness)
        // A custom hit returns its own resolved amounts, and the generic candidate collection
        // below is skipped.
        if (customHit != null) {
            candidates.addAll(customHit.candidateAmounts)
            return StructuredEventAmounts(
                netFormatted = customHit.amountFormatted,
                grossFormatted = customHit.grossFormatted,
                discountFormatted = customHit.discountFormatted,
                candidateAmounts = candidates,
            )
        }

        // Generic extraction path
        val primary = if (strippedLines.isNotEmpty()) {
            // The strictness passed in is tried first, then relaxed, so some amount is found
            // whenever one exists at all.
            extractPrimaryAmount(strippedCleaned, strippedLines, strictness = strictness)
                ?: extractPrimaryAmount(strippedCleaned, strippedLines, strictness = STRICTNESS_RELAXED)
        } else null
        // The discount clue is read from unscrubbed text, because the interference scrub removes
        // discount pairs.
        val discountFormatted = extractDiscountFormatted(strippedCleaned)
        var paidAmountFormatted: String? = primary?.formatted
        var grossAmountFormatted: String? = primary?.formatted
        var resolvedDiscount: String? = null

        if (primary != null) {
            candidates.add(primary.formatted)
            // Discount resolution runs only when a primary amount and a discount clue were both
            // found.
            if (discountFormatted != null) {
                val primaryDecimal = BigDecimal(primary.formatted)
                val discountDecimal = BigDecimal(discountFormatted)
                val grossLabelFormatted = CUSTOM_ORDER_GROSS_LABEL_REGEX.find(strippedCleaned)?.let { parsePositiveDecimalFormatted(it.groupValues[1]) }
                val grossLabelDecimal = grossLabelFormatted?.let(::BigDecimal)
                val netPaidLabelFormatted = CUSTOM_NET_PAID_LABEL_REGEX.find(strippedCleaned)?.let { parsePositiveDecimalFormatted(it.groupValues[1]) }
                val netPaidLabelDecimal = netPaidLabelFormatted?.let(::BigDecimal)
                // Both labels present, gross above net, primary equal to either label, and
                // discount no larger than their gap. Example: labeled gross 100, labeled net 90,
                // discount 10, primary 90 give gross 100.00, net 90.00 and discount 10.00 taken
                // from the labels.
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
                    // Labeled gross equals primary plus discount. Example: gross 100, primary 90
                    // and discount 10 keep 90 as the net.
                    grossAmountFormatted = grossLabelDecimal.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    paidAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    candidates.add(grossAmountFormatted)
                } else if (netPaidLabelDecimal != null && netPaidLabelDecimal.compareTo(primaryDecimal) == 0) {
                    // Labeled net equals the primary, so gross is implied as primary plus
                    // discount, unless that exceeds MAX_AMOUNT_DECIMAL, in which case gross stays
                    // the primary.
                    val impliedGross = primaryDecimal.add(discountDecimal).setScale(2, RoundingMode.HALF_UP)
                    grossAmountFormatted = impliedGross.takeIf { it <= MAX_AMOUNT_DECIMAL }?.toPlainString() ?: grossAmountFormatted
                    paidAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    grossAmountFormatted?.let(candidates::add)
                } else if (discountDecimal < primaryDecimal) {
                    // Only the discount is known. Example: primary 50 and discount 5 give net
                    // 45.00 and gross 50.00.
                    paidAmountFormatted = primaryDecimal.subtract(discountDecimal).setScale(2, RoundingMode.HALF_UP).toPlainString()
                    grossAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                    candidates.add(paidAmountFormatted)
                } else if (discountDecimal.compareTo(primaryDecimal) == 0) {
                    // A discount equal to the primary means nothing was paid, so net becomes 0.00.
                    // A discount larger than the primary matches no branch and is ignored.
                    paidAmountFormatted = "0.00"
                    grossAmountFormatted = primary.formatted
                    resolvedDiscount = discountFormatted
                }
            }
        }

        // Scrub interference patterns before running the broader candidate-collection regexes.
        val scrubbedText = SCRUB_SUFFIX_COUPON_REGEX.replace(SCRUB_INTERFERENCE_REGEX.replace(strippedCleaned, " "), " ")

        // Every match of each pattern is added as a candidate, so dedup can match a later report
        // that shows only one of the amounts. Gross labels are read from unscrubbed text.
        CUSTOM_ORDER_GROSS_LABEL_REGEX.findAll(strippedCleaned).forEach { match ->
            parsePositiveDecimalFormatted(match.groupValues[1])?.let(candidates::add)
        }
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

        // Net and gross are equal and the discount is null unless a resolution branch above ran.
        return StructuredEventAmounts(
            netFormatted = paidAmountFormatted,
            grossFormatted = grossAmountFormatted,
            discountFormatted = resolvedDiscount,
            candidateAmounts = candidates,
        )
    }

    /**
     * Read-only view of the foreground flag.
     */
    val isMainActivityInForeground: Boolean get() = mainActivityInForeground

    /**
     * Returns true when any enabled custom regex rule has an empty source filter,
     * or a filter token that is neither package-like (contains '.') nor one of the
     * app names 微信 / 支付宝.
     */
    internal fun hasWildcardOrNonPackageCustomRegex(config: AutoBillNativeConfig): Boolean {
        // Disabled rules are ignored. One qualifying enabled rule is enough to return true.
        for (rule in config.customRegexRules) {
            if (!rule.enabled) continue
            val rawFilter = rule.sourceFilter.trim()
            if (rawFilter.isEmpty()) return true  // empty = match all
            // Same separators as the other filter parsers; tokens are compared in lowercase.
            val tokens = rawFilter.split(Regex("[,\uff0c|\uff1b;\\s]+"))
                .map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotEmpty() }
            for (token in tokens) {
                val isApp = token.contains('.') || token == "\u5fae\u4fe1" || token == "\u652f\u4ed8\u5b9d"
                if (!isApp) return true
            }
        }
        return false
    }

    /**
     * Returns true once the event is persisted. False means a disabled channel, a blank package,
     * an unlisted package without a matching rule, text that is not a payment, or a dropped
     * duplicate.
     */
    fun ingestCaptured(context: Context, event: CapturedPaymentEvent): Boolean {
        val appContext = context.applicationContext ?: context
        // Loading refreshes the lastKnown* defaults before any extraction below reads them.
        val config = loadConfig(appContext)
        // ── Channel / config gate ──────────────────────────────────────────
        // Notification / accessibility have their own toggles; other channels
        // bypass both.
        val channelEnabled = when (event.channel) {
            // Channels other than notification and accessibility bypass both toggles.
            CHANNEL_NOTIFICATION -> config.enableNotificationCapture
            CHANNEL_ACCESSIBILITY -> config.enableAccessibilityCapture
            else -> true
        }
        if (!channelEnabled) return false

        val packageName = event.packageName.trim()
        if (packageName.isEmpty()) return false
        // Membership is tested with the trimmed package name.
        val inMonitoredSet = config.monitoredPackages.contains(packageName)
        // 渠道包名不在监听列表里时，是否仍可检查由 canInspectUnlistedPackage 决定。
        val unlistedAllowfallback = !inMonitoredSet && canInspectUnlistedPackage(packageName, config)
        val packageOk = inMonitoredSet || unlistedAllowfallback
        if (!packageOk) return false

        // 不在监听包名集合里的事件，要求已配置的自定义正则规则命中才接收；
        // 监听包名集合内的事件由 looksLikePaymentText 判定。
        if (!inMonitoredSet) {
            // Unlisted packages have no built-in fallback; a custom rule must match.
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
        // The hit is computed once here and passed to dedup, so the rules are not run again there.
        val customRegexHit = if (config.customRegexRules.isNotEmpty()) {
            matchCustomRegexRules(
                event.rawText.replace("\r\n", "\n").trim(),
                packageName,
                config.customRegexRules,
                config.captureStrictness,
            )
        } else null
        val duplicate = checkDuplicateOrSupersede(event, config.captureStrictness, customRegexHit)
        // A dropped duplicate is neither persisted nor dispatched.
        if (duplicate.dropEvent) return false

        // The superseded capture loses its pending fallback, optionally its persisted copy, and
        // its notification. This runs before the new event is stored.
        val supersededId = duplicate.cancelCaptureId
        if (supersededId != null) {
            suppressInFlightFallback(supersededId)
            if (duplicate.removeOldPersisted) {
                removePersistedEvent(appContext, supersededId)
            }
            AutoBillPromptNotifier.cancelCaptureNotification(appContext, supersededId)
        }

        // Persisted before dispatch, so a capture the dispatcher never acknowledges stays
        // available to consumePersistedEvents.
        persistEvent(appContext, event)

        var liveCaptureHandled = false
        val dispatcher = liveCaptureDispatcher
        if (mainActivityInForeground &&
            dispatcher != null
        ) {
            // Marked in flight before the dispatcher runs, so consumePersistedEvents keeps the
            // stored event. The suppressNotification decision is carried into the fallback choice.
            markCaptureInFlight(event.captureId, duplicate.suppressNotification)
            // A failing dispatcher counts as not handled.
            try {
                // Any throwable from the dispatcher is swallowed and leaves the result false.
                liveCaptureHandled = dispatcher(
                    appContext,
                    event,
                    LIVE_CAPTURE_ACK_TIMEOUT_MS,
                )
            } catch (e: Throwable) {
            }
            // Rejection or timeout runs the fallback path, which clears the in-flight mark and
            // posts a notification unless suppressed or silent.
            if (!liveCaptureHandled) {
                onLiveCaptureRejectedOrTimedOut(appContext, event)
            }
        } else if (!duplicate.suppressNotification && config.promptMode != PROMPT_MODE_SILENT) {
            // 主界面不在前台或无分发器时，走通知栏兜底。
            AutoBillPromptNotifier.postCaptureFallback(appContext, event)
        }
        // The event is stored even when no notification is posted.
        return true
    }

    /**
     * Accepts a user pattern only if it stays inside a restricted regex subset: balanced groups,
     * at least one capturing group, limited escapes and limited chaining of repeated atoms.
     */
    internal fun isSafeCustomRegexPattern(pattern: String): Boolean {
        // Checks happen in one left-to-right pass; any unsupported construct returns false at
        // once.
        if (pattern.isEmpty() || pattern.length > MAX_CUSTOM_REGEX_PATTERN_LEN) return false

        val groupStack = ArrayList<RegexGroupFrame>()
        // True when the last item read is an atom or closed group with no quantifier yet.
        val prevWasQuantifiable = Ref.BooleanRef()
        // True when that item is a closed group.
        val prevWasGroupEnd = Ref.BooleanRef()
        // Atom key of the last unbounded quantifier in the current chain of adjacent quantified
        // atoms.
        val prevQuantifiedAtom = Ref.ObjectRef<String>().apply { element = "" }
        // Length of that chain.
        val prevQuantifiedAtomCount = Ref.IntRef()
        // Whether the last closed group ended in an unquantified atom, which decides if the chain
        // is cut after the group.
        val closedGroupEndsUnquantified = Ref.BooleanRef()
        // Key of the atom just read: "lit:<char>", "\\s", "\\<class>", "cls:<text>", "." or "grp".
        var currentAtomKey = ""
        // At least one capturing group is required for acceptance.
        var captureGroupCount = 0
        // Flags of the most recently closed group, checked when a quantifier directly follows it.
        var lastGroupHasInnerQuantifier = false
        var lastGroupHasAmbiguousBranchOverlap = false
        // Unbounded quantifiers on broad atoms across the whole pattern; more than 4 are rejected.
        var broadUnboundedQuantifierCount = 0
        // Set after an unbounded quantifier on a broad atom; cleared by a non-space atom, a bounded broad atom or '|'.
        var broadUnboundedQuantifierPending = false
        // Set when the atom just read is '.', a negated or all-covering class, or \D, \W, \S.
        var previousAtomIsBroad = false
        var i = 0

        while (i < pattern.length) {
            when (val ch = pattern[i]) {
                '\\' -> {
                    // A trailing lone backslash is rejected.
                    if (i + 1 >= pattern.length) return false
                    val next = pattern[i + 1]
                    // Backreferences, named backreferences and absolute anchors are rejected.
                    if (
                        isAsciiDigitChar(next) ||
                        next == 'k' ||
                        next == 'A' ||
                        next == 'G' ||
                        next == 'Z' ||
                        next == 'z'
                    ) return false
                    // \xHH must have two hex digits. The decoded character becomes a literal atom,
                    // or the \s key when it is whitespace.
                    if (next == 'x') {
                        if (i + 3 >= pattern.length || !isAsciiHexChar(pattern[i + 2]) || !isAsciiHexChar(pattern[i + 3])) return false
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        val literal = pattern.substring(i + 2, i + 4).toInt(16).toChar()
                        val isSpace = isRegexSpaceChar(literal)
                        recordBranchStart(groupStack, literal.toString())
                        currentAtomKey = if (isSpace) "\\s" else "lit:$literal"
                        prevWasQuantifiable.element = true
                        prevWasGroupEnd.element = false
                        if (!isSpace) broadUnboundedQuantifierPending = false
                        previousAtomIsBroad = false
                        i += 4
                        continue
                    }
                    if (next == 'u') {
                        if (i + 5 >= pattern.length || !isAsciiHexChar(pattern[i + 2]) || !isAsciiHexChar(pattern[i + 3]) || !isAsciiHexChar(pattern[i + 4]) || !isAsciiHexChar(pattern[i + 5])) return false
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        val literal = pattern.substring(i + 2, i + 6).toInt(16).toChar()
                        val isSpace = isRegexSpaceChar(literal)
                        recordBranchStart(groupStack, literal.toString())
                        currentAtomKey = if (isSpace) "\\s" else "lit:$literal"
                        prevWasQuantifiable.element = true
                        prevWasGroupEnd.element = false
                        if (!isSpace) broadUnboundedQuantifierPending = false
                        previousAtomIsBroad = false
                        i += 6
                        continue
                    }
                    // Word boundaries are zero-width. They cut the chain, cannot be quantified and
                    // record no branch token.
                    if (next == 'B' || next == 'b') {
                        resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                        prevWasQuantifiable.element = false
                        prevWasGroupEnd.element = false
                        previousAtomIsBroad = false
                        i += 2
                        continue
                    }
                    // Any other letter escape is rejected; non-letter escapes such as "\." are
                    // literal atoms.
                    if ((isAsciiLetterChar(next)) && !"dDwWsSnrtf".contains(next)) return false
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    val isEscapeClass = "dDwWsS".contains(next)
                    val resolved = when (next) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'f' -> '\u000C'
                        else -> next
                    }
                    // Escape classes record "*", so they overlap any other alternative's first
                    // token.
                    recordBranchStart(groupStack, if (isEscapeClass) "*" else resolved.toString())
                    currentAtomKey = if (isEscapeClass) {
                        "\\$next"
                    } else if (isRegexSpaceChar(resolved)) {
                        "\\s"
                    } else {
                        "lit:$resolved"
                    }
                    prevWasQuantifiable.element = true
                    prevWasGroupEnd.element = false
                    // Only negated shorthand classes count as broad.
                    previousAtomIsBroad = next == 'D' || next == 'W' || next == 'S'
                    // A narrow non-space escape clears the pending broad flag. \s and control
                    // escapes do not, so ".*\s.*" is still rejected.
                    if (!previousAtomIsBroad && !"snrtf".contains(next)) broadUnboundedQuantifierPending = false
                    i += 2
                }
                '[' -> {
                    // A character class is one atom; its contents are validated and then it is
                    // keyed by its full text.
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    var j = i + 1
                    var negated = false
                    // A leading '^' negates the class, and a negated class counts as broad.
                    if (j < pattern.length && pattern[j] == '^') {
                        negated = true
                        j++
                    }
                    // "[]" and "[^]" are rejected.
                    if (j < pattern.length && pattern[j] == ']') return false
                    var sawWhitespaceClass = false
                    var sawNonSpaceClass = false
                    var sawDigitClass = false
                    var sawNonDigitClass = false
                    var sawWordClass = false
                    var sawNonWordClass = false
                    var inClass = true
                    // Inside a class, nested classes, "&&", "--" and "~~" are rejected, and
                    // escapes follow the same rules as outside.
                    while (j < pattern.length && inClass) {
                        when (pattern[j]) {
                            '\\' -> {
                                if (j + 1 >= pattern.length) return false
                                val next = pattern[j + 1]
                                if (next == 'x') {
                                    if (j + 3 >= pattern.length || !isAsciiHexChar(pattern[j + 2]) || !isAsciiHexChar(pattern[j + 3])) return false
                                    j += 4
                                } else if (next == 'u') {
                                    if (j + 5 >= pattern.length || !isAsciiHexChar(pattern[j + 2]) || !isAsciiHexChar(pattern[j + 3]) || !isAsciiHexChar(pattern[j + 4]) || !isAsciiHexChar(pattern[j + 5])) return false
                                    j += 6
                                } else {
                                    if (isAsciiDigitChar(next) || (isAsciiLetterChar(next) && !"dDwWsSnrtf".contains(next))) return false
                                    when (next) {
                                        's' -> sawWhitespaceClass = true
                                        'S' -> sawNonSpaceClass = true
                                        'd' -> sawDigitClass = true
                                        'D' -> sawNonDigitClass = true
                                        'w' -> sawWordClass = true
                                        'W' -> sawNonWordClass = true
                                    }
                                    j += 2
                                }
                            }
                            '[' -> return false
                            ']' -> {
                                inClass = false
                                if (j == if (negated) i + 2 else i + 1) return false
                            }
                            '&' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '&') return false
                                j++
                            }
                            '-' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '-') return false
                                j++
                            }
                            '~' -> {
                                if (j + 1 < pattern.length && pattern[j + 1] == '~') return false
                                j++
                            }
                            else -> j++
                        }
                    }
                    // An unterminated class is rejected.
                    if (inClass) return false
                    // A class holding a shorthand and its complement matches any character, like
                    // '.'.
                    val hasDisjointShorthands = (sawWhitespaceClass && sawNonSpaceClass) || (sawDigitClass && sawNonDigitClass) || (sawWordClass && sawNonWordClass)
                    recordBranchStart(groupStack, "*")
                    // The key is the whole class text, so the same class used twice in a chain
                    // compares equal.
                    currentAtomKey = "cls:" + pattern.substring(i, j + 1)
                    prevWasQuantifiable.element = true
                    prevWasGroupEnd.element = false
                    previousAtomIsBroad = hasDisjointShorthands || negated
                    if (!previousAtomIsBroad) broadUnboundedQuantifierPending = false
                    i = j + 1
                    continue
                }
                '(' -> {
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    var capturing = true
                    var isLookbehind = false
                    var j = i + 1
                    // Only (?:, (?!, (?=, (?<=, (?<! and (?<name> are allowed; inline flags and
                    // every other (? form are rejected.
                    if (j < pattern.length && pattern[j] == '?') {
                        if (j + 1 >= pattern.length) return false
                        when (pattern[j + 1]) {
                            ':', '!' -> {
                                capturing = false
                                j += 2
                            }
                            '=' -> {
                                capturing = false
                                j += 2
                            }
                            '<' -> {
                                val nextNext = if (j + 2 < pattern.length) pattern[j + 2] else return false
                                when (nextNext) {
                                    '=', '!' -> {
                                        capturing = false
                                        isLookbehind = true
                                        j += 3
                                    }
                                    else -> {
                                        val nameEnd = pattern.indexOf('>', j + 2)
                                        if (nameEnd < 0) return false
                                        val name = pattern.substring(j + 2, nameEnd)
                                        // Names must start with a letter and contain only ASCII
                                        // letters and digits.
                                        if (!Pattern.compile("^[A-Za-z][A-Za-z0-9]*$").matcher(name).matches()) return false
                                        j = nameEnd + 1
                                    }
                                }
                            }
                            else -> return false
                        }
                    }
                    // Named groups count as capturing.
                    if (capturing) captureGroupCount++
                    val parentLookbehind = groupStack.lastOrNull()?.isLookbehind == true
                    // A nested group is recorded as "*" in the enclosing alternative.
                    recordBranchStart(groupStack, "*")
                    // Groups inside a lookbehind inherit the lookbehind flag, so variable
                    // quantifiers anywhere inside it are rejected.
                    groupStack.add(RegexGroupFrame(isLookbehind || parentLookbehind, capturing))
                    // '(' itself is not quantifiable, so "(*" is rejected.
                    prevWasQuantifiable.element = false
                    prevWasGroupEnd.element = false
                    previousAtomIsBroad = false
                    i = j
                    continue
                }
                ')' -> {
                    // An unmatched ')' is rejected.
                    if (groupStack.isEmpty()) return false
                    val frame = groupStack.removeAt(groupStack.size - 1)
                    // An empty last alternative, as in "(a|)", marks the group as both quantified
                    // and overlapping.
                    if (frame.branchCount > 1 && frame.currentBranchNeedsFirstToken) {
                        frame.hasInnerQuantifier = true
                        frame.hasAmbiguousBranchOverlap = true
                    }
                    if (groupStack.isNotEmpty()) {
                        if (frame.hasInnerQuantifier) {
                            groupStack.last().hasInnerQuantifier = true
                        }
                        if (frame.hasAmbiguousBranchOverlap) {
                            groupStack.last().hasAmbiguousBranchOverlap = true
                        }
                    }
                    // Records whether the group's last item was unquantified. Example: "(a*)a*"
                    // ends quantified, so the chain continues past ')' and the second a* repeats
                    // key lit:a and is rejected.
                    closedGroupEndsUnquantified.element = prevWasQuantifiable.element && (!prevWasGroupEnd.element || closedGroupEndsUnquantified.element)
                    prevWasQuantifiable.element = true
                    lastGroupHasInnerQuantifier = frame.hasInnerQuantifier
                    lastGroupHasAmbiguousBranchOverlap = frame.hasAmbiguousBranchOverlap
                    prevWasGroupEnd.element = true
                    previousAtomIsBroad = false
                    i++
                    currentAtomKey = "grp"
                }
                '^', '$' -> {
                    // Anchors cut the chain when the item before them was unquantified, and they
                    // cannot be quantified themselves.
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    prevWasQuantifiable.element = false
                    prevWasGroupEnd.element = false
                    previousAtomIsBroad = false
                    i++
                    continue
                }
                '.' -> {
                    // '.' counts as a broad atom and records "*".
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    recordBranchStart(groupStack, "*")
                    prevWasQuantifiable.element = true
                    prevWasGroupEnd.element = false
                    i++
                    currentAtomKey = "."
                    previousAtomIsBroad = true
                }
                '|' -> {
                    // '|' ends the current alternative and resets the chain and the pending broad
                    // flag. Outside any group it only does the reset.
                    groupStack.lastOrNull()?.let { frame ->
                        if (frame.currentBranchNeedsFirstToken) {
                            frame.hasInnerQuantifier = true
                            frame.hasAmbiguousBranchOverlap = true
                        }
                        frame.branchCount++
                        frame.currentBranchNeedsFirstToken = true
                    }
                    prevQuantifiedAtom.element = ""
                    prevQuantifiedAtomCount.element = 0
                    closedGroupEndsUnquantified.element = false
                    prevWasQuantifiable.element = false
                    prevWasGroupEnd.element = false
                    previousAtomIsBroad = false
                    broadUnboundedQuantifierPending = false
                    i++
                    continue
                }
                // A closing brace outside a {n,m} quantifier is rejected.
                '}' -> return false
                '*', '+', '?', '{' -> {
                    // Quantifier handling: classify the quantifier, reject unsafe combinations,
                    // then update the chain and broad counters.
                    var end = i + 1
                    val allowsRepeat: Boolean
                    val isVariableCount: Boolean
                    val isUnbounded: Boolean

                    if (ch == '{') {
                        // The brace must be a full {n}, {n,} or {n,m}; a lone literal brace is
                        // rejected.
                        val braceMatch = Regex("^\\{(\\d+)(?:,(\\d*))?\\}").find(pattern.substring(i)) ?: return false
                        // A quantifier needs a quantifiable item before it, so "^*" and "(*" are
                        // rejected.
                        if (!prevWasQuantifiable.element) return false
                        val minimum = braceMatch.groupValues[1].toIntOrNull() ?: return false
                        // Counts above 200 are rejected.
                        if (minimum > 200) return false
                        val hasComma = braceMatch.value.contains(',')
                        val maximumText = braceMatch.groupValues.getOrNull(2) ?: ""
                        // {n} repeats only when n ≥ 2 and is never variable.
                        if (!hasComma) {
                            allowsRepeat = minimum >= 2
                            isVariableCount = false
                            isUnbounded = false
                        } else if (maximumText.isEmpty()) {
                            // {n,} is unbounded.
                            isVariableCount = true
                            isUnbounded = true
                            allowsRepeat = true
                        } else {
                            val maximum = maximumText.toIntOrNull() ?: return false
                            // For {n,m}, m must be ≤ 200 and ≥ n. It is variable unless n equals
                            // m.
                            if (maximum > 200 || maximum < minimum) return false
                            allowsRepeat = maximum >= 2
                            isVariableCount = minimum != maximum
                            isUnbounded = false
                        }
                        end = i + braceMatch.value.length
                    } else {
                        if (!prevWasQuantifiable.element) return false
                        // '?' never repeats, and '*' and '+' are unbounded.
                        allowsRepeat = ch == '*' || ch == '+'
                        isUnbounded = ch == '*' || ch == '+'
                        isVariableCount = true
                    }

                    // A lazy '?' suffix is allowed; a possessive '+' and a stacked '*' are
                    // rejected.
                    if (end < pattern.length) {
                        when (pattern[end]) {
                            '?' -> end++
                            '+', '*' -> return false
                        }
                    }
                    i = end

                    val frame = groupStack.lastOrNull()
                    // Variable counts inside a lookbehind are rejected. A repeating quantifier
                    // right after a group with an inner quantifier or overlapping alternatives is
                    // rejected, e.g. "(a+)+" and "(a|a)*".
                    if (frame != null && frame.isLookbehind && isVariableCount ||
                        prevWasGroupEnd.element && allowsRepeat && (lastGroupHasInnerQuantifier || lastGroupHasAmbiguousBranchOverlap)
                    ) {
                        return false
                    }
                    // Marks the enclosing group, so repeating that group later is rejected.
                    if (isVariableCount) {
                        groupStack.lastOrNull()?.hasInnerQuantifier = true
                    }
                    if (isUnbounded) {
                        // The same atom quantified unbounded twice in a row is rejected, e.g.
                        // "a*a*".
                        if (prevQuantifiedAtom.element.isNotEmpty() && prevQuantifiedAtom.element == currentAtomKey) return false
                        if (prevQuantifiedAtom.element.isNotEmpty() && !areDisjointSpacePair(prevQuantifiedAtom.element, currentAtomKey)) {
                            // More than three adjacent unbounded atoms are rejected, e.g.
                            // "\w*\d*\S*.*".
                            if (++prevQuantifiedAtomCount.element > 3) return false
                        } else {
                            // A disjoint whitespace pair, or the first link of a chain, restarts
                            // the count at 1.
                            prevQuantifiedAtomCount.element = 1
                        }
                        prevQuantifiedAtom.element = currentAtomKey
                    } else {
                        // A bounded quantifier ends the chain.
                        prevQuantifiedAtom.element = ""
                        prevQuantifiedAtomCount.element = 0
                    }
                    if (previousAtomIsBroad) {
                        if (isUnbounded) {
                            // Two unbounded broad atoms separated only by whitespace atoms are
                            // rejected, e.g. ".*\s*.*". ".*x.*" passes because the literal x
                            // clears the pending flag.
                            if (broadUnboundedQuantifierPending) return false
                            broadUnboundedQuantifierCount++
                            if (broadUnboundedQuantifierCount > 4) return false
                            broadUnboundedQuantifierPending = true
                        } else {
                            broadUnboundedQuantifierPending = false
                        }
                    }
                    // After a quantifier nothing is quantifiable until the next atom is read.
                    closedGroupEndsUnquantified.element = false
                    prevWasQuantifiable.element = false
                    prevWasGroupEnd.element = false
                    previousAtomIsBroad = false
                    continue
                }
                else -> {
                    // Any other character is a literal atom.
                    resetUnboundedChainIfPreviousAtomUnquantified(prevWasQuantifiable, prevWasGroupEnd, closedGroupEndsUnquantified, prevQuantifiedAtom, prevQuantifiedAtomCount)
                    recordBranchStart(groupStack, ch.toString())
                    currentAtomKey = if (isRegexSpaceChar(ch)) "\\s" else "lit:$ch"
                    prevWasQuantifiable.element = true
                    prevWasGroupEnd.element = false
                    // A whitespace literal leaves the pending broad flag set.
                    if (!isRegexSpaceChar(ch)) broadUnboundedQuantifierPending = false
                    previousAtomIsBroad = false
                    i++
                }
            }
        }
        // Groups must be balanced and at least one must capture: "abc" and "(abc" are both
        // rejected.
        return groupStack.isEmpty() && captureGroupCount > 0
    }

  /**
   * The preferences are read and the cache compared under lock. Parsing runs only for raw strings
   * that changed since the last snapshot.
   */
  fun loadConfig(context: Context): AutoBillNativeConfig = synchronized(lock) {
    val prefs = prefs(context)
    // Defaults: both capture toggles on, notification prompt mode, strict strictness.
    val enableNotification = prefs.getBoolean(KEY_ENABLE_NOTIFICATION, true)
    val enableAccessibility = prefs.getBoolean(KEY_ENABLE_ACCESSIBILITY, true)
    val promptMode = prefs.getString(KEY_PROMPT_MODE, PROMPT_MODE_NOTIFICATION) ?: PROMPT_MODE_NOTIFICATION
    val strictnessRaw = prefs.getString(KEY_CAPTURE_STRICTNESS, STRICTNESS_STRICT)
    val excludedRaw = prefs.getString(KEY_EXCLUDED_KEYWORDS, null)
    val monitoredRaw = prefs.getString(KEY_MONITORED_PACKAGES, null)
    val customRegexRaw = prefs.getString(KEY_CUSTOM_REGEX_RULES, null)
    val categoriesRaw = prefs.getString(KEY_CATEGORIES, null)
    val assetsRaw = prefs.getString(KEY_ASSETS, null)
    val cached = cachedConfigSnapshot
    // Every raw string is unchanged, so the cached config is returned after the lastKnown*
    // defaults are refreshed from it.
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
    // Parts whose raw string is unchanged are reused, so a toggle change does not recompile regex
    // rules.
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
    // The defaults used by the extraction helpers follow the config just parsed.
    lastKnownStrictness = captureStrictness
    lastKnownExcludedKeywords = excludedKeywords
    lastKnownCustomRegexRules = customRegexRules
    val config = AutoBillNativeConfig(
      enableNotificationCapture = enableNotification,
      enableAccessibilityCapture = enableAccessibility,
      promptMode = promptMode,
      categories = categories,
      assets = assets,
      captureStrictness = captureStrictness,
      excludedKeywords = excludedKeywords,
      monitoredPackages = monitoredPackages,
      customRegexRules = customRegexRules
    )
    // The raw strings exactly as read are stored, so the next load with unchanged preferences
    // takes the fast path.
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
    // Line endings are normalized first, so keyword, OTP and line checks see the same text shape.
    val text = rawText.replace("\r\n", "\n").trim()
    if (text.isEmpty()) return false
    // 包含任意用户排除关键词则直接拦截
    if (excludedKeywords.isNotEmpty()) {
      val lowered = text.lowercase()
      // A keyword matches anywhere in the lowercase text, so partial words also reject.
      val shouldReject = excludedKeywords.any { keyword ->
        val k = keyword.trim().lowercase()
        k.isNotEmpty() && lowered.contains(k)
      }
      if (shouldReject) return false
    }
    if (OTP_NOISE_REGEX.containsMatchIn(text)) return false

    // Promo tails are stripped before any check, so a claim-reward count cannot pass as an amount.
    val cleaned = stripTrailingLoyaltyTail(text)
    if (cleaned.isEmpty()) return false

    // 按换行切分，首行是标题。
    val tokens = cleaned.split('\n').map { it.trim() }
    // words keeps only non-empty lines; its first entry is the title.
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
    // A custom hit accepts the text before the digit check, the strictness gates and the channel
    // rules.
    if (hasCustomHit) return true

    // Without an ASCII digit no built-in amount can match, so the regex passes are skipped.
    if (!cleaned.any { it in '0'..'9' }) return false

    if (words.isEmpty()) return false

    val resolvedStrictness = normalizeStrictness(strictnessRaw)
    // Relaxed mode skips every gate below and goes straight to amount extraction.
    if (resolvedStrictness != STRICTNESS_RELAXED) {
        val isNonLedgerPrefix = words.first().let { NON_LEDGER_TITLE_REGEX.containsMatchIn(it) }
        if (isNonLedgerPrefix) return false
        if (UNPAID_OR_FAILED_REGEX.containsMatchIn(cleaned)) return false
        if (INVENTORY_REMINDER_REGEX.containsMatchIn(cleaned)) return false
        if (MARKETING_PROMO_REGEX.containsMatchIn(cleaned)) return false
        // Coupon wording is judged only after coupon-with-amount pairs are scrubbed.
        val scrubbed = SCRUB_INTERFERENCE_REGEX.replace(cleaned, " ")
        val strippedScrubbed = SCRUB_SUFFIX_COUPON_REGEX.replace(scrubbed, " ")
        if (
            GENERALIZED_COUPON_FUND_REGEX.containsMatchIn(strippedScrubbed) ||
            (!REPAYMENT_COMPLETED_REGEX.containsMatchIn(cleaned) &&
              (PERIODIC_SUMMARY_DIGEST_REGEX.containsMatchIn(cleaned) || CREDIT_BILL_REMINDER_REGEX.containsMatchIn(cleaned)))
        ) return false
        // Packages other than the three handled cases, including SMS and unlisted ones, have no
        // channel rule.
        val srcPkg = sourcePkg?.trim() ?: ""
        // 按来源渠道只检查对应的一条渠道规则
        val channelMismatch = when {
            srcPkg == "com.tencent.mm" -> !WECHAT_OFFICIAL_CHANNEL_REGEX.containsMatchIn(cleaned)
            srcPkg in BANK_APP_PACKAGES -> !BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX.containsMatchIn(cleaned)
            else -> srcPkg in ECOMMERCE_APP_PACKAGES && !ECOMMERCE_COMPLETION_REGEX.containsMatchIn(cleaned)
        }
        if (channelMismatch) return false
    }

    // Acceptance needs an amount at the resolved strictness. Unlike extractNativePreview, there is
    // no relaxed retry here.
    val amount = extractPrimaryAmount(cleaned, words, resolvedStrictness)
    return amount != null
  }

  // 按去除首尾空白后的 key 记录进行中的捕获。
  internal fun markCaptureInFlight(key: String, suppressFallback: Boolean) {
    // A blank key is ignored, so no entry is created for it.
    val normalized = key.trim()
    if (normalized.isEmpty()) return
    synchronized(lock) {
      // Marking an id again replaces its earlier state.
      inFlightCaptures[normalized] = InFlightCaptureState(suppressFallback)
    }
  }

  // 按 source_filter + pattern 逐条尝试自定义正则规则，返回首个有效命中。
  // 有非空 `merchant` 命名组时只用组值（截取 40 字符）；有 `currency` 组时用组值换算币种符号。
  internal fun matchCustomRegexRules(
    text: String,
    sourcePkgRaw: String?,
    rules: List<NativeCustomRegexRule>,
    strictnessRaw: String = lastKnownStrictness,
    strippedText: String? = null
  ): CustomRegexNativeHit? {
    // No rules means no hit, before any text work is done.
    if (rules.isEmpty()) return null
    // All matching runs on the truncated text with full-width digits converted to ASCII.
    val hay = truncateForCustomRegex(text)
    val srcPkg = sourcePkgRaw?.trim().orEmpty()
    val appName = friendlyAppName(srcPkg, hay)
    val hayLines = hay.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    if (hayLines.isEmpty()) return null
    // The first non-empty line serves as the title token for source filters.
    val titleToken = hayLines.first()
    val resolvedStrictness = normalizeStrictness(strictnessRaw)
    // A caller that already stripped the text passes it in, so stripping runs once.
    val trimmed = strippedText ?: stripTrailingLoyaltyTail(text)
    // Outside relaxed mode, text from the first PAYMENT_CORE_PACKAGES entry, or with no package,
    // that lacks the payment-service markers cannot be matched by filterless rules.
    val wechatNoStrictCustomGuard =
      resolvedStrictness != STRICTNESS_RELAXED &&
        (srcPkg == "com.tencent.mm" || srcPkg.isEmpty()) &&
        !WECHAT_OFFICIAL_CHANNEL_REGEX.containsMatchIn(trimmed)

    for (rule in rules) {
      if (!rule.enabled) continue
      if (wechatNoStrictCustomGuard && rule.sourceFilter.trim().isEmpty()) continue
      // Rules whose source filter does not match this package, source name or title are skipped.
      if (!matchesCustomSourceFilter(rule.sourceFilter, sourcePkgRaw, appName, titleToken)) continue

      val pattern = try {
        // A pattern already compiled by normalization is used as it is. Otherwise it is validated
        // and compiled with MULTILINE, and a failure skips the rule.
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
        // At most 8 matches are examined and zero-length ones are skipped. The first non-empty
        // match decides: a missing or invalid amount breaks out and moves on to the next rule.
        while (attempts < 8 && matcher.find()) {
          attempts++
          if (matcher.end() <= matcher.start()) {
            continue
          }
          val amountRaw = readMatcherGroup(matcher, "amount", rule.amountGroup, true)
            ?: break
          // Only the first number in the amount group is used, e.g. "1,234.50" from "¥1,234.50
          // paid".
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
          // Without a discount group, the first discount clue anywhere in the text is used.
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
            // Both labels present, gross above net, the matched amount equal to either label, and
            // the discount no larger than their gap. Net, gross and discount are then taken from
            // the labels, e.g. 100 and 90 give a discount of 10.00.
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
              // Labeled net equals the matched amount, so gross is implied. Example: amount 90 and
              // discount 10 give gross 100.00.
              val grossDecimal = amountDecimal.add(discDecimal).setScale(2, RoundingMode.HALF_UP)
              if (grossDecimal <= MAX_AMOUNT_DECIMAL) {
                effectiveAmountFormatted = grossDecimal.toPlainString()
                amountSet.add(effectiveAmountFormatted)
              } else {
                // An implied gross above MAX_AMOUNT_DECIMAL is not used, and the discount is
                // dropped.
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
              // Labeled gross equals amount plus discount, so the matched amount stays the net.
              amountSet.add(effectiveAmountFormatted)
              effectivePaidAmountFormatted = amount
            } else if (discDecimal < amountDecimal) {
              // Only the discount is known. Example: amount 50 and discount 5 give net 45.00 with
              // gross 50.00.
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
              // A discount larger than the amount is ignored.
              effectivePaidAmountFormatted = amount
              effectiveAmountFormatted = amount
              effectiveDiscountAmountFormatted = null
            } else {
              // A discount equal to the amount means nothing was paid, so the net is 0.00.
              effectivePaidAmountFormatted = "0.00"
              effectiveAmountFormatted = amount
            }
          }

          // Signs are read from the amount group only, not from the whole text.
          val hasNegativeSign = CUSTOM_NEG_SIGN_REGEX.containsMatchIn(amountRaw)
          val hasPositiveSign = CUSTOM_POS_SIGN_REGEX.containsMatchIn(amountRaw)
          val accountNumber = readMatcherGroup(matcher, "account", rule.accountGroup)
          val toAccountNumber = readMatcherGroup(matcher, "toAccount", rule.toAccountGroup)

          // A fixed type decides the direction, and transfers count as not income. For auto, a
          // toAccount group means not income; otherwise detectIsIncome reads the whole text.
          val isIncome = when (rule.fixedRecordType) {
            "expense" -> false
            "transfer" -> false
            "income" -> true
            else -> {
              if (!toAccountNumber.isNullOrEmpty()) false
              else detectIsIncome(hay, hasNegativeSign, hasPositiveSign)
            }
          }

          // A non-empty merchant group wins and is cut to 40 characters. Otherwise the merchant is
          // read from the text.
          val merchantRaw = readMatcherGroup(matcher, "merchant", rule.merchantGroup).orEmpty()
          val merchant = when {
            merchantRaw.isNotEmpty() -> merchantRaw.take(40)
            else -> extractMerchantPreview(hay, hayLines)
          }
          // An empty account group falls back to the account preview read from the text.
          val account1 = accountNumber.orEmpty()
            .ifEmpty { extractAccount1Preview(hay) }
          // A currency group wins; otherwise the amount text and then the rule's default code
          // decide the symbol.
          val currencyFromMatch = readMatcherGroup(matcher, "currency", rule.currencyGroup)
          val currency = currencySymbolForCodeOrText(
            currencyFromMatch ?: (if (detectCurrencySymbol(amountRaw) == "") hay else amountRaw),
            rule.defaultCurrency
          )

          // The net amount goes first and the gross second, matching the field order of
          // CustomRegexNativeHit.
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
        // Any exception while matching or reading groups skips this rule.
        continue
      }
    }
    return null
  }

    /**
     * Acceptance path for unlisted packages. It applies the excluded keywords, the OTP check and
     * the noise gates, then requires a rule hit; there is no built-in amount fallback.
     */
    internal fun matchesCustomRegexOnly(
        rawText: String,
        excludedKeywords: List<String>,
        packageName: String?,
        customRegexRules: List<NativeCustomRegexRule>,
        strictness: String,
    ): Boolean {
        // Without rules this path can never accept.
        if (customRegexRules.isEmpty()) return false
        val text = rawText.replace("\r\n", "\n").trim()
        if (text.isEmpty()) return false
        if (excludedKeywords.isNotEmpty()) {
            val lowerText = text.lowercase(Locale.ROOT)
            for (keyword in excludedKeywords) {
                val normalizedKeyword = keyword.trim().lowercase(Locale.ROOT)
                if (normalizedKeyword.isNotEmpty() && lowerText.contains(normalizedKeyword)) return false
            }
        }
        if (OTP_NOISE_REGEX.containsMatchIn(text)) return false
        // The stripped body is passed on, so matchCustomRegexRules does not strip again.
        val body = stripTrailingLoyaltyTail(text)
        val lines = body.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        return passesPreCustomAntiNoiseGates(body, lines, strictness) &&
            matchCustomRegexRules(text, packageName, customRegexRules, strictness, body) != null
    }

    /**
     * Validates and normalizes raw rule maps in order. Unsafe, uncompilable or empty-matching
     * patterns are dropped. Ids are made unique, missing fields get defaults, and at most 50 rules
     * are kept.
     */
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
                // A pattern whose first match on "" is zero-length can match empty text and is
                // dropped.
                if (probe.find() && probe.start() == probe.end()) null else candidate
            } catch (e: Throwable) {
                null
            } ?: continue
            // The auto-id counter advances only when it is used, e.g. regex_1 and then regex_2 for
            // two rules without ids.
            val id = (rule["id"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "regex_${nextAutoId++}"
            // A repeated id skips the later rule and keeps the first.
            if (!seenIds.add(id)) continue
            val name = (rule["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: "自定义规则 ${normalized.size + 1}"
            // Missing means enabled; only false or 0 disables a rule.
            val enabled = rule["enabled"] != false && rule["enabled"] != 0
            val sourceFilter = (rule["sourceFilter"] as? String)?.trim() ?: ""
            var fixedRecordType = (rule["fixedRecordType"] as? String)?.trim()?.lowercase(Locale.ROOT) ?: ""
            // An unknown type becomes auto.
            if (fixedRecordType !in setOf("auto", "expense", "income", "transfer")) {
                fixedRecordType = "auto"
            }
            var defaultCurrency = (rule["defaultCurrency"] as? String)?.trim()?.uppercase(Locale.ROOT) ?: ""
            // Any value that is not three ASCII letters becomes CNY.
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
            // Processing stops once 50 rules are kept.
            if (normalized.size >= MAX_CUSTOM_REGEX_RULES) return normalized
        }
        return normalized
    }

    /**
     * 从持久化队列移除 [captureId] 对应的记录并取消其通知。
     * 仅当确实删除了一条持久化记录时返回 true。
     */
    fun onLiveCaptureAcked(context: Context, captureId: String): Boolean {
        val appContext = context.applicationContext ?: context
        val id = captureId.trim()
        if (id.isEmpty()) return false
        val persisted: Boolean
        synchronized(lock) {
            // The in-flight entry is removed even when no persisted copy exists, so a later
            // timeout posts no fallback.
            inFlightCaptures.remove(id)
            val prefs = prefs(appContext)
            val existing = prefs.getString(KEY_EVENTS, null)
            persisted = if (existing == null || existing.isBlank()) {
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
                // Storage is rewritten only when an entry was removed, and the key is dropped when
                // nothing remains.
                if (removed) {
                    if (retained.length() == 0) {
                        prefs.edit().remove(KEY_EVENTS).commit()
                    } else {
                        prefs.edit().putString(KEY_EVENTS, retained.toString()).commit()
                    }
                }
                removed
            }
        }
        // The notification is cancelled even when nothing was persisted.
        AutoBillPromptNotifier.cancelCaptureNotification(appContext, id)
        return persisted
    }

    /**
     * Acts only while the capture is still in flight, so a call after an ack, or a second call,
     * does nothing.
     */
    fun onLiveCaptureRejectedOrTimedOut(
        context: Context,
        event: CapturedPaymentEvent,
    ) {
        val appContext = context.applicationContext ?: context
        val id = event.captureId.trim()
        val state: InFlightCaptureState?
        val stillPersisted: Boolean
        synchronized(lock) {
            // Removing the entry claims it under lock, so only one caller can post the fallback.
            state = if (id.isEmpty()) null else inFlightCaptures.remove(id)
            if (state == null) return
            // A suppressed capture, or one already removed from storage, gets no fallback.
            stillPersisted = !state.suppressFallback && isEventPersistedLocked(appContext, id)
        }
        // Prompt mode comes from a fresh loadConfig, so a change made during dispatch is
        // respected.
        if (stillPersisted && loadConfig(appContext).promptMode != PROMPT_MODE_SILENT) {
            AutoBillPromptNotifier.postCaptureFallback(appContext, event)
        }
    }

    /**
     * Replaces a stored entry with the same non-blank id at its first position and drops later
     * copies; otherwise appends. A blank id always appends. The array is then trimmed to the
     * newest 50.
     */
    fun persistEvent(context: Context, event: CapturedPaymentEvent) {
        val current = JSONObject().apply {
            put("packageName", event.packageName)
            put("rawText", event.rawText)
            put("capturedAtMs", event.capturedAtMs)
            put("captureId", event.captureId)
            event.channel?.let { put("channel", it) }
        }
        synchronized(lock) {
            val prefs = prefs(context)
            val events = parseArray(prefs.getString(KEY_EVENTS, null))
            val nextEvents = JSONArray()
            val targetId = event.captureId.trim()
            var replaced = false
            for (index in 0 until events.length()) {
                val existing = events.optJSONObject(index) ?: continue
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
            // With 51 entries, indices 1 to 50 are kept.
            val trimmedEvents = if (nextEvents.length() > MAX_QUEUE_SIZE) {
                JSONArray().apply {
                    for (index in (nextEvents.length() - MAX_QUEUE_SIZE) until nextEvents.length()) {
                        put(nextEvents.get(index))
                    }
                }
            } else {
                nextEvents
            }
            prefs.edit().putString(KEY_EVENTS, trimmedEvents.toString()).commit()
        }
    }

    /**
     * Deletes the target and every persisted event within DEDUP_WINDOW_MS of it that has the same
     * net amount, the same direction and a compatible merchant. Returns true when anything was
     * deleted.
     */
    fun removePersistedEvent(context: Context, captureId: String): Boolean {
        val targetId = captureId.trim()
        if (targetId.isEmpty()) return false

        // Loading first refreshes the lastKnown* defaults that the extraction calls below depend
        // on.
        loadConfig(context)

        return synchronized(lock) {
            val prefs = prefs(context)
            val existing = prefs.getString(KEY_EVENTS, null) ?: return false
            val current = parseArray(existing)

            var targetPackageName = ""
            var targetRawText = ""
            var targetCapturedAtMs = 0L
            var targetMerchant = ""
            var targetIsIncome = false
            var targetAmountFingerprint: String? = null
            var hasTargetInfo = false

            // Only the first entry with the target id supplies the reference amount, direction and
            // merchant.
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

                    // The net amount is the comparison key, and a null net matches no other entry.
                    targetAmountFingerprint = amounts.netFormatted
                    hasTargetInfo = true
                    break
                }
            }

            // 同时删除 15 秒内金额、收支方向与商户都一致的重复样本
            val nextEvents = JSONArray()
            var didDelete = false
            for (index in 0 until current.length()) {
                val item = current.optJSONObject(index) ?: continue
                val currentCaptureId = item.optString("captureId", "")

                // The target itself is always deleted. Other entries are compared only when the
                // target was found.
                val shouldDelete = if (currentCaptureId == targetId) {
                    true
                } else if (hasTargetInfo) {
                    val currentCapturedAtMs = item.optLong("capturedAtMs", 0L)
                    // The distance is absolute, so entries on both sides of the target count.
                    val timeDiff = kotlin.math.abs(currentCapturedAtMs - targetCapturedAtMs)

                    if (timeDiff < DEDUP_WINDOW_MS) {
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

                        // Same package uses the item-only detail rule as well; different packages
                        // use plain merchant compatibility.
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

                        val amountMatched = currentAmounts.netFormatted?.let { it == targetAmountFingerprint } == true
                        val typeMatched = currentPreview.isIncome == targetIsIncome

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

            // When nothing matched, storage is left untouched and false is returned.
            if (didDelete) {
                if (nextEvents.length() == 0) {
                    prefs.edit().remove(KEY_EVENTS).commit()
                } else {
                    prefs.edit().putString(KEY_EVENTS, nextEvents.toString()).commit()
                }
            }
            didDelete
        }
    }

    /**
     * Normalizes every setting, writes all keys in one commit, and primes the snapshot with the
     * exact strings written. The next loadConfig then reuses the config without parsing.
     */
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
        // An unknown prompt mode is stored as notification.
        val normalizedPromptMode = when (promptMode) {
            PROMPT_MODE_OVERLAY, PROMPT_MODE_SILENT -> promptMode
            else -> PROMPT_MODE_NOTIFICATION
        }

        val normalizedStrictness = normalizeStrictness(strictness)
        val normalizedExcludedKeywords = normalizeExcludedKeywords(excludedKeywords)
        // A null set means no custom selection: the key is removed and the defaults apply.
        val normalizedMonitoredPackages = monitoredPackages?.let(::normalizeMonitoredPackages)
        val normalizedCustomRegexRules = normalizeCustomRegexRules(customRegexRules)

        // The lastKnown* defaults change before the write, so captures running at the same time
        // use the new settings at once.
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
                .putBoolean(KEY_ENABLE_NOTIFICATION, notificationCaptureEnabled)
                .putBoolean(KEY_ENABLE_ACCESSIBILITY, accessibilityCaptureEnabled)
                .putString(KEY_PROMPT_MODE, normalizedPromptMode)
                .putString(KEY_CAPTURE_STRICTNESS, normalizedStrictness)
                .putString(KEY_EXCLUDED_KEYWORDS, excludedKeywordsJson)
                .putString(KEY_CUSTOM_REGEX_RULES, customRegexRulesJson)
                .putString(KEY_CATEGORIES, categoriesJson)
                .putString(KEY_ASSETS, assetsJson)
                .apply {
                    // A null list removes the stored key; loadConfig then reads null and falls
                    // back to the defaults.
                    if (monitoredPackagesJson != null) {
                        putString(KEY_MONITORED_PACKAGES, monitoredPackagesJson)
                    } else {
                        remove(KEY_MONITORED_PACKAGES)
                    }
                }
                .commit()

            // Categories and assets are parsed back from the written JSON, so the snapshot equals
            // what loadConfig would build.
            val savedCategories = optionsFromJson(categoriesJson)
            val savedAssets = optionsFromJson(assetsJson)
            val snapshotConfig = AutoBillNativeConfig(
                enableNotificationCapture = notificationCaptureEnabled,
                enableAccessibilityCapture = accessibilityCaptureEnabled,
                promptMode = normalizedPromptMode,
                categories = savedCategories,
                assets = savedAssets,
                captureStrictness = normalizedStrictness,
                excludedKeywords = normalizedExcludedKeywords,
                monitoredPackages = normalizedMonitoredPackages ?: DEFAULT_MONITORED_PACKAGES,
                customRegexRules = normalizedCustomRegexRules,
            )
            // The normalized strictness is also what was written, so the raw comparison in
            // loadConfig matches.
            cachedConfigSnapshot = CachedConfigSnapshot(
                enableNotification = notificationCaptureEnabled,
                enableAccessibility = accessibilityCaptureEnabled,
                promptMode = normalizedPromptMode,
                strictnessRaw = normalizedStrictness,
                excludedRaw = excludedKeywordsJson,
                monitoredRaw = monitoredPackagesJson,
                customRegexRaw = customRegexRulesJson,
                categoriesRaw = categoriesJson,
                assetsRaw = assetsJson,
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
            // An unknown id does nothing, and no entry is created.
            inFlightCaptures[id]?.suppressFallback = true
        }
    }
}
