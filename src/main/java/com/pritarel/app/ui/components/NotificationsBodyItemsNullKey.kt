package com.pritarel.app.ui.components

/** Maps any item to null. */
internal object NotificationsBodyItemsNullKey : Function1<Any?, Any?> {
  /**
   * A null key makes the lazy list key this item by its position.
   */
  override fun invoke(item: Any?): Any? = null
}
