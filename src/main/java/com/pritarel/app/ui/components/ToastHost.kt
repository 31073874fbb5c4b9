/*
 * Shows each string from the app-wide toast event flow as an Android system toast for as long as
 * ToastHost stays composed.
 */
package com.pritarel.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.pritarel.app.core.AppEvents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** 把 AppEvents.toasts 显示为系统 Toast。 */
@Composable
fun ToastHost() {
    // Uses the application context, so the long-lived collector keeps no reference to the hosting
    // activity.
    val context = LocalContext.current.applicationContext
    // The Unit key starts collection once per entry into composition and cancels it on exit.
    // Dispatchers.Main is used because Toast must be shown from a looper thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.Main) { AppEvents.toasts.collect(ToastCollector(context)) } }
}

/**
 * Collector for the toast flow. Its emit runs on the main dispatcher set by the withContext above.
 */
private class ToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted string shows as its own short toast, with no filtering.
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
