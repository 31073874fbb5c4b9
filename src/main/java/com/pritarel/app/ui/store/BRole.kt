/*
 * Maps a staff role string to whether a feature or a sub-page route may be shown. allowsRoute
 * picks the Feature that guards a route, choosing one from the title for approval routes. It then
 * passes that Feature to allows, which decides from the role and the feature's adminOnly and
 * financeOnly flags. label, isRetoucher and isFinance compare against the same role strings.
 */
package com.pritarel.app.ui.store

import com.pritarel.app.ui.nav.Route

/**
 * 店铺员工角色（staffRole）→ 功能入口显隐。
 *
 * admin / cs / retoucher / finance 按本表过滤首页入口与子页访问，其他角色全放开。
 */
object BRole {

    /** 功能项：key 及仅管理员 / 仅财务标记。 */
    data class Feature(
        val key: String,
        val adminOnly: Boolean = false,
        val financeOnly: Boolean = false
    )

    val ORDERS = Feature("orders")
    val DISPATCH = Feature("dispatch")
    val NEW_ORDER = Feature("new_order")
    val PHOTOGRAPHERS = Feature("photographers", adminOnly = true)
    val PHOTOGRAPHER_APPROVAL = Feature("photographer_approval", adminOnly = true)
    val B_COOP = Feature("b_coop", adminOnly = true)
    val REFUNDS = Feature("refunds")
    val RESHOOTS = Feature("reshoots")
    val LOCATION_CHANGES = Feature("location_changes")
    val REVIEWS = Feature("reviews", adminOnly = true)
    val STORE_SETTINGS = Feature("store_settings", adminOnly = true)

    /** 该角色是否可使用某功能；修图师一律拒绝。 */
    fun allows(staffRole: String, f: Feature): Boolean {
        /**
         * For example, cs with REVIEWS gets false because adminOnly is true, while admin with
         * REVIEWS gets true because financeOnly is false. Roles must match exactly, so any other
         * string, including a differently cased one, falls to else and is allowed.
         */
        return when (staffRole) {
            "retoucher" -> false
            "admin" -> f.financeOnly.not()           // 管理员：除 finance 专属外全放开
            "cs" -> f.adminOnly.not() && f.financeOnly.not()
            "finance" -> f.financeOnly               // 财务：仅 finance 专属功能
            else -> true
        }
    }

    /** 角色展示名，未知角色显示为店主。 */
    fun label(staffRole: String): String = when (staffRole) {
        "admin" -> "管理员"
        "cs" -> "客服"
        "retoucher" -> "修图师"
        "finance" -> "财务"
        else -> "店主"
    }

    /**
     * 子页 route 是否对该角色可见：按 route 对应的功能再过一次权限。
     *
     * 这是**fail-open**：未列入表的 route 一律放行。
     */
    fun allowsRoute(staffRole: String, route: Route): Boolean {
        // Branches are checked in order and the first match wins. The list, detail and transfer
        // order routes all share the ORDERS check.
        return when {
            route == Route.BOrders ||
            route is Route.BOrderDetail ||
            route is Route.BOrderTransfer -> allows(staffRole, ORDERS)

            route == Route.BDispatch -> allows(staffRole, DISPATCH)
            route == Route.BNewOrder -> allows(staffRole, NEW_ORDER)
            route == Route.BPhotographers ||
            route is Route.BPhotographerDetail -> allows(staffRole, PHOTOGRAPHERS)

            route == Route.BReviews -> allows(staffRole, REVIEWS)
            route == Route.BStoreEdit -> allows(staffRole, STORE_SETTINGS)
            // The title must equal one of the texts in approvalsFeature. For example, 重拍审批 checks
            // RESHOOTS, which has no flags, so cs passes.
            route is Route.BApprovals -> allows(staffRole, approvalsFeature(route.title))

            else -> true
        }
    }

    /** BApprovals 路由用 title 区分审批流。 */
    private fun approvalsFeature(title: String): Feature = when (title) {
        "退款审批" -> REFUNDS
        "重拍审批" -> RESHOOTS
        "地点变更审批" -> LOCATION_CHANGES
        "摄影师入驻审批" -> PHOTOGRAPHER_APPROVAL
        "店铺合作审批" -> B_COOP
        else -> REFUNDS // 未知 title 按退款处理
    }

    /** 判断角色是否为修图师。 */
    fun isRetoucher(staffRole: String): Boolean = staffRole == "retoucher"

    /** 判断角色是否为财务。 */
    fun isFinance(staffRole: String): Boolean = staffRole == "finance"
}
