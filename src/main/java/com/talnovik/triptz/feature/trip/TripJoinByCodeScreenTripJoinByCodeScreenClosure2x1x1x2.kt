/*
 * Wraps inner field content in a start-aligned box and draws placeholder text behind it while the
 * input is blank. It reads the shared input state, so the placeholder reappears as soon as the
 * text is emptied.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import com.talnovik.triptz.ui.theme.TriptzColors

internal class TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1x1x2(private val input: MutableState<String>) :
	@Composable (@Composable () -> Unit) -> Unit {
	@Composable
	override fun invoke(inner: @Composable () -> Unit) {
		return Box(contentAlignment = Alignment.CenterStart) {
			// isBlank also counts whitespace-only input as empty.
			if (input.value.isBlank()) {
				Text(
					text = "请输入邀请码",
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
					style = MaterialTheme.typography.titleMedium,
					color = TriptzColors.textTertiary
				)
			}
			// Drawn after the placeholder, so the field sits on top of it.
			inner()
		}
	}
}
