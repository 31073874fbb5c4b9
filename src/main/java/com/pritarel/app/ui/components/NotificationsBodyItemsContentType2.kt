package com.pritarel.app.ui.components

/** Maps a list index to the content type of the item at that position. */
internal class NotificationsBodyItemsContentType2(
  private val contentType: (item: Any) -> Any?,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  /**
   * Index must be within items' bounds; a null content type is allowed here.
   */
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
