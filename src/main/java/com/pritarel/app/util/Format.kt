/*
 * Turns raw backend values into display text. Order, payment, cooperation, application and refund
 * codes go through lookup maps, and unknown codes come back unchanged. The order-status functions
 * first check verify status, store assignment and makeup-artist assignment before falling back to
 * the maps. Money, gender, location JSON, bill dates and server timestamps are normalised here
 * too, and several helpers read or build times against the device clock and default time zone. The
 * object holds only read-only maps, regexes and labels and creates each SimpleDateFormat inside
 * the call, so calls need no set order.
 */
package com.pritarel.app.util

import com.pritarel.app.core.asStringOrNull
import com.pritarel.app.data.model.OrderItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 数据 / 格式化层
 *
 * 把后端枚举值映射成文案、金额格式化、时区时间格式化、时间校验等。
 * UI 层不应直接拿原值拼文案，统一走这里。
 */
object Format {

    // ── 1. 枚举 → 文案 ────────────────────────────────────────
    // 订单状态机 11 态
    val STATUS_MAP = mapOf(
        "pending_payment" to "",
        "pending_verify"  to "",
        "pending_dispatch" to "",
        "pending_shoot"   to "",
        "arrived"         to "",
        "shooting"        to "",
        "pending_select"  to "",
        "pending_retouch" to "",
        "pending_review"  to "",
        "completed"       to "",
        "cancelled"       to "",
    )
    /**
     * Only these two codes are mapped; payMethodText passes any other method through unchanged.
     */
    val PAY_METHOD_MAP = mapOf(
        "wechat"  to "",
        "credit"  to "",
    )
    // 合作请求 4 态
    val COOP_STATUS_MAP = mapOf(
        "pending"  to "",
        "accepted" to "",
        "rejected" to "",
        "removed"  to "",
    )
    // 约片申请 5 态
    private val APPLY_STATUS_MAP = mapOf(
        "pending"   to "",
        "accepted"  to "",
        "rejected"  to "",
        "cancelled" to "",
        "expired"   to "",
    )
    // 退款 4 态
    private val REFUND_STATUS_MAP = mapOf(
        "pending"    to "",
        "a_approved" to "",
        "approved"   to "退款审核通过",
        "rejected"   to "",
    )

    /**
     * 通用 statusText：纯枚举映射，未知值原样返回。
     */
    fun statusText(status: String?): String = STATUS_MAP[status] ?: (status ?: "")

    /**
     * 订单状态文案：审核驳回与待派工阶段单独处理，其余走 STATUS_MAP。
     */
    fun orderStatusText(order: OrderItem?): String {
        // A null order short-circuits before any field is read.
        if (order == null) return ""
        // A rejected verification takes precedence over the plain pending_verify entry in
        // STATUS_MAP.
        if (order.status == "pending_verify" && order.verifyStatus == "rejected") return ""
        if (order.status == "pending_dispatch") {
            // A null storeAId is read as 0, so a missing id and a non-positive id both count as no
            // store.
            val hasStore = (order.storeAId ?: 0L) > 0
            if (hasStore && order.makeupArtistId == null) return ""
            return ""
        }
        // Any other status, including unknown codes, falls through to the plain map lookup.
        return statusText(order.status)
    }

    /**
     * 客户视角订单状态文案：审核驳回与待派工阶段单独处理，其余走 STATUS_MAP。
     */
    fun customerOrderStatusText(order: OrderItem?): String {
        // Same checks as orderStatusText, kept as a separate entry point for the customer view.
        if (order == null) return ""
        if (order.status == "pending_verify" && order.verifyStatus == "rejected") return ""
        // The pending_dispatch result depends on whether a store id above 0 is set and whether
        // makeupArtistId is still null.
        if (order.status == "pending_dispatch") {
            val hasStore = (order.storeAId ?: 0L) > 0
            val hasMakeup = order.makeupArtistId != null
            if (hasStore && !hasMakeup) return ""
            return ""
        }
        return statusText(order.status)
    }

    // 与 customerOrderStatusText 等价
    fun statusTextWithDispatch(order: OrderItem?): String = customerOrderStatusText(order)

    /**
     * 按订单当前阶段返回文案；stageText 非空时优先使用。
     */
    fun dreamerOrderStatusText(order: OrderItem?): String {
        // A null order short-circuits before any field is read.
        if (order == null) return ""
        // A non-blank stageText overrides every status-based branch below.
        if (order.stageText.isNotBlank()) return order.stageText
        return when (order.status) {
            "pending_payment" -> ""
            "pending_verify" -> if (order.verifyStatus == "rejected") "" else ""
            "pending_dispatch" -> {
                // A store counts as assigned only when storeAId is above 0; null is read as 0.
                val hasStore = (order.storeAId ?: 0L) > 0
                if (hasStore && order.makeupArtistId == null) "" else ""
            }
            "arrived" -> ""
            "shooting" -> ""
            "pending_select" -> if (order.selectorId != null) "" else ""
            "pending_retouch" -> ""
            "pending_review" -> ""
            "completed" -> ""
            "cancelled" -> ""
            else -> {
                // 其余状态按化妆进度区分
                if (order.makeupArtistId != null && order.makeupDoneAt.isBlank()) {
                    // Reached only for a status outside the listed codes, when an artist is
                    // assigned and makeupDoneAt is blank. A non-blank makeupStartedAt then selects
                    // the in-progress text.
                    if (order.makeupStartedAt.isNotBlank()) "" else ""
                } else {
                    ""
                }
            }
        }
    }

    /**
     * All four lookups share one pattern: a mapped code gives its text, an unmapped code is
     * returned as is, and null gives an empty string.
     */
    fun payMethodText(method: String?): String = PAY_METHOD_MAP[method] ?: (method ?: "")
    fun coopStatusText(status: String?): String = COOP_STATUS_MAP[status] ?: (status ?: "")
    fun applyStatusText(status: String?): String = APPLY_STATUS_MAP[status] ?: (status ?: "")
    fun refundStatusText(status: String?): String = REFUND_STATUS_MAP[status] ?: (status ?: "")

    // ── 2. 金额 ───────────────────────────────────────────────
    /** 金额展示，统一金额口径 */
    fun formatMoney(amount: Double?): String = "${money(amount)}"
    /**
     * A null amount is treated as 0.0, and NaN or infinite values give a fixed "0.00" instead of
     * being formatted.
     */
    fun money(amount: Double?): String {
        val v = amount ?: 0.0
        // Locale.US 固定格式，不受系统 locale 影响
        return if (v.isNaN() || v.isInfinite()) "0.00" else "".format(Locale.US, v)
    }

    // ── 3. 性别 ───────────────────────────────────────────────
    fun genderText(gender: String?): String = when (gender) {
        "male"   -> ""
        "female" -> ""
        // Null has its own branch; any unrecognised gender value falls to else and is shown
        // unchanged.
        null     -> ""
        else     -> gender
    }

    // ── 4. 化妆时间 ───────────────────────────────────────────
    /**
     * 拍摄时间展示：
     * - 匹配到时取分组 1，追加"（时间待商议）"
     * - 其它值原样回显
     */
    fun shootTimeText(time: String?): String {
        // Null or empty input returns before the regex runs.
        if (time.isNullOrEmpty()) return ""
        // On a match, only capture group 1 is kept and the negotiation note is appended; otherwise
        // the input is echoed unchanged.
        val m = Regex("").find(time)
        return if (m != null) "${m.groupValues[1]}（时间待商议）" else time
    }

    // ── 5. 服务端 ISO 时间 → 本地可读 ─────────────────────────
    private val ISO_PATTERNS = listOf(
        "",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd HH:mm:ss",
    )
    /**
     * Each pattern in ISO_PATTERNS is tried in order, and the first one that parses wins. Parsing
     * assumes UTC, and the result is printed in the device's default time zone.
     */
    fun formatDateTime(iso: String?): String {
        if (iso.isNullOrEmpty()) return ""
        for (pattern in ISO_PATTERNS) {
            try {
                val fmt = SimpleDateFormat(pattern, Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                // A null parse result moves on to the next pattern, the same way a thrown
                // exception does.
                val d: Date = fmt.parse(iso) ?: continue
                return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d) // 设备本地时区
            } catch (e: Exception) { /* try next */ }
        }
        // If no pattern parses, the original string is returned rather than an empty one.
        return iso
    }

    // ── 6. 时间校验 ────────────────────────────────────────────
    /** 当前设备时间 "YYYY-MM-DD" */
    fun todayStr(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** 当前设备时间 */
    fun nowHHmm(): String =
        SimpleDateFormat("", Locale.US).format(Date())

    /** 当前设备时间 +hours */
    fun addHoursText(hours: Int): String {
        // Uses the device clock and default time zone. Calendar rolls the day, month and year as
        // needed, and a negative hours value moves backwards.
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR_OF_DAY, hours)
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cal.time)
    }

    /** 化妆开始时间 +1h（本地纯算） */
    fun makeupPlusHour(makeupTime: String?): String {
        // An unmatched or null input returns early. Groups 1 to 5 feed year, month, day, hour and
        // minute in that order.
        val m = Regex("")
            .find(makeupTime ?: "") ?: return ""
        val cal = Calendar.getInstance()
        // The month is reduced by 1 because Calendar months are zero-based, so a captured month of
        // 1 becomes 0.
        cal.set(
            m.groupValues[1].toInt(), m.groupValues[2].toInt() - 1, m.groupValues[3].toInt(),
            m.groupValues[4].toInt(), m.groupValues[5].toInt(), 0,
        )
        // Clears the milliseconds left over from getInstance, since only date and time fields were
        // set.
        cal.set(Calendar.MILLISECOND, 0)
        // Adding 60 minutes lets Calendar carry over into the next hour, day, month or year.
        cal.add(Calendar.MINUTE, 60)
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cal.time)
    }

    /** 时间早于当前设备时间 → true；无法解析 → false */
    fun isPast(time: String?): Boolean {
        // The regex acts as a gate: input that fails it is reported as not past without any
        // parsing.
        val m = Regex("")
            .find(time ?: "") ?: return false
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            // Strict parsing makes out-of-range fields, such as month 13, throw, and the catch
            // turns that into false.
            fmt.isLenient = false
            // The parsed time is compared with the current device time in the default time zone.
            fmt.parse(time ?: "")?.before(Date()) ?: false
        } catch (e: Exception) { false }
    }

    // ── 7. 账单流水日期 YYYY-MM-DDT... → YYYY-MM-DD ───────────
    fun billDateText(date: String?): String {
        val s = date ?: ""
        // The first 10 characters are kept only when the string is long enough and has '-' at
        // positions 4 and 7, as in YYYY-MM-DDT...; anything else is returned unchanged, and null
        // gives an empty string.
        return if (s.length >= 10 && s[4] == '-' && s[7] == '-') s.take(10) else s
    }

    // ── 8. location JSON → 文案 ───────────────────────────────
    /**
     * location 是 JsonObject（{name, address, online}）：
     * - online 为 true → 固定文案
     * - name 有效 → name
     * - 其它 → address（"null" 时为空）
     */
    fun locationText(loc: JsonElement?): String {
        // Anything that is not a JsonObject, including null, returns early.
        val obj = loc as? JsonObject ?: return ""
        // toString() equals "true" only for the JSON boolean literal; a quoted string "true"
        // prints with its quotes and does not match.
        if (obj["online"]?.toString() == "true") return ""
        val name = obj["name"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
        // The literal text "null" is treated as a missing name, so the address is used instead.
        if (name.isNotEmpty() && name != "null") return name
        val addr = obj["address"].asStringOrNull()?.trim(*charArrayOf()).orEmpty()
        return if (addr == "null") "" else addr
    }

    // ── 9. 拍摄前阶段 ──
    /**
     * 订单是否处于"拍摄前"状态：
     * pending_payment / pending_dispatch / pending_shoot / arrived 返回 true。
     */
    fun isBeforeShoot(status: String?): Boolean =
        status == "pending_payment" || status == "pending_dispatch" ||
        status == "pending_shoot" || status == "arrived"

    // ── 10. 手机号校验 ───────────────────────────────
    private val PHONE_RE = Regex("")
    /** 手机号校验 */
    fun isValidPhone(phone: String?): Boolean {
        // Surrounding whitespace is trimmed first, and matches() requires the whole string to fit
        // PHONE_RE.
        return phone != null && PHONE_RE.matches(phone.trim())
    }

    // ── 11. 订单进度条步骤 ──
    private fun progressIndex(status: String?): Int = when (status) {
        "arrived" -> 0
        "shooting" -> 1
        "pending_select" -> 2
        "pending_retouch" -> 2
        "pending_review" -> 3
        "completed" -> 4
        else -> -1
    }

    /**
     * Labels for steps 0 to 3. Completed maps to index 4, one past the end of the list.
     */
    private val PROGRESS_LABELS = listOf("", "", "", "")

    /**
     * 返回 List<Triple<label, done, active>>，供 UI 层渲染。
     */
    fun orderProgressSteps(status: String?): List<Triple<String, Boolean, Boolean>> {
        // For example, pending_review gives 3: steps 0 to 2 are done and step 3 is active.
        // Completed gives 4: all four steps are done and none is active.
        val idx = progressIndex(status)
        // Statuses before arrival, cancelled and unknown codes map to -1, so they produce no
        // progress bar.
        if (idx < 0) return emptyList()
        return PROGRESS_LABELS.mapIndexed { i, label ->
            Triple(label, i < idx || idx >= PROGRESS_LABELS.size, i == idx && idx < PROGRESS_LABELS.size)
        }
    }

    // 进度条索引 → 到达该步对应的状态
    private val PROGRESS_REACH_STATE = mapOf(0 to "arrived", 1 to "shooting",
        2 to "pending_select", 3 to "pending_review")

}
