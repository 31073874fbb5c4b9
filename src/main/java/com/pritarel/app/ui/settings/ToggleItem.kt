package com.pritarel.app.ui.settings

/**
 * Data for one toggle row; private, so it is visible only inside this file.
 */
private data class ToggleItem(val key: String, val label: String, val desc: String)
