package com.talnovik.triptz.feature.message

// Resolves the caller's key for the notification at the given index.
class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x1(
    private val key: ((index: Int, item: Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {

    /**
     * Throws IndexOutOfBoundsException for an index outside items. The key function gets both the
     * index and the item.
     */
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
