package com.talnovik.triptz.feature.message

// Default content type: every notification row reports null.
class MessageCenterScreenMessageCenterScreenInvokeLambdaLambdaInlinedItemsIndexedDefaultClosure34x1x5x15x14x2(
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * A null item also yields null, so every index within range reports null.
     */
    override fun invoke(index: Int): Any? =
        items[index]
            ?.let { null }
}
