package com.pritarel.app.ui.components

import androidx.compose.foundation.lazy.LazyListState

/** Smooth scroll to an absolute index. */
suspend fun scrollToIndex(state: LazyListState, index: Int) {
    // Suspends until the animation ends; cancelling the caller stops the scroll.
    state.animateScrollToItem(index)
}
