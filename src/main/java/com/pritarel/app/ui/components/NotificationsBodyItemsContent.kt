package com.pritarel.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pritarel.app.data.model.TodoItem

internal class NotificationsBodyItemsContent(
  private val items: List<TodoItem>,
  private val onTodoAction: (TodoItem) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be below items.size; the click handler reports this same item.
    val item = items[index]
    TodoCard(item) { onTodoAction(item) }
  }
}
