/*
 * Renders the store app's current page. It observes the navigator's stack and the session state,
 * and shows the screen for the top stack entry. Two effects run alongside: one refreshes the store
 * account from the server whenever the session generation changes, and one resets the app to login
 * on unauthorized events. A staff-role check runs before route dispatch and can replace any page
 * with a no-access page. Toasts, effects and back handling are set up before that check, so they
 * stay active on the no-access page too.
 */
package com.pritarel.app.ui.store

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.getFrozenBool
import com.pritarel.app.data.model.getProfileObject
import com.pritarel.app.data.model.getStaffObject
import com.pritarel.app.ui.account.AccountScreen
import com.pritarel.app.ui.account.ResetPasswordScreen
import com.pritarel.app.ui.agreement.AgreementScreen
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.ToastHost
import com.pritarel.app.ui.feedback.FeedbackScreen
import com.pritarel.app.ui.guide.GuideScreen
import com.pritarel.app.ui.location.LocationPreviewScreen
import com.pritarel.app.ui.login.LoginScreen
import com.pritarel.app.ui.mappicker.MapPickerScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.SettingsCenterScreen
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

import kotlinx.serialization.json.JsonObject

/** Top-level composition: renders the page for the top of the stack. */
@Composable
fun AppRoot() {
    val nav = ServiceLocator.navigator
    val stack by nav.stack.collectAsState()
    val session by ServiceLocator.session.state.collectAsState()
    // An empty stack renders nothing, and none of the effects below are registered.
    val current = stack.lastOrNull() ?: return
    val route = current.route

    ToastHost()

    // Refresh user/profile/frozen/staff from the server when logged in as a store.
    LaunchedEffect(session.generation) {
        // This reads a one-time snapshot. Keyed on the session generation, the refresh runs again
        // after a login in the same composition, so the staff role is known right away.
        val s = ServiceLocator.session.state.value
        // Only a logged-in store session ("B") triggers the request; other roles or a logged-out
        // state skip the network call.
        if (s.isLoggedIn && s.role == "B") {
            // A failed me() call is swallowed by runCatching, so the session keeps its previous
            // user, profile, frozen and staff values.
            runCatching { ServiceLocator.commonApi.me() }.onSuccess { m ->
                ServiceLocator.session.applyMe(
                    AppJson.instance.encodeToJsonElement(UserDto.serializer(), m.user) as? JsonObject,
                    m.getProfileObject(),
                    m.getFrozenBool(),
                    m.getStaffObject(),
                )
            }
        }
    }

    // Unauthorized events send the user back to login.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collector lives as long as the composition. Each event replaces the
        // whole stack with Login, so repeated events just re-root to the same page.
        AppEvents.unauthorized.collect {
            nav.replaceRoot(Route.Login)
        }
    }

    // Hardware/system back handled via the nav stack.
    BackHandler(enabled = nav.canGoBack) { nav.pop() }

    // Route-level access check for the staff role.
    if (!BRole.allowsRoute(session.staffRole, route)) {
        // pop() returning false means there was nothing to pop. In that case the user is switched
        // to the BHome tab, so a restricted route that is the only entry still leads somewhere.
        NoAccessScreen { if (!nav.pop()) nav.switchTab(Route.BHome) }
        return
    }

    // Routes not listed fall into the else branch and show nothing but the toast host. Secondary
    // screens get the entry's uid along with any route arguments.
    when (route) {
        // The login screen offers only the store role.
        Route.Login -> LoginScreen(roles = listOf("B" to "摄影店"), brandTitle = "逐梦摄影店")
        // Main tabs
        Route.BHome -> BHomeScreen()
        Route.BOrders -> BOrdersScreen()
        Route.BMessages -> BMessagesScreen()
        // Logging out replaces the root instead of pushing, so back cannot return to a logged-in
        // page.
        Route.BMine -> BMineScreen(onLoggedOut = { nav.replaceRoot(Route.Login) })
        Route.Settings -> SettingsCenterScreen(role = "B", onLoggedOut = { nav.replaceRoot(Route.Login) }, onBack = { nav.pop() })
        // Secondary
        is Route.BOrderDetail -> BOrderDetailScreen(route.id, current.uid)
        is Route.BOrderTransfer -> BOrderTransferScreen(route.id, current.uid)
        Route.BPhotographers -> BPhotographersScreen(current.uid)
        is Route.BPhotographerDetail -> BPhotographerDetailScreen(route.photographerId, current.uid)
        Route.BDispatch -> BDispatchScreen(current.uid)
        Route.BNewOrder -> BNewOrderScreen(current.uid)
        Route.BStoreEdit -> BStoreEditScreen()
        is Route.BApprovals -> BApprovalsScreen(route, current.uid)
        Route.BReviews -> BReviewsScreen(current.uid)
        is Route.LocationPicker -> MapPickerScreen(route.initialJson)
        is Route.LocationPreview -> LocationPreviewScreen(route.name, route.lat, route.lng)
        is Route.Guide -> GuideScreen(route.role)
        Route.Feedback -> FeedbackScreen()
        is Route.Agreement -> AgreementScreen(route.kind)
        Route.Account -> AccountScreen()
        is Route.ResetPassword -> ResetPasswordScreen(route.force)
        else -> Unit
    }
}

@Composable
private fun NoAccessScreen(onBack: () -> Unit) {
    PageScaffold(title = "无权限", showBack = true, onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = rpx(28), vertical = rpx(60)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("当前账号角色无权访问该页面", color = Pal.ink, fontSize = rpxText(28))
            Spacer(Modifier.height(rpx(24)))
            PrimaryButton("返回", onClick = onBack)
        }
    }
}
