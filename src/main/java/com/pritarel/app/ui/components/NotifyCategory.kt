package com.pritarel.app.ui.components

/** Notification category with its key and display label. */
enum class NotifyCategory(val key: String, val label: String) {
  /**
   * key is a fixed ASCII identifier, and label holds the displayed text.
   */
  ALL("all", "全部"),
  TODO("todo", "待办"),
  ORDER("order", "订单"),
  REVIEW("review", "评价"),
  WORK("work", "协作"),
  SYSTEM("system", "系统"),
}
