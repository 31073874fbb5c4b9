package com.pritarel.testing

import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import java.net.URI

/** The server stand-in shared by the tests of this JVM, and a login as the app's own login does it. */
object TestBackend {
    const val OWNER = "13800000001"
    const val ADMIN = "13800000006"
    const val CS = "13800000002"
    const val RETOUCHER = "13800000003"
    const val FINANCE = "13800000005"
    const val MUST_RESET = "13800000004"
    const val UNREGISTERED = "13900000000"
    const val PASSWORD = "pass123456"

    private const val OWNER_KEY = "pritarel.stub.owner"
    private var started: StubServer? = null
    private val stopper = Runnable { started?.stop() }

    /**
     * The server on the port of `pritarel.baseUrl` (the address AppConfig.BASE_URL reads), started on first use.
     * Each Robolectric sandbox loads its own copy of this object: the copy in use takes the port over from another.
     */
    val server: StubServer
        @Synchronized get() {
            val props = System.getProperties()
            started?.takeIf { props[OWNER_KEY] === stopper }?.let { return it }
            (props[OWNER_KEY] as? Runnable)?.run()
            val url = System.getProperty("pritarel.baseUrl")
            val port = url?.let { runCatching { URI(it).port }.getOrNull() }?.takeIf { it > 0 } ?: 0
            val s = (started ?: StubServer()).start(port)
            started = s
            props[OWNER_KEY] = stopper
            if (url == null) System.setProperty("pritarel.baseUrl", s.baseUrl)
            return s
        }

    /** Logs in with the password and keeps the session as the login page does; then loads /api/me as AppRoot does. */
    fun signIn(phone: String = OWNER) = runBlocking {
        val r = ServiceLocator.authApi.login(phone, "", "B", password = PASSWORD)
        val user = AppJson.instance.encodeToJsonElement(UserDto.serializer(), r.user) as? JsonObject
        ServiceLocator.session.saveLogin(r.token, "B", user, r.profile as? JsonObject, r.frozen?.toString() == "true")
        val me = ServiceLocator.commonApi.me()
        ServiceLocator.session.applyMe(user, me.profile as? JsonObject, me.frozen?.toString() == "true", me.staff as? JsonObject)
    }
}
