/*
 * Callback that calls pasteFromClipboard with the captured context and shared states on every
 * invocation.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import androidx.compose.runtime.MutableState

internal class TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1x1x3x1(
	private val context: Context,
	private val input: MutableState<String>,
	private val errorMessage: MutableState<String?>
) : () -> Unit {
	override fun invoke() {
		return pasteFromClipboard(context, input, errorMessage)
	}
}
