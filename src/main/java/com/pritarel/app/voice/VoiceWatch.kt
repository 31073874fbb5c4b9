/*
 * Polls the server's notification list in a loop and, when notifications newer than the last seen
 * id match a mode's trigger types, plays that mode's sound, posts a system notification and
 * signals an order refresh. runWhileForeground restarts on each session generation, clears the
 * mode's baseline and then calls pollOnce repeatedly, pacing calls by its success result. pollOnce
 * compares ids against the per-mode lastMaxIds map, so the first poll only records a baseline.
 * init must run first, because a null appContext makes preferences, preview and polling do
 * nothing.
 */
package com.pritarel.app.voice

import android.content.Context
import android.content.SharedPreferences
import com.pritarel.app.core.AppConfig
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.util.AppNotifier
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.util.concurrent.CancellationException

/**
 * 轮询播报共用引擎。三种模式（c 端 / a 端 / b 端）通过 Mode 区分：触发事件类型 / 音频 / 设置开关 / 通知标题。
 *
 * 工作机制：
 * - 循环协程 runWhileForeground(mode)：随 session 代际变化重启，未登录时退出
 * - 每 12s 拉通知列表，找出 id > 上次最大 id 且 type 属于该模式触发集合的新通知 → 增量播报该模式音频
 * - 首次（该模式上次最大 id == null）只建基线不播：列表里返回的是全量历史，直接播会把历史提示音连串播一遍
 * - 有新通知时记下 lastOrderNotifyAtMs
 */
object VoiceWatch {

    /**
     * Each constant bundles its preference key, the notification types that trigger it, the sound
     * path appended to BASE_URL and the notification title.
     */
    enum class Mode(
        val prefKey: String,
        val triggerTypes: Set<String>,
        val voicePath: String,
        val notifyTitle: String,
    ) {
        /** c 端：摄影师收到新派单 */
        PHOTOGRAPHER(
            prefKey = "voiceNotifyC",
            triggerTypes = setOf("order_assigned", "order_reassigned"),
            voicePath = "/voice/new-order-c.wav",
            notifyTitle = "收到新的派单",
        ),
        /** a 端：用户下新订单 */
        STORE_A(
            prefKey = "voiceNotifyA",
            triggerTypes = setOf("new_order"),
            voicePath = "/voice/new-order-c.wav",
            notifyTitle = "收到新的订单",
        ),
        /** b 端：收到新单 / 派单结果变化 */
        STORE_B(
            prefKey = "voiceNotifyB",
            triggerTypes = setOf("order_assigned", "order_reassigned", "new_order"),
            voicePath = "/voice/new-order-c.wav",
            notifyTitle = "收到新的订单",
        ),
    }

    private const val PREFS = "pritarel_voice"
    private const val INTERVAL_MS = 12_000L
    private val DEFAULT_MODE = Mode.PHOTOGRAPHER

    private var appContext: Context? = null
    /**
     * Other code can read this value, but only this object sets it; it stays 0 until a matching
     * notification arrives in the current generation.
     */
    @Volatile var lastOrderNotifyAtMs = 0L
        private set
    /** 每个模式独立记录上次看到的最大通知 id；null = 尚未建基线 */
    private val lastMaxIds = mutableMapOf<Mode, Long>()

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 默认开启（voiceNotifyX 不存在返回 true） */
    fun isEnabled(mode: Mode = DEFAULT_MODE): Boolean = prefs()?.getBoolean(mode.prefKey, true) ?: true

    /**
     * Turning the switch off also releases the player, which stops any sound already playing.
     */
    fun setEnabled(on: Boolean, mode: Mode = DEFAULT_MODE) {
        prefs()?.edit()?.putBoolean(mode.prefKey, on)?.apply()
        if (!on) VoicePlayer.release()
    }

    /** 试听该模式当前播报音频（无视开关） */
    fun preview(mode: Mode = DEFAULT_MODE) {
        val ctx = appContext ?: return
        VoicePlayer.play(ctx, AppConfig.BASE_URL + mode.voicePath)
    }

    fun reset(mode: Mode = DEFAULT_MODE) {
        lastMaxIds.remove(mode)
        VoicePlayer.release()
    }

    /**
     * 前台轮询循环。
     *
     * session 代际确认（session.state 的 generation）：isLoggedIn 管不了换号 —— A 切到 B 全程
     * "已登录"，所以按代际重启循环，代际变了即 reset 重建基线。
     */
    suspend fun runWhileForeground(mode: Mode = DEFAULT_MODE) {
        // distinctUntilChanged restarts the block only when the generation number changes, and
        // collectLatest cancels the previous generation's loop.
        ServiceLocator.session.state.map { it.generation }.distinctUntilChanged().collectLatest {
            // 以下整段在"这一代"的协程里跑；新代到来时本块被取消
            reset(mode)
            // This is cleared together with the baseline so a new account never inherits the
            // previous account's notify time.
            lastOrderNotifyAtMs = 0L
            if (!ServiceLocator.session.state.value.isLoggedIn) return@collectLatest
            // 失败退避：失败依次退到 24/48/96s，成功即回 12s
            var failures = 0
            while (true) {
                val ok = pollOnce(mode)
                // minOf caps the count at 3, so repeated failures give delays of 24s, then 48s,
                // then 96s for every later failure. Any success resets the count to 0.
                failures = if (ok) 0 else minOf(failures + 1, BACKOFF_MS.size)
                // This index is only read on failure, when failures is at least 1, so it stays in
                // range 0..2.
                delay(if (ok) INTERVAL_MS else BACKOFF_MS[failures - 1])
            }
        }
    }

    /**
     * 跑一轮增量检测；返回是否成功（供调用方定退避节奏）。网络异常吞掉，返回 false。
     *
     * 基线规则：lastMaxIds[mode] 为 null（该模式首次轮询）时只记下服务器当前最大 id，不做任何播报。
     * 注意：列表里返回的是全量历史通知，不能在首拍直接播 —— 服务器上堆积的历史提示音会被连串播一遍。
     *
     * 响应处理包在 session.withCurrent(state) 内：网络请求本身不在回调内，只把播报/记录这一段
     * 钉在发起请求时的 session 上。
     */
    private suspend fun pollOnce(mode: Mode): Boolean {
        val ctx = appContext ?: return false
        // The state is captured before the request, so the response is processed against the
        // session that made the request, even if the account switches meanwhile.
        val state = ServiceLocator.session.state.value
        if (!state.isLoggedIn) return true // 没登录：本轮无事可做，按成功处理（节奏不变）
        val res = try {
            ServiceLocator.commonApi.notifications(true)
        } catch (e: CancellationException) {
            // 协程取消（切后台 / 切号）必须上抛：吃掉它就丢了结构化并发的取消传递
            throw e
        } catch (e: Exception) {
            return false
        }
        return ServiceLocator.session.withCurrent(state) {
            val list = res.list
            // An empty list gives a baseline of 0, so any later id above 0 counts as new.
            val maxId = list.maxOfOrNull { it.id } ?: 0L
            val lastId = lastMaxIds[mode]
            lastMaxIds[mode] = maxId
            if (lastId == null) return@withCurrent true // 首拍：只建基线
            // For example, with lastId 10 and maxId 12, only ids 11 and 12 pass this check, and
            // then only if their type is in the mode's set.
            if (maxId <= lastId) return@withCurrent true
            // 新通知里只取属于本模式触发集合的
            val newOrderNotifs = list.filter { it.id > lastId && it.type in mode.triggerTypes }
            if (newOrderNotifs.isEmpty()) return@withCurrent true // 有新增但都不属于本模式，不播

            // The sound depends on the switch, but the system notification and order refresh below
            // run either way.
            if (isEnabled(mode)) {
                VoicePlayer.play(ctx, AppConfig.BASE_URL + mode.voicePath)
            }
            // 弹通知
            AppNotifier.notify(ctx, ((maxId % Int.MAX_VALUE)).toInt(), mode.notifyTitle, newOrderNotifs.firstOrNull()?.content?.takeIf { it.isNotBlank() } ?: "点击打开应用查看")
            // 记下最近一次新通知时间；刷新订单数据（refId 缺省为 0）
            lastOrderNotifyAtMs = System.currentTimeMillis()
            // Only the first matching notification's refId is sent, even when several new ones
            // arrive in one poll.
            AppEvents.ordersChanged(newOrderNotifs.firstOrNull()?.refId ?: 0L)
            true
        }
    }

    /** 轮询失败退避档（成功时为 12s） */
    private val BACKOFF_MS = longArrayOf(24_000L, 48_000L, 96_000L)
}
