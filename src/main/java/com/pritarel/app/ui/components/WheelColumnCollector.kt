package com.pritarel.app.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class WheelColumnCollector(
    private val onSelectedLatest: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Reads the State on each emit, so a replaced callback applies without restarting
        // collection.
        onSelectedLatest.value.invoke(value)
    }
}
