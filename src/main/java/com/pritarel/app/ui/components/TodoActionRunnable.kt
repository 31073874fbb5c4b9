package com.pritarel.app.ui.components

import com.pritarel.app.data.model.TodoItem

/**
 * A null callback makes this a no-op; the item is fixed when built.
 */
private class TodoActionRunnable(
    private val onTodoAction: ((TodoItem) -> Unit)?,
    private val t: TodoItem,
) : () -> Unit {
    override fun invoke() {
        onTodoAction?.invoke(t)
    }
}
