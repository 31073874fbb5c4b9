/*
 * Sealed set of navigation destinations, grouped into shared pages, B-side store pages, the main
 * tabs of the other sides and common pages. Because the interface is sealed, a when over Route
 * that is used as an expression must cover every listed case or add an else branch.
 */
package com.pritarel.app.ui.nav

/** 路由：对象页与带参数页；数据类/数据对象按值比较，供导航栈去重与 when 分派 */
sealed interface Route {
    data object Login : Route
    data object Settings : Route
    data object Feedback : Route
    data object Account : Route

    // B 端（摄影店）
    data object BHome : Route
    data object BOrders : Route
    data object BMessages : Route
    data object BMine : Route
    data object BPhotographers : Route
    data object BDispatch : Route
    data object BNewOrder : Route
    data object BStoreEdit : Route
    data object BReviews : Route
    data class BOrderDetail(val id: Long) : Route
    data class BOrderTransfer(val id: Long) : Route
    data class BPhotographerDetail(val photographerId: Long) : Route
    /**
     * Carries a title and three API paths as plain strings plus a note flag. Two instances are
     * equal only when all five fields match.
     */
    data class BApprovals(
        val title: String,
        val listPath: String,
        val approvePath: String,
        val rejectPath: String,
        val showNote: Boolean,
    ) : Route

    // 其他端的主 tab
    data object Home : Route
    data object Orders : Route
    data object Mine : Route
    data object CHome : Route
    data object CMessages : Route
    data object CMine : Route
    data object DStoreHome : Route
    data object DHome : Route
    data object DMine : Route

    // 公共页
    data class LocationPicker(val initialJson: String?) : Route
    data class LocationPreview(val name: String, val lat: Double, val lng: Double) : Route
    data class Guide(val role: String) : Route
    data class Agreement(val kind: String) : Route
    /**
     * LoginViewModel passes true when the login reply demands a password change, and replaces the
     * root with this page instead of BHome.
     */
    data class ResetPassword(val force: Boolean) : Route
}
