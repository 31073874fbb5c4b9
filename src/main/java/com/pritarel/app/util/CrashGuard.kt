/*
 * Puts a logging step in front of whatever default uncaught-exception handler was set before
 * install.
 */
package com.pritarel.app.util

import android.app.Application
import android.util.Log

/** 未捕获异常先记日志，再交给原处理器。 */
object CrashGuard {
    fun install(app: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            Log.e("CrashGuard", "uncaught in ${t.name} (${app.packageName})", e)
            // When no earlier handler existed, the exception is only logged here.
            previous?.uncaughtException(t, e)
        }
    }
}
