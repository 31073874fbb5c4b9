package com.pritarel.app.ui.components

import com.pritarel.app.data.model.NotificationItem

/** 工作流类通知 type。 */
private val WORK_TYPES = setOf(
    "staff_apply", "staff_approved", "staff_rejected",
    "coop_apply", "coop_approved", "coop_rejected", "coop_invite",
    "coop_b_request", "coop_b_approved", "coop_b_rejected",
    "photographer_apply", "new_photographer", "resident_set", "new_store",
    "new_platform_review", "new_feedback",
    "apply_approved", "apply_rejected", "apply_cancelled", "apply_expired",
    "dispatch_remind", "makeup_dispatch_alert",
)

/** 评论类通知 type。 */
private val REVIEW_TYPES = setOf("new_review", "auto_review", "review_removed")

/** 通知 → 分类：优先用后端已结构化的 category；无则按 type 规则归类。 */
fun NotificationItem.category(): NotifyCategory = category.trim().let { ex ->
    when (ex) {
        "order" -> return@let NotifyCategory.ORDER
        "review" -> return@let NotifyCategory.REVIEW
        "work" -> return@let NotifyCategory.WORK
        "system" -> return@let NotifyCategory.SYSTEM
    }
    when {
        // Type rules run top to bottom and the first match wins, so the SYSTEM checks below take
        // precedence over the WORK prefixes.
        type in REVIEW_TYPES -> NotifyCategory.REVIEW
        type == "platform_broadcast" -> NotifyCategory.SYSTEM
        // Matches by prefix only; "new_store" does not start with "store_", so it reaches the WORK
        // rule below.
        type.startsWith("store_") || type.startsWith("license_") -> NotifyCategory.SYSTEM
        type in setOf("password_reset", "photographer_frozen", "photographer_activated", "identity_mismatch") -> NotifyCategory.SYSTEM
        // The prefixes also catch unlisted types, so an unlisted type such as "apply_x" becomes
        // WORK rather than ORDER.
        type in WORK_TYPES || type.startsWith("staff_") || type.startsWith("coop_") || type.startsWith("apply_") -> NotifyCategory.WORK
        else -> NotifyCategory.ORDER
    }
}

/** 各角色在通知页可见的 Tab：首个为"全部"，承接角色屏蔽掉不相关分类。 */
fun notificationTabs(role: String): List<NotifyCategory> = listOf(NotifyCategory.ALL) + when (role) {
    "A" -> listOf(NotifyCategory.TODO, NotifyCategory.ORDER, NotifyCategory.REVIEW, NotifyCategory.WORK, NotifyCategory.SYSTEM)
    "B" -> listOf(NotifyCategory.TODO, NotifyCategory.ORDER, NotifyCategory.REVIEW, NotifyCategory.SYSTEM)
    "C" -> listOf(NotifyCategory.TODO, NotifyCategory.ORDER, NotifyCategory.WORK, NotifyCategory.SYSTEM)
    "D" -> listOf(NotifyCategory.TODO, NotifyCategory.ORDER, NotifyCategory.REVIEW, NotifyCategory.SYSTEM)
    else -> listOf(NotifyCategory.TODO, NotifyCategory.ORDER, NotifyCategory.REVIEW, NotifyCategory.WORK, NotifyCategory.SYSTEM)
}
