/*
 * Supplies the app's colours from one singleton. Fixed colours are plain values set once, while
 * ink, paper, brand, brushes, tab colours and status tag styles are getters that branch on the
 * private warm flag derived from uiBrand. Status tags come from one of two maps chosen at call
 * time, with an ink-based fallback for unknown statuses. Because colours are computed on each
 * read, uiBrand must be assigned before the UI reads them, or the UI must read them again
 * afterwards.
 */
package com.pritarel.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/** 品牌化调色板：品牌相关色随 uiBrand 切换，固定色与状态标签色见下 */
object Pal {
    // —— 运行时品牌 ——
    // UiBrand.Warm 时以下 warm 分支生效，控制"品牌相关"色。
    var uiBrand: UiBrand = UiBrand.Classic

    // —— 与品牌无关的固定色 ——
    val White = Color.White
    /**
     * These fixed colours are created once when Pal is first accessed and never change with
     * uiBrand. Amber has the same value as the classic branch of gold.
     */
    val Amber   = Color(0xFF9A6B0F)
    val Danger  = Color(0xFFA04840)
    val FrozenRed = Color(0xFF9C3D36)
    val Badge   = Color(0xFFFF4D4F)
    val Teal  = Color(0xFF3D7A6A)
    // 小写别名
    val white @JvmName("whiteAlias") get() = White
    val amber @JvmName("amberAlias") get() = Amber
    val teal @JvmName("tealAlias") get() = Teal
    val danger @JvmName("dangerAlias") get() = Danger
    val badge @JvmName("badgeAlias") get() = Badge

    // 状态标签底色 + 字色（按 status 查）
    private val CLASSIC_TAGS = mapOf(
        "pending_payment" to TagStyle(bg = Color(0x199A6B0F), fg = Color(0xFF9A6B0F)),
        "pending_verify" to TagStyle(bg = Color(0x1F6B5CA5), fg = Color(0xFF6B5CA5)),  // 待确认
        "pending_dispatch" to TagStyle(bg = Color(0x1956707E), fg = Color(0xFF56707E)),
        "pending_shoot" to TagStyle(bg = Color(0x140A3D17), fg = Color(0xFF0A3D17)),    // 待拍摄
        "arrived"       to TagStyle(bg = Color(0x193D7A6A), fg = Color(0xFF3D7A6A)),
        "shooting" to TagStyle(bg = Color(0x1F9A6B0F), fg = Color(0xFF9A6B0F)),
        "pending_select" to TagStyle(bg = Color(0x196B5CA5), fg = Color(0xFF6B5CA5)),
        "pending_retouch" to TagStyle(bg = Color(0x19A5566B), fg = Color(0xFFA5566B)),
        "pending_review" to TagStyle(bg = Color(0x197A6A9A), fg = Color(0xFF7A6A9A)),
        "completed"      to TagStyle(bg = Color(0x0F0A3D17), fg = Color(0x730A3D17)),
        "cancelled" to TagStyle(bg = Color(0x14A04840), fg = Color(0xFFA04840)),
    )

    // warm 下覆盖 pending_shoot / completed 两项，其余沿用 CLASSIC_TAGS
    private val WARM_TAGS = CLASSIC_TAGS + mapOf(
        "pending_shoot"   to TagStyle(bg = Color(0x14241B16), fg = Color(0xFF241B16)), // 待拍摄：淡墨底 + 墨色
        "completed"       to TagStyle(bg = Color(0x0F241B16), fg = Color(0x73241B16)), // 已完成：淡墨底 + 半透明墨色
    )

    // —— 基础色：随 uiBrand 切换 ——
    private val warm get() = uiBrand == UiBrand.Warm

    /**
     * Every colour below is a getter, so each read reflects uiBrand at that moment; uiBrand is a plain
     * var, so Compose does not recompose when it changes.
     */
    val paper  get() = if (warm) Color(0xFFF7F2EA) else Color(0xFFF5F2E7)
    /**
     * inkBase is the single source for ink, Ink, the inkNN steps, classic Brand and the classic
     * brushes, so one brand switch moves all of them together.
     */
    private val inkBase get() = if (warm) Color(0xFF241B16) else Color(0xFF0A3D17)
    val ink get() = inkBase
    val Ink @JvmName("InkAlias") get() = ink
    val Paper @JvmName("PaperAlias") get() = paper
    // 暖纸色（同 R.color.paper_warm）
    val paperWarm = Color(0xFFF7F2EA)
    /**
     * Each step copies the current inkBase and replaces only its alpha. For example, under Warm,
     * ink65 is 0x241B16 at alpha 0.65.
     */
    val ink68  get() = inkBase.copy(alpha = 0.68f)
    val ink65  get() = inkBase.copy(alpha = 0.65f)
    val ink60  get() = inkBase.copy(alpha = 0.60f)
    val ink55  get() = inkBase.copy(alpha = 0.55f)
    val ink45  get() = inkBase.copy(alpha = 0.45f)
    val ink40  get() = inkBase.copy(alpha = 0.40f)
    val ink35  get() = inkBase.copy(alpha = 0.35f)
    val ink30  get() = inkBase.copy(alpha = 0.30f)
    val Ink30 @JvmName("Ink30Alias") get() = ink30
    val Ink45 @JvmName("Ink45Alias") get() = ink45
    val Ink65 @JvmName("Ink65Alias") get() = ink65
    val ink14  get() = inkBase.copy(alpha = 0.14f)
    val ink08  get() = inkBase.copy(alpha = 0.08f)
    val ink06  get() = inkBase.copy(alpha = 0.06f)
    val ink02  get() = inkBase.copy(alpha = 0.02f)
    // 纸张相对透明档
    val paper65 get() = paper.copy(alpha = 0.65f)
    /**
     * These steps follow paper, which under Warm has the same value as the fixed paperWarm.
     */
    val paper85 get() = paper.copy(alpha = 0.85f)
    val paper40 get() = paper.copy(alpha = 0.40f)
    // 品牌色及其相对透明档
    val Brand get() = if (warm) Color(0xFFE02E12) else inkBase
    /**
     * Under Classic, Brand is inkBase, so brand30 and brand08 equal ink30 and ink08.
     */
    val brand @JvmName("brandAlias") get() = Brand
    val brand30   get() = Brand.copy(alpha = 0.30f)
    // 品牌色上的前景色
    val onBrand get() = if (warm) White else paper       // warm 下为白色
    val brand08 get() = Brand.copy(alpha = 0.08f)

    // —— Hero 封面渐变：warm = #F2551F → #E02E12；classic = 纯墨色 ——
    val heroBrush   get() = if (warm) Brush.linearGradient(listOf(Color(0xFFF2551F), Color(0xFFE02E12)))
                            else SolidColor(inkBase)
    /**
     * The top 55% stays opaque, moving from orange to red under Warm or staying solid ink under
     * Classic, and then it fades to transparent at the bottom edge.
     */
    val heroFadeBrush get() = if (warm) Brush.verticalGradient(
                                0f to Color(0xFFF2551F), 0.55f to Color(0xFFE02E12), 1f to Color.Transparent)
                            else Brush.verticalGradient(
                                0f to inkBase, 0.55f to inkBase, 1f to Color.Transparent)

    // —— Tab 条配色 ——
    val tabActive     get() = if (warm) Color(0xFF3F3A35) else Brand
    /**
     * Under Classic the tab colours reuse the brand and ink getters, so they change along with
     * those getters.
     */
    val tabInactive   get() = if (warm) Color(0xFF9B8F87) else ink
    val tabChipOnBg   get() = if (warm) White else Brand
    /**
     * Under Warm, chip text reads tabActive, so it always matches the active tab colour on a white
     * chip.
     */
    val tabChipOnFg   get() = if (warm) tabActive else paper

    // —— 金色高亮 ——
    val gold get() = Color(if (warm) 0xFFF0C46A else 0xFF9A6B0F)

    /**
     * TagStyle is a data class, so two styles with the same bg and fg are equal.
     */
    data class TagStyle(val bg: Color, val fg: Color)

    /**
     * The map is chosen at each call. WARM_TAGS is CLASSIC_TAGS plus overrides, and the right-hand
     * entries win on duplicate keys. For example, under Warm, "completed" returns the ink-tinted
     * override, while "arrived" returns the classic teal entry. An unknown or differently cased
     * key returns TagStyle(ink08, ink65), which follows the brand.
     */
    fun tagStyle(status: String): TagStyle =
        (if (warm) WARM_TAGS else CLASSIC_TAGS)[status] ?: TagStyle(ink08, ink65)
}
