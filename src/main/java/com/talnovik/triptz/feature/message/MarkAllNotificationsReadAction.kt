/*
 * Wraps the repository's mark-all-notifications-read call as a suspend function object for callers
 * that expect one.
 */
package com.talnovik.triptz.feature.message

internal class MessageCenterScreenMessageCenterScreenClosure34x1x1x1x1x1(
    private val repository: MessageRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.markAllNotificationsRead()
    }
}
