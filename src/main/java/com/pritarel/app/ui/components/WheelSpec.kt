/*
 * Pairs a list of item labels with an optional, nullable width.
 */
package com.pritarel.app.ui.components

import androidx.compose.ui.unit.Dp

data class WheelSpec(val items: List<String>, val width: Dp? = null)
