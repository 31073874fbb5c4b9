/*
 * Pulls the phone number, date and time, WeChat ID, store name, package text and customer name out
 * of one free-form order message using regular expressions only. parse trims the input and runs
 * the extractors in a fixed order. Each match is replaced in the working text by a space, so later
 * patterns only see what earlier ones left. The phone comes first so its digits are not read as a
 * date or time. The name comes last, as a fallback over the leftover Chinese text.
 */
package com.pritarel.app.ui.store

import java.time.LocalDate

/**
 * 一段口语化下单文本 → 结构化字段（零依赖、纯函数、可单测）。
 *   手机号 / 日期(年月日 / 月日) / 时间 / 微信号 / 门店名 / 套餐 / 客户姓名。不调 AI、不走网络。
 */
object OrderTextParser {

    data class Parsed(
        val customerPhone: String? = null,   // 1[3-9]\d{9}
        val customerName: String? = null,    // 标签取值或汉字串兜底（最多 4 字）
        val customerWechat: String? = null,  // 3~30 位
        val storeAName: String? = null,      // 2~16 位“发起方门店”候选
        val date: String? = null,            // YYYY-MM-DD
        val time: String? = null,            // HH:MM
        val packageText: String? = null,     // 套餐/产品原文（自由文本）
    ) {
        /**
         * time is not checked here because parse only ever sets it together with date.
         */
        fun isEmpty() =
            customerPhone == null && customerName == null && customerWechat == null &&
            storeAName == null && date == null && packageText == null
    }

    private val RE_PHONE = Regex("""1[3-9]\d{9}""")
    private val RE_DATE_FULL = Regex("""(\d{4})\s*[年\-/.]\s*(\d{1,2})\s*[月\-/.]\s*(\d{1,2})\s*[日号]?""")
    private val RE_DATE_SHORT = Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*[日号]""")
    /**
     * The minute group is optional: for "3点" the second group is empty, and parse then uses 0
     * minutes.
     */
    private val RE_TIME = Regex("""(\d{1,2})\s*[:：点时]\s*(\d{1,2})?""")
    /**
     * A colon after the label is required, so text such as "微信abc" alone yields no WeChat ID.
     */
    private val RE_WECHAT = Regex("""(?:微信号|微信|威信|vx|VX|wx)\s*[:：]\s*([A-Za-z0-9_\-]{3,30})""")
    private val RE_STORE = Regex("""([一-龥A-Za-z0-9]{2,16}(?:店|铺|工作室|影楼|婚纱|摄影|公司|会馆|馆))""")
    // 先按“店铺名/来源店/妆造店：xxx”这类明确标签取值，没命中再退到 RE_STORE 的后缀匹配。
    private val RE_STORE_LABELED = Regex("""(?:妆造店|来源店|店铺名|店铺|店名)\s*[:：]\s*([一-龥A-Za-z0-9·]{2,30})""")
    // 套系/产品名没统一后缀可挂（区别于 RE_STORE），只能按显式标签取值；取到终止符（换行/回车）为止。
    private val RE_PKG_LABELED = Regex("""(?:套餐|套系|产品)\s*[:：]\s*([^\n\r]+)""")
    private val RE_NAME_LABELED = Regex("""(?:姓名|顾客|客人|客户|名字)\s*[:：]\s*([一-龥A-Za-z·]{2,10})""")
    private val RE_CN_RUN = Regex("""[一-龥]{2,10}""")
    private val RE_NAME_BLOCK = Regex("""拍摄|套餐|备注|支付|定金|尾款|订单""")
    // 门店名后缀：以这些词结尾的汉字串一律不是“客人姓名”
    private val STORE_SUFFIX = listOf("店", "铺", "工作室", "影楼", "婚纱", "摄影", "公司", "会馆", "馆")
    // 地址片段常见汉字：含这些字的汉字串不当作“客人姓名”
    private val ADDR_TOKENS = listOf("省", "市", "区", "县", "镇", "乡", "街道", "路", "号", "栋", "单元",
                                      "室", "楼", "层", "小区", "花园", "广场")

    fun parse(raw: String): Parsed {
        var t = raw.trim()
        if (t.isEmpty()) return Parsed()

        var phone: String? = null
        // The phone is removed before date and time matching, so its digits cannot become a year,
        // month or hour.
        RE_PHONE.find(t)?.let { phone = it.value; t = t.replaceFirst(it.value, " ") }

        var date: String? = null
        var time: String? = null
        val dFull = RE_DATE_FULL.find(t)
        val dShort = if (dFull == null) RE_DATE_SHORT.find(t) else null
        // A full date takes priority, and the short month-day form is tried only when no full date
        // matched. For example, "3月5号" becomes the current year, month 3, day 5.
        val (y, m, d) = if (dFull != null)
            Triple(
                dFull.groupValues[1].toIntOrNull(),
                dFull.groupValues[2].toIntOrNull(),
                dFull.groupValues[3].toIntOrNull()
            )
        else if (dShort != null)
            // 未写年份：按今年算
            Triple(LocalDate.now().year, dShort.groupValues[1].toIntOrNull(), dShort.groupValues[2].toIntOrNull())
        else
            Triple(null, null, null)
        // The date text is cut out so its numbers are not picked up again by RE_TIME.
        if (dFull != null) t = t.replaceFirst(dFull.value, " ")
        else if (dShort != null) t = t.replaceFirst(dShort.value, " ")
        if (y != null && m != null && d != null) {
            // 校验：2月31日 / 13月 这种非法组合直接丢弃，不生成错误的 date 字段
            val valid = runCatching { LocalDate.of(y, m, d) }.getOrNull()
            if (valid != null) {
                // A time is only looked for once a real calendar date exists. Without a time match
                // the default is 09:00.
                val tMatch = RE_TIME.find(t)
                var hh = 9; var mm = 0
                if (tMatch != null) {
                    hh = tMatch.groupValues[1].toIntOrNull() ?: 9
                    mm = tMatch.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
                    t = t.replaceFirst(tMatch.value, " ")
                }
                // An hour or minute out of range, such as "25点", discards the date as well,
                // leaving both fields null.
                if (hh in 0..23 && mm in 0..59) {
                    date = valid.toString()
                    time = "%02d:%02d".format(hh, mm)
                }
            }
        }

        var wechat: String? = null
        RE_WECHAT.find(t)?.let { wechat = it.groupValues[1]; t = t.replaceFirst(it.value, " ") }

        var store: String? = null
        // 先标签取值（“店铺名：xxx”），取不到再退后缀匹配
        RE_STORE_LABELED.find(t)?.let { store = it.groupValues[1]; t = t.replaceFirst(it.value, " ") }
            ?: RE_STORE.find(t)?.let { store = it.groupValues[1]; t = t.replaceFirst(it.value, " ") }

        var pkg: String? = null
        RE_PKG_LABELED.find(t)?.let {
            // Text after the label up to the line end is kept, and a blank remainder becomes null.
            pkg = it.groupValues[1].trim().ifEmpty { null }
            t = t.replaceFirst(it.value, " ")
        }

        // 客人姓名：先按标签取值；取不到就走汉字串兜底——取第一个不像地址、门店名或订单用语的
        // 汉字串，截前 4 字。
        var name: String? = null
        RE_NAME_LABELED.find(t)?.let { name = it.groupValues[1] }
            ?: run {
                // For "北京市朝阳区 王五", the first run's head "北京市朝" contains 市 and is skipped, so "王五"
                // is taken.
                val cn = RE_CN_RUN.findAll(t).map { it.value }.firstOrNull { c ->
                    val head = c.take(4)
                    ADDR_TOKENS.none { it in head } &&
                        STORE_SUFFIX.none { head.endsWith(it) } &&
                        !RE_NAME_BLOCK.containsMatchIn(head) && head.length >= 2
                }
                name = cn?.take(4)
            }

        return Parsed(phone, name, wechat, store, date, time, pkg)
    }
}
