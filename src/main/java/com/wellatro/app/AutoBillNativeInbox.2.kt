package com.wellatro.app

import java.math.BigDecimal

object AutoBillNativeInbox {
    /**
     * Several packages share one label, such as the many messaging apps mapped to 短信, so a label
     * cannot be turned back into a single package.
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

    private val OTP_NOISE_REGEX = Regex("验证码|动态码|校验码")
    /**
     * Anchored at the end, so it matches only a closing tail such as "，点击领取20积分>" and leaves the
     * same words mid-text alone.
     */
    private val TRAILING_LOYALTY_TAIL_REGEX = Regex(
        "[，,。；;！!\\s]*(?:点击|立即|去|点此)?领取\\s*\\d*\\s*(?:个|份|笔)?(?:支付宝|微信|支付|会员|消费)?(?:积分|能量|奖励金|立减金)(?:吧)?[。！!>》\\s]*$",
    )
    /**
     * The whole title must match. 会员 does not count when followed by 店, 商店, 超市 or 卖场, and 菜鸟 does
     * not count before 驿站. A title whose suffix after a colon holds a completion phrase such as
     * 支付成功 does not match.
     */
    private val NON_LEDGER_TITLE_REGEX = Regex(
        "^(?:【[^】]{1,12}】)?[^\\n\\d：:]{0,10}(?:卡包|会员(?!店|商店|超市|卖场)|积分|消费圈|生活号|芭芭农场|农场|蚂蚁森林|蚂蚁庄园|运动|玩赚|福利|权益|(?:积分|金币|京豆|里程|福利|权益|会员|兑换)商城|直播|视频|游戏|蚂蚁保|菜鸟(?!驿站)|客服|安全中心)(?:中心|商城|助手|通知|提醒|号|间|社|官|频道|乐园|大厅)?(?:\\s*[：:\\-—·|]\\s*(?!.*(?:付款成功|支付成功|交易成功|扣款成功|收款到账|退款成功)).*)?$",
    )
    private val UNPAID_OR_FAILED_REGEX = Regex(
        "待付款|等待付款|等待买家付款|未付款|请尽快支付|请在.{0,12}内(?:完成)?支付|支付失败|付款失败|扣款失败|交易失败|交易关闭|订单已?关闭|订单已?取消|取消支付",
    )
    private val GENERALIZED_COUPON_FUND_REGEX = Regex(
        "[^\\s，,。；;：:“”\"''（）()【】]{0,8}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|还款券|免息券|抵扣券|出行券|打车券|外卖券|话费券|流量券|酒店券|机票券|闪购券|神券|好券|礼券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)",
    )
    /**
     * The lookahead lets phrasing like "您有一笔12.00元的支出" through, so a real movement is not taken
     * for a coupon or benefit reminder.
     */
    private val INVENTORY_REMINDER_REGEX = Regex(
        "(?:你|您)有(?!一笔\\s*(?:人民币|CNY|RMB)?\\s*[+-]?\\s*[¥￥]?\\s*[\\d,.]+\\s*元的?(?:转账)?(?:支出|消费|付款|扣款|转出|转账|收款|收入|入账|到账|退款|还款))[^\\n。！!？?]{0,30}(?:红包(?!入账|到账|收款)|券|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|好礼|礼包|礼金|礼品卡|礼遇|新人礼|专属礼|礼券|福利|权益|免单|津贴|失效|到期|过期|待领|待用|可用(?!余额|额度))",
    )
    private val MARKETING_PROMO_REGEX = Regex(
        "玩赚中心|活动邀请|任务达标|抽奖|立抽|抽最高|赢最高|最高可?(?:抽|赢|减|领|享|得|借)|瓜分|中奖|您的?奖品|奖品|今晚失效|即将失效|已失效|到期失效|过期失效|即将到期|快到期|即将过期|已过期|无门槛|满\\s*\\d+(?:\\.\\d+)?\\s*元?\\s*(?:可用|使用|可抵|抵扣|立减|起用|减|返|赠|抽|送)|请及时使用|尽快使用|如已使用|请忽略|点我|点击领取|立即领取|免费领|待领取|快去领取|去使用|立即使用|限时抢|秒杀|拼团|0元购|免单机会|定金膨胀|膨胀|签到领|达标可领|积分兑|领券|送您一张|获得.{0,12}(?:券|红包|机会|资格)|消费满\\s*\\d|仅差\\s*\\d|低至\\s*\\d|\\d+(?:\\.\\d+)?\\s*折起|到手价|补贴价|降价\\s*\\d|最高可借|可借额度|授信额度|年化收益|七日年化|昨日收益|万份收益|免费保额|赠险|生意兴隆|财源不断|财源广进|已发货|派送中|已签收|取件码|(?:已到达|到达|放至|送至|存入).{0,10}驿站|待取件|套餐余量|剩余流量|通用流量|(?:\\d+(?:\\.\\d+)?\\s*元起)\\s*(?:优惠券|代金券|消费券|立减券|折扣券|住|订|飞|游|抢|享)|(?:送您|赠送您?|送你|免费送).{0,12}(?:优惠券|代金券|消费券|立减券|折扣券|出行券|酒店券|机票券|红包)|真划算|限时特惠|拒收请?回复|退订请?回|回\\s*[A-Za-z0-9]{1,4}\\s*退订|回复\\s*[A-Za-z0-9]{1,4}\\s*(?:退订|拒收)?$",
    )
    private val CHECKOUT_COMPLETION_ANCHOR_REGEX = Regex(
        "付款成功|支付成功|成功付款|交易成功|扣款成功|消费成功|收款成功|成功收款|收款到账|二维码收款到账|转账成功|还款成功|提现成功|充值成功|已存入零钱|已收款|已支付|已付款|已全额退款|退款成功",
    )
    private val POST_CHECKOUT_PROMO_LINE_REGEX = Regex(
        "^(?:(?:恭喜(?:您|你)?[，,\\s]*)?(?:本单|本次|支付)?(?:获得|赠送|返|得)[^\\n]{0,20}(?:支付券|立减券|优惠券|代金券|消费券|返现券|券|立减金|奖励金|体验金|红包|积分|能量)[^\\n]*|(?:立即领取|点击领取|去领取|快去领取|开心收下)[>》！!\\s]*)$",
    )
    private val REPAYMENT_COMPLETED_REGEX = Regex("还款成功|已自动还款|已还款")
    /**
     * The month branch skips "3月5日", "3月电费" and "3月份房租", and does not count 收款到账 or 交易成功 as a
     * summary word.
     */
    private val PERIODIC_SUMMARY_DIGEST_REGEX = Regex(
        "周账单|月账单|月度账单|季度账单|年账单|年度账单|日账单|账单汇总|收款汇总|经营汇总|日汇总|(?:月度|季度|年度|今日|每日|昨日|本周|上周|本月|上月|本季|本年)[^\\n，,。；;]{0,8}(?:汇总|总览|概览|统计|报表)|收款分析|经营分析|账单分析|消费分析|收支分析|资产分析|消费周报|消费月报|消费季报|消费年报|收支周报|收支月报|收支季报|收支年报|记账周报|记账月报|收款日报|收款周报|收款月报|经营日报|经营周报|经营月报|查看更多.{0,10}(?:分析|周报|月报|季报|日报|年报|报表|账单|汇总)|(?:近|最近|过去)\\s*(?:一?周|七天|7天|半个月|一?个月|30天|一?个?季度|一年).{0,16}(?:月付|二维码|经营|商家|累计|共|总计)?(?:收款|消费|支出|入账|收入|账单)|(?:上周|上月|上季度|本季|本季度|本周|本月|今年|本年|昨日|昨天|今日|今天|月度|季度|年度|每日)[^\\n，,。；;]{0,14}(?:(?:二维码|经营|商家|门店)(?:累计|共|合计|总计)?|(?:累计|共|合计|总计))(?:收款|消费|支出|收入|入账|收益|\\d+\\s*笔)|(?:上周|上月|本周|本月|本季|本季度)(?!\\s*\\d)[^\\n\\d，,。；;]{0,10}(?:收款|消费|支出|收入|入账|收益)|(?<!\\d)\\d{4}年度?(?!\\d|\\s*\\d{1,2}月)[^\\n，,。，；;]{0,16}(?:累计|共|合计|总计|全年|年度)(?:收款|消费|支出|收入|入账|收益|账单|汇总)|(?:\\d{4}年)?(?<!\\d)\\d{1,2}月(?!\\s*(?:\\d|[日号]|份?(?:电费|水费|燃气|话费|宽带|物业|房租)))[^\\n，,。；;！!？?]{0,16}(?:二维码|经营|商家|个人|门店)?(?:累计|共|合计|总计)?(?:收款(?!到账|成功)|消费|支出|收入|入账|进账|交易(?!成功|提醒)|账单|月报|汇总)",
    )
    private val CREDIT_BILL_REMINDER_REGEX = Regex(
        "(?:本期|当期|本月|\\d{1,2}月)账单.{0,20}(?:应还|最低还款|已出)|月付.{0,8}账单提醒|花呗.{0,8}账单|白条.{0,8}账单|最低还款|距离还款日|最后还款日|到期还款日|还款提醒|账单日提醒",
    )
    private val WECHAT_OFFICIAL_CHANNEL_REGEX = Regex(
        "微信支付|微信支付凭证|微信收款助手|微信收款商业版|商家收款(?!码)|服务通知|二维码收款(?!码)|收款到账|微信转账|微信红包|收到红包|已存入零钱|已收款|已全额退款|零钱提现|付款金额|收款金额|支付方式|付款方式|收款方|账单详情|交易详情|收款详情|红包详情|退款详情|(?:当前状态|交易状态|商品说明|商户全称|支付时间|到账时间|交易单号)[：:\\s]",
    )
    private val BANK_CHANNEL_HEADER_OR_ACCOUNT_REGEX = Regex(
        "尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|贷记卡|活期|电子账户|动账通知|动账提醒|交易提醒|消费提醒|扣款通知|扣款提醒|入账通知|入账提醒|还款通知|还款成功|已自动还款|转账成功|支付成功|付款成功|扣款成功|退款成功|已全额退款|账单详情|交易详情|收款详情|退款详情|(?:当前状态|交易状态|交易单号)[：:\\s]",
    )
    private val ECOMMERCE_COMPLETION_REGEX = Regex(
        "支付成功|付款成功|成功付款|交易成功|扣款成功|消费成功|免密支付|自动扣款|月付[^\\n]{0,16}(?:成功|扣款|已付|支付)|白条[^\\n]{0,16}(?:成功|扣款|已付|支付)|极速付|先用后付[^\\n]{0,16}(?:扣款|成功|支付)|退款成功|退款到账|已全额退款|已退款|已原路退回",
    )
    private val STRICT_VOUCHER_CONTEXT_REGEX = Regex(
        "付款金额|支付金额|实付金额|消费金额|扣款金额|支出金额|收款金额|入账金额|到账金额|退款金额|转账金额|交易金额|微信支付凭证|付款成功|支付成功|成功付款|交易成功|扣款成功|消费成功|自动扣款|免密支付|商家收款(?!码)|收款成功|成功收款|收款到账|二维码收款(?!码)|已收钱|已收款|已存入零钱|已支付|已付款|收到红包|红包入账|红包到账|转账成功|提现成功|提现到账|充值成功|退款成功|退款到账|已全额退款|已退款|已原路退回|原路退回|还款成功|已自动还款|入账成功|到账成功|交易提醒|动账通知|动账提醒|付款方式|支付方式|扣款账户|收款账户|入账账户|收款方|商户名称|商户全称|(?:支付时间|到账时间|交易单号)[：:\\s]|(?:[(（](?:微信支付|支付宝|云闪付|银联|京东支付|美团支付|抖音支付)[)）])|(?:(?:HK\\$|US\\$|[€£])|(?<![A-Za-z])\\$|(?:USD|EUR|GBP|HKD|JPY|CAD|AUD|SGD|CHF|KRW|THB|MYR|TWD|MOP)(?![A-Za-z]))[ \\t]*[+-]?[ \\t]*\\d|(?:尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|贷记卡|活期)[^\\n]{0,40}(?:消费(?!满|券|金(?!额)|返)|扣款|支出|支取|付款|支付(?!宝|方式|券)|转出|转入|入账|存入|收款|到账|代发|工资|结息|退款|退回|还款(?!券|日|提醒))",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The lookbehind skips totals and limits such as 累计收款 or 应还, which only look like a movement.
     */
    private val BALANCED_PAYMENT_CONTEXT_REGEX = Regex(
        "(?:尾号|末四位|账户|卡号|一卡通|储蓄卡|借记卡|信用卡|活期)[^\\n]{0,40}(?:变动|发生额)|(?<!累计|最高|预计|最低|满额|单笔|日均|待还|应还|可借|未还)(?:实付|付款|扣款|支出|支取|转出|收款(?!汇总|分析|日报|周报|月报)|转入|入账|到账|存入|提现|退回|退款|已支付|已付款|已收款|扫码付|自动扣费)",
    )
    private val WECHAT_CONCISE_ACTION_REGEX = Regex("微信支付(?:收款|付款)")

    /**
     * The label and the number after it match as one unit, for example "可用余额：1,234.56元" or
     * "优惠券抵扣5元".
     */
    private val SCRUB_INTERFERENCE_REGEX = Regex(
        "(?:可用余额|账户余额|当前余额|余额|可用额度|信用额度|总额度|额度|保额|保障额度|最低还款额|最低还款金额|最低还款|[^\\s，,。；;：:“”\"''（）()【】\\d]{0,6}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|还款券|免息券|抵扣券|出行券|打车券|外卖券|话费券|流量券|酒店券|机票券|闪购券|神券|好券|礼券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)(?:抵扣|立减|优惠|减免|直减)?|随机立减|红包抵扣|立减|优惠|消费满|满减|立抽|抽最高|手续费)[：: \\t]*(?:人民币|CNY|RMB)?[ \\t]*[+-]?[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*元?",
    )
    /**
     * 折 followed by 算 or 扣 is not taken as a discount, so "8折" matches but "折扣" does not. 红包
     * followed by 入账, 到账 or 收款 is also left alone.
     */
    private val SCRUB_SUFFIX_COUPON_REGEX = Regex(
        "[+-]?[ \\t]*[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*(?:元|块)?[ \\t]*(?:起|无门槛|专属|大额|闪购|通用)?[ \\t]*(?:[^\\s，,。；;：:“”\"''（）()【】\\d]{0,8}(?:券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)|红包(?!入账|到账|收款)|礼包|礼金|好礼|礼券|积分|能量|金币|京豆|淘金币|豆|折(?![算扣])|可用(?!余额|额度)|封顶|保额)",
    )
    private val SCRUB_BALANCE_ONLY_REGEX = Regex(
        "(?:可用余额|账户余额|当前余额|余额)[：: \\t]*(?:人民币|CNY|RMB)?[ \\t]*[+-]?[¥￥]?[ \\t]*\\d[\\d,]*(?:\\.\\d+)?[ \\t]*元?",
    )

    /**
     * Group 1 is the sign and group 2 the amount. For "付款金额：¥1,234.50", group 1 is empty and group
     * 2 is "1,234.50". The final lookahead rejects coupon amounts: in "50元券" the optional 元 is
     * dropped on backtracking, and the guard then sees 元, so there is no match. "100元起" is
     * rejected too, but "起点" is allowed.
     */
    private val EXPLICIT_ACTION_AMOUNT_REGEX = Regex(
        "(?<!累计|最高|预计|最低|满额|单笔|日均|待还|应还|可借|未还)(?:(?:付款|实付|消费(?!满|券|金(?!额)|返)|支付(?!宝|方式|券)|扣款|支出|支取|转出|转入|转账|收款(?!方|人|码)|收到|收入|入账|到账|存入|代发(?:工资)?|工资|结息|充值|还款(?!券|日|提醒)|提现|退回|退款)(?:金额|成功|到账)?(?:[（(][^）)\\n]{1,16}[)）])?|交易金额|入账金额|支付金额)[：:\\s]*(?:人民币|CNY|RMB|美元|USD|港币|港元|HKD|欧元|EUR|英镑|GBP|日元|JPY)?[ \\t]*([+-])?[ \\t]*(?:HK\\$|US\\$|[¥￥$€£])?[ \\t]*(?:USD|HKD|EUR|GBP|JPY|CNY|RMB)?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])(?:[ \\t]*(?:元|美元|港币|港元|欧元|英镑|日元))?(?![ \\t]*元|[ \\t]*(?:起|无门槛|专属|大额|闪购|通用)?[ \\t]*(?:[^\\s，,。；;：:“”\"''（）()【】\\d]{0,8}(?:券|卡券|券包|立减金(?!额)|体验金|消费金(?!额)|奖励金|福利金|备用金|鼓励金|淘礼金|津贴)|红包(?!入账|到账|收款)|礼包|礼金|好礼|礼券|积分|能量|金币|京豆|淘金币|豆|折(?![算扣])|可用(?!余额|额度)|封顶|保额)|起(?!点))",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The sign can come before or after the currency marker, in group 1 or group 2. A bare $
     * preceded by a letter does not count, and a code followed by a letter does not count, so
     * "USDT" is not USD.
     */
    private val FOREIGN_CURRENCY_AMOUNT_REGEX = Regex(
        "([+-])?[ \\t]*(?:HK\\$|US\\$|[€£]|(?<![A-Za-z])\\$|(?:USD|HKD|EUR|GBP|JPY|CAD|AUD|SGD|CHF|KRW|THB|MYR|TWD|MOP)(?![A-Za-z]))[ \\t]*([+-])?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * For "您有一笔100.00元的支出", group 2 is "100.00". A unit is required before the action word.
     */
    private val AMOUNT_BEFORE_ACTION_REGEX = Regex(
        "(?:有一笔|发生一笔|完成一笔|新增一笔)\\s*(?:人民币|CNY|RMB|美元|USD|港币|港元|HKD|欧元|EUR|英镑|GBP|日元|JPY)?\\s*([+-])?\\s*(?:HK\\$|US\\$|[¥￥$€£])?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])\\s*(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:转账)?(?:支出|消费|付款|扣款|转出|转账|收款(?!方|人|码)|收入|入账|到账|退款|还款)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A sign written before ¥ is in group 1. A sign written after it is in group 2.
     */
    private val AMOUNT_AFTER_SYMBOL = Regex(
        "(?:([+-])[ \\t]*[¥￥]|[¥￥][ \\t]*([+-])?)[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])",
    )
    /**
     * Both a sign and exactly two decimals are required. "-12.00" matches, but "-12" and "-12.5"
     * do not.
     */
    private val SIGNED_DECIMAL_AMOUNT_REGEX = Regex(
        "([+-])[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{2})(?![\\d.])",
    )
    /**
     * "(?!起(?!点))" rejects "100元起" but accepts "100元起点".
     */
    private val AMOUNT_BEFORE_YUAN = Regex(
        "((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])[ \\t]*(?:元|美元|港币|港元|欧元|英镑|日元)(?!起(?!点))",
    )
    /**
     * The whole line must be the amount. The first branch needs a sign or ¥, and the second needs
     * a trailing 元. A bare "12.50" fails here but matches the relaxed form below.
     */
    private val STRICT_STANDALONE_LINE_REGEX = Regex(
        "^(?:([+-])[ \\t]*[¥￥]?|[¥￥][ \\t]*([+-])?)[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元?$|^([+-])?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元$",
    )
    private val RELAXED_STANDALONE_LINE_REGEX = Regex(
        "^(?:([+-])[ \\t]*[¥￥]?|[¥￥][ \\t]*([+-])?)?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{1,2})(?![\\d.])[ \\t]*元?$",
    )

    private val REFUND_CUE_REGEX = Regex(
        "退款成功|退款到账|已全额退款|已退款|退货退款|已原路退回|原路退回|款项已?退回|已退回|退回(?:至|到|零钱|账户|卡|原支付)|退款.{0,12}(?:到账|退回|原路)",
    )
    private val TRANSFER_CUE_REGEX = Regex(
        "信用卡还款|零钱提现|提现到|提现至|转入余额宝|转入零钱通|向.{1,20}转账.*转入|储蓄卡向.*转账",
    )
    private val INCOME_AMOUNT_BEFORE_CUE_REGEX = Regex(
        "(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:转账)?(?:收款(?!方|人|码)|收入|入账|到账|退款)",
    )
    private val EXPENSE_AMOUNT_BEFORE_CUE_REGEX = Regex(
        "(?:元|美元|港币|港元|欧元|英镑|日元)的?(?:支出|消费|付款|扣款|转出|支付)",
    )
    private val EXPLICIT_EXPENSE_COMPLETION_REGEX = Regex(
        "付款成功|支付成功|成功付款|消费成功|扣款成功|已支付|已付款",
    )
    private val EXPLICIT_INCOMING_NOTICE_REGEX = Regex(
        "商家收款(?!码)|二维码收款(?!码)|收款到账|收款成功|成功收款|已收款|已收钱|已存入零钱|收到红包|红包入账|红包到账|转入(?!余额宝|零钱通)",
    )
    private val INCOME_CUE_REGEX = Regex(
        "收款(?!方|人|码)|收到|转入(?!余额宝|零钱通)|已存入零钱|已收款|已收钱|收入|代发(?:工资)?|工资|奖金|退款到账|收益|红包入账|红包到账|入账",
    )
    private val PAYEE_FIELD_REGEX = Regex(
        "(?:收款方|收款人|商户名称|商户全称|商户)[：:\\s]",
    )
    private val ACCOUNT_FIELD_REGEX = Regex(
        "(?:支付方式|付款方式|扣款账户|交易方式|收款账户|入账账户|提现到|提现至)[：:\\s]*([^\\n，,。；;]+)",
    )
    /**
     * Up to 12 characters before 尾号 are kept, for example "储蓄卡尾号1234".
     */
    private val CARD_TAIL_REGEX = Regex(
        "([^\\s，,。；;：:]{0,12}(?:尾号|末四位)(?:为|是)?\\s*\\d{4})",
    )
    private val BANK_NAME_REGEX = Regex(
        "(招商银行|工商银行|建设银行|农业银行|中国银行|交通银行|邮储银行|中信银行|光大银行|浦发银行|民生银行|兴业银行|平安银行|华夏银行|广发银行|北京银行|上海银行|宁波银行|江苏银行|浙商银行|招行|工行|建行|农行|中行|交行|邮储|余额宝|零钱通|花呗|白条)",
    )
    private val EXPLICIT_MERCHANT_REGEX = Regex(
        "(?:收款方|商户名称|商户全称|商户|商品说明|交易对象|摘要)[：:\\s]+([^\\n，,。；;]+)",
    )
    /**
     * (?<!正) stops "正在" from starting a match. The lazy 2 to 24 characters take the shortest span
     * before 消费, so "于3日 12:30在便利店消费" gives "便利店".
     */
    private val SMS_AT_MERCHANT_REGEX = Regex(
        "(?:(?<!正)在|于(?:\\d{1,2}月)?\\d{1,2}日(?:\\s*\\d{1,2}(?::|时)\\d{1,2}分?)?在)([^\\n，,。；;]{2,24}?)(?:消费|支付|扣款)",
    )
    /**
     * (?!您) skips "向您转账", and digits are excluded from the captured name.
     */
    private val TRANSFER_TARGET_REGEX = Regex(
        "向(?!您)([^\\n，,。；;0-9]{1,16})转账",
    )

    private val BRACKET_HEADER_REGEX = Regex("^【[^】]+】")
    private val PURE_AMOUNT_LINE_REGEX = Regex(
        "^(?:[+-]?\\s*(?:HK\\$|US\\$|[¥￥$€£])?\\s*[+-]?\\s*|(?:USD|HKD|EUR|GBP|JPY)\\s+)\\d[\\d,]*(?:\\.\\d+)?\\s*(?:元|美元|港币|港元|欧元|英镑|日元)?$",
        RegexOption.IGNORE_CASE,
    )
    /**
     * 商品 counts as a metadata prefix except in "商品说明：" followed by text, so an item description is
     * not dropped as metadata.
     */
    private val METADATA_LINE_PREFIX_REGEX = Regex(
        "^(?:支付方式|付款方式|扣款账户|交易方式|收款账户|入账账户|收单机构|清算机构|服务商|商品(?!说明\\s*[：:]\\s*\\S)|商品名称|商品详情|交易时间|支付时间|创建时间|到账时间|订单号|交易单号|商户单号|流水号|凭证号|当前状态|交易状态|账单分类|备注|转账备注|收款方备注|可用余额|账户余额|当前余额|余额|优惠|立减|随机立减|红包抵扣)",
    )
    private val GENERIC_NARRATIVE_LINE_REGEX = Regex(
        "^(?:你|您)?(?:刚)?(?:有一笔|发生一笔|完成一笔|新增一笔).*的?(?:支出|消费|付款|扣款|转出|收款|收入|入账|到账|退款).*$",
    )
    private val CARD_HEADER_LINE_REGEX = Regex(
        "^(?:尊敬的[^，,：:]*[，,：:\\s]*)?(?:您的?|本行)?(?:尾号|末四位|账户|卡号|借记卡|储蓄卡|信用卡|银行卡|活期账户|电子账户)",
    )
    private val CARD_ACTION_LINE_REGEX = Regex(
        "(?:尾号|末四位|借记卡|储蓄卡|信用卡|银行卡).*(?:消费|付款|支付|扣款|支出|转出|转账|收款|收到|收入|入账|到账|存入|还款|提现|退回|退款)",
    )
    private val INLINE_AMOUNT_TOKEN_REGEX = Regex(
        "(?:人民币|CNY|RMB)?\\s*[+-]?\\s*(?:[¥￥]\\s*\\d[\\d,]*(?:\\.\\d+)?\\s*元?|\\d[\\d,]*(?:\\.\\d+)?\\s*元)",
    )
    /**
     * Two anchored runs, one leading and one trailing. In "微信支付：便利店付款", "微信支付：" and "付款" match,
     * leaving the middle text.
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
     * The whole title must be a module name, a separator and a status, as in "微信支付：支付成功".
     */
    private val COMPOUND_MODULE_STATUS_REGEX = Regex(
        "^(?:支付助手|微信支付|微信|支付宝通知|支付宝|云闪付通知|云闪付|数字人民币|抖音支付|京东支付|美团支付|玩赚中心|消息通知|消息中心|交易提醒|动账通知|动账提醒|消费提醒|消费通知|付款通知|付款提醒|收款通知|收款提醒|服务通知|服务提醒|账户通知|账户变动提醒|账单提醒|还款提醒|入账通知|扣款通知|转账通知|退款通知)\\s*[：:\\-—·|]\\s*(?:付款成功|支付成功|交易成功|扣款成功|消费成功|收款成功|收款到账|二维码收款到账|转账成功|退款成功|还款成功|充值成功|提现成功|入账成功|到账成功|已支付|已付款|已收款|消费提醒|动账提醒|动账通知|交易提醒|付款通知|收款通知|还款提醒|账单提醒|活动邀请|任务达标提醒|消息通知)$",
    )
    /**
     * Membership is exact string equality, so "微信支付凭证" is not covered by "微信支付".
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

    @Volatile
    private var lastKnownStrictness: String = "strict"

    @Volatile
    private var lastKnownCustomRegexRules: List<NativeCustomRegexRule> = emptyList()

    @Volatile
    private var lastKnownExcludedKeywords: List<String> = emptyList()

    private val lock = Any()
    /**
     * LinkedHashMap keeps insertion order. Neither this map nor the list below is thread-safe by
     * itself.
     */
    private val inFlightCaptures = LinkedHashMap<String, InFlightCaptureState>()
    private val recentFingerprints = ArrayList<Fingerprint>()

    private val MAX_AMOUNT_DECIMAL = BigDecimal("88888888888.00")

    // Digit grouping in threes or fours, up to four decimals.
    private val CUSTOM_DIGIT_EXTRACTOR_REGEX = Regex(
        "(?<![\\d.,])((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
    )
    /**
     * A minus counts only at the start or after a currency symbol or space, so the hyphen in
     * "12-34" is not a sign.
     */
    private val CUSTOM_NEG_SIGN_REGEX = Regex("(?:^|[¥￥$€£\\s])-(?=\\s*[¥￥$€£\\d])")
    private val CUSTOM_POS_SIGN_REGEX = Regex("(?:^|[¥￥$€£\\s])\\+(?=\\s*[¥￥$€£\\d])")
    /**
     * These labels mark the gross price. 消费金额 appears here, not among the net-paid labels.
     */
    private val CUSTOM_ORDER_GROSS_LABEL_REGEX = Regex(
        "(?:订单金额|商品金额|商品总价|应付金额|原价|消费金额)[：:\\s]*[+-]?[¥￥$€£]?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    private val CUSTOM_NET_PAID_LABEL_REGEX = Regex(
        "(?:实付|实际支付|实扣|实际扣款|支付金额|付款金额|扣款金额|折后(?:实付|金额|价)?|补贴后(?:实付|金额)?|券后(?:实付|金额|价)?|优惠后(?:实付|金额)?)(?:金额)?[：:\\s]*[+-]?[¥￥$€£]?\\s*((?:\\d{1,3}(?:,\\d{3})+|\\d{1,4}(?:,\\d{4})+|\\d+)(?:\\.\\d{1,4})?)(?![\\d.,])",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The whole title must be only a bank or card-app name, with nothing after it.
     */
    private val BARE_BANK_SENDER_TITLE_REGEX = Regex(
        "^(?:(?:中国)?(?:招商|工商|建设|农业|中国|交通|邮储|邮政储蓄|中信|光大|浦发|民生|兴业|平安|华夏|广发|浙商|渤海|恒丰|北京|上海|江苏|宁波|南京|杭州|徽商|众安|微众|网商)银行(?:信用卡|掌上生活|买单吧|动卡空间|发现精彩|口袋银行|缤纷生活)?|掌上生活|买单吧|动卡空间|发现精彩|平安口袋银行|缤纷生活)$",
    )
    /**
     * Group 1 is the discount figure, for example "5" in "立减 5元".
     */
    private val DISCOUNT_CLUE_AMOUNT_REGEX = Regex(
        "(?:优惠|立减|随机立减|红包抵扣|[^\\s，,。；;：:“”\"''（）()【】\\d]{0,6}(?:优惠券|代金券|消费券|立减券|折扣券|返现券|支付券|立减金(?!额)|消费金(?!额)|奖励金|福利金|鼓励金|津贴)(?:抵扣|立减|优惠|减免|直减)?)[：: \\t]*[+-]?[¥￥]?[ \\t]*((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?)(?![\\d.])[ \\t]*元?",
    )
    private val DETAIL_PAGE_TITLE_CUE_REGEX = Regex("账单详情|交易详情|收款详情|红包详情|退款详情")
    private val DETAIL_EXPLICIT_MERCHANT_CUE_REGEX = Regex(
        "(?:收款方|收款方全称|商户名称|商户全称|商户|对方账户|交易对象)[：:\\s]+\\S",
    )
    private val DETAIL_ITEM_ONLY_CUE_REGEX = Regex("(?:商品说明|商品名称|商品详情)[：:\\s]+\\S")
}
