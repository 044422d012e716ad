/*
 * Suspend block that marks a single notification read in the repository by its id and changes no
 * local state.
 */
package com.talnovik.triptz.feature.message

internal class MessageCenterScreenMessageCenterScreenClosure34x1x5x3x1x3x1x1x1x1(
    private val repository: MessageRepository,
    private val notification: MessageNotificationItem
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.markNotificationRead(notification.id)
    }
}
