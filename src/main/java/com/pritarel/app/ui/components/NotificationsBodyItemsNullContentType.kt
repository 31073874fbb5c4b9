package com.pritarel.app.ui.components

/** Maps any item to null. */
internal object NotificationsBodyItemsNullContentType : Function1<Any?, Any?> {
  /**
   * A null content type puts every item in a single reuse group.
   */
  override fun invoke(item: Any?): Any? = null
}
