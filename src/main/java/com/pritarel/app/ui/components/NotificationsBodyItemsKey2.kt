package com.pritarel.app.ui.components

/** Maps a list index to the key of the item at that position. */
internal class NotificationsBodyItemsKey2(
  private val key: (item: Any) -> Any,
  private val items: List<Any>,
) : Function1<Int, Any> {
  /**
   * Index must be within items' bounds, and each returned key must be unique.
   */
  override fun invoke(index: Int): Any = key.invoke(items[index])
}
