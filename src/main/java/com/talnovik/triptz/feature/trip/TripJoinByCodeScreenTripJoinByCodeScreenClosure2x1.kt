/*
 * Renders column content made of a rounded row and an optional error line. The row holds a
 * single-line text field bound to inputState and a tappable chip whose click handler is built from
 * context and both states. The error line appears below the row only while errorMessageState holds
 * text. The caller owns both MutableStates and shares them with the field's change handler and the
 * chip's handler, so a write from either side recomposes this content. Typing stores the new text
 * and clears any shown error.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Implements a composable function type taking ColumnScope, so an instance can be passed wherever
 * column content is expected. Each call reads the three constructor values.
 */
internal class TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1(
    private val context: Context,
    private val inputState: MutableState<String>,
    private val errorMessageState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // One gap value serves as both the space between field and chip and the chip's vertical
        // padding, so changing it changes both.
        val iSpace = 8.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(TriptzColors.backgroundSecondary)
                .padding(horizontal = 14.dp, vertical = 14.dp)
                .testTag("trip-join-by-code-field"),
            horizontalArrangement = Arrangement.spacedBy(iSpace),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the field take all the width left after the chip is measured.
            // Characters capitalization only asks the keyboard for capitals; the stored value is
            // not upper-cased here.
            BasicTextField(
                value = inputState.value,
                onValueChange = remember {
                    { value: String ->
                        inputState.value = value
                        // Editing the code clears any previous error
                        if (errorMessageState.value != null) {
                            errorMessageState.value = null
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.titleMedium.copy(
                    color = TriptzColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                ),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                cursorBrush = SolidColor(TriptzColors.brandGreen),
                decorationBox = { inner -> TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1x1x2(inputState)(inner) },
            )
            // Keyed on context, so the same handler object is reused across recompositions until
            // the context changes.
            val pasteAction = remember(context) {
                TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1x1x3x1(context, inputState, errorMessageState)
            }
            // A 999.dp corner radius exceeds half the chip's height and gives fully round ends.
            // The clip comes before clickable, so the click ripple stays inside the pill shape.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.brandGreenTint)
                    .clickable(onClick = pasteAction)
                    .padding(horizontal = 12.dp, vertical = iSpace)
                    .testTag("trip-join-by-code-paste"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null contentDescription marks the icon as decorative, so accessibility
                // services read only the label beside it.
                Icon(
                    imageVector = Icons.Outlined.ContentPaste,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = TriptzColors.brandGreenDark,
                )
                Text(
                    text = "粘贴",
                    color = TriptzColors.brandGreenDark,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // Emitted after the Row into the caller's column, so the message sits under the field.
        // When the state is null, nothing is emitted and no space is reserved.
        errorMessageState.value?.let {
            Text(
                text = it,
                color = TriptzColors.like,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
