/*
 * Renders one row of the blocked-users list as a composable lambda over a ColumnScope. The row
 * shows the display name, the handle and an unblock button. A click launches a coroutine on the
 * given scope that marks this user busy, unblocks through the repository, then reloads the shared
 * list. The MutableState fields are shared with the enclosing screen, so every row sees the same
 * busy id and writes failures to the same message.
 */
package com.talnovik.triptz.feature.safety

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyScreensBlockedUsersScreenClosure2x1x1x1x1(
    private val repository: SafetyRepository?,
    private val scope: CoroutineScope,
    private val user: BlockedUser,
    private val busyId: MutableState<String?>,
    private val users: MutableState<List<BlockedUser>>,
    private val message: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the name column all leftover width, so the button stays at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = user.nickName.ifBlank { user.userName },
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "@${user.userName}",
                    color = TriptzColors.textSecondary
                )
            }
            TextButton(
                enabled = busyId.value == null,
                onClick = remember(repository, scope, user) {
                    {
                        // Without a repository the click does nothing
                        if (repository != null) {
                            scope.launch {
                                busyId.value = user.userId
                                // Both calls share one runCatching, so a failed unblock skips the
                                // refresh, and either failure sets the message.
                                runCatching {
                                    repository.unblockUser(user.userId)
                                    refresh(repository, users)
                                }
                                    .onFailure { error ->
                                        message.value = error.toUserMessage("解除拉黑失败")
                                    }
                                // Runs after success or caught failure, so buttons re-enable
                                // either way.
                                busyId.value = null
                            }
                        }
                    }
                }
            ) {
                Text(if (busyId.value == user.userId) "处理中" else "解除")
            }
        }
    }
}
