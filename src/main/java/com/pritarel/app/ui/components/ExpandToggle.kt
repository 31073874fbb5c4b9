package com.pritarel.app.ui.components

import androidx.compose.runtime.MutableState

private class ExpandToggle(
    private val expanded: Boolean,
    private val e: MsgEntry,
    private val expandedKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Collapses when expanded; otherwise this key replaces any other open one.
        expandedKey.value = if (expanded) null else e.key
    }
}
