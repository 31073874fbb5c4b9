package com.pritarel.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

internal val componentsLambda1 = @Composable {
}

internal val componentsLambda2 = @Composable {
}

internal val componentsLambda3 = @Composable {
}

/**
 * Held in a top-level val, so one lambda instance is shared by all callers instead of being
 * recreated per composition.
 */
internal val selectPrompt = @Composable {
    Text(text = "请选择", color = Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold)
}
