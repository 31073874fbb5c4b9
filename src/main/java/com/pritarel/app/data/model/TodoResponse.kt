package com.pritarel.app.data.model

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero and an empty list; total isn't checked against items.size.
 */
@Serializable
data class TodoResponse(
    val total: Int = 0,
    val items: List<TodoItem> = emptyList()
)
