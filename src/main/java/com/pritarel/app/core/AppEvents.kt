/*
 * Three replay-free flows carry toasts, session expiry and order changes. Each is fed by
 * non-suspending tryEmit, so any thread can emit without a coroutine. A value sent while nobody
 * collects is lost, and once the extra buffer is full tryEmit drops the value and returns false.
 */
package com.pritarel.app.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** 进程级事件总线：toast、登录失效、订单变化。任何线程都可发出。 */
object AppEvents {
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toasts: SharedFlow<String> = _toasts

    private val _unauthorized = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val unauthorized: SharedFlow<Unit> = _unauthorized

    private val _orderEvents = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    /** 新订单提醒等引起的订单变化，值为关联订单 id（缺省 0） */
    val orderEvents: SharedFlow<Long> = _orderEvents

    fun toast(msg: String) {
        _toasts.tryEmit(msg)
    }

    internal fun emitUnauthorized() {
        _unauthorized.tryEmit(Unit)
    }

    fun ordersChanged(refId: Long) {
        _orderEvents.tryEmit(refId)
    }
}
