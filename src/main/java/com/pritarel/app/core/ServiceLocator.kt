/*
 * Holds process-wide singletons that init builds: the session store, one ApiClient shared by every
 * API wrapper, the app context and the navigator. A lateinit property throws if it is read before
 * init, and appContext stays null until then, which the prefs objects treat as empty. init uses
 * double-checked locking on a volatile flag, so repeated or concurrent calls build everything once
 * and later arguments are ignored.
 */
package com.pritarel.app.core

import android.content.Context
import com.pritarel.app.data.remote.AuthApi
import com.pritarel.app.data.remote.CatalogApi
import com.pritarel.app.data.remote.CommonApi
import com.pritarel.app.data.remote.CustomerApi
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.data.remote.PhotographerApi
import com.pritarel.app.data.remote.StoreAApi
import com.pritarel.app.data.remote.StoreBApi
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route

/** 进程级依赖容器。需 Context 的依赖须先 init。 */
object ServiceLocator {

    lateinit var session: SessionStore
        private set
    lateinit var api: ApiClient
        private set
    lateinit var authApi: AuthApi
        private set
    lateinit var storeAApi: StoreAApi
        private set
    lateinit var storeBApi: StoreBApi
        private set
    lateinit var ordersApi: OrdersApi
        private set
    lateinit var catalogApi: CatalogApi
        private set
    lateinit var commonApi: CommonApi
        private set
    lateinit var photographerApi: PhotographerApi
        private set
    lateinit var customerApi: CustomerApi
        private set
    var appContext: Context? = null
        private set
    lateinit var navigator: AppNavigator
        private set

    @Volatile
    private var initialized = false

    fun init(context: Context, expectedRole: String, startRoute: (SessionStore.State) -> Route) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val json = AppJson.instance
            appContext = context.applicationContext
            session = SessionStore(context.applicationContext, json)
            api = ApiClient(AppConfig.BASE_URL, session, json)
            authApi = AuthApi(api)
            storeAApi = StoreAApi(api)
            storeBApi = StoreBApi(api)
            ordersApi = OrdersApi(api)
            catalogApi = CatalogApi(api)
            commonApi = CommonApi(api, session)
            photographerApi = PhotographerApi(api)
            customerApi = CustomerApi(api)
            // 防角色互串：已登录但角色与本 App 不符 → 视为未登录，重走本 App 登录
            val st = session.state.value
            // A logged-in session with an empty role is kept; only a non-empty role that differs
            // from expectedRole clears the login.
            if (st.isLoggedIn && st.role.isNotEmpty() && st.role != expectedRole) {
                session.clearLogin()
            }
            // 恢复持久化的通知未读计数
            session.restoreUnread()
            // startRoute sees the state after any clearing and the unread restore, so a session
            // with a mismatched role starts as logged out.
            navigator = AppNavigator(startRoute(session.state.value))
            // This is set last, so the unlocked check at the top can only pass once every field
            // has been assigned.
            initialized = true
        }
    }
}
