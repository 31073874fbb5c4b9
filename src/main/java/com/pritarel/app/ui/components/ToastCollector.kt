package com.pritarel.app.ui.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted string shows as its own short toast, with no filtering.
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
