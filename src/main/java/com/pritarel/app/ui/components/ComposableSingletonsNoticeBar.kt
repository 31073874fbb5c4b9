package com.pritarel.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritarel.app.ui.theme.Pal

/**
 * RowScope receiver: usable only as content that runs inside a Row scope.
 */
internal val gotItLambda: @Composable RowScope.() -> Unit = {
    Text(text = "知道了", color = Pal.ink)
}
