/*
 * Holds the trip editor's tag limits and their check, a helper for discarding edits on exit, and
 * the tappable cover card. validateTripTags checks the tag count first, then each label's length,
 * and returns the first error message, or null when the tags pass. TripCoverBlock prefers a newly
 * picked image over the saved cover and draws it through TripCoverPreview, which is an ImageView
 * inside AndroidView that Glide loads. When an image is shown, a darkening overlay is drawn over
 * it and the label and icon turn white. discardTripEdits hides the exit prompt, shows a toast,
 * then calls onClose, in that order.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * These limits feed both the checks in validateTripTags and the numbers shown in its error
 * messages, so changing them updates both.
 */
internal const val TripEditorTagSlotsLimit: Int = 5
internal const val TripEditorTagLabelCharacterLimit: Int = 6

private fun discardTripEdits(
    context: Context,
    onClose: () -> Unit,
    showExitConfirm: MutableState<Boolean>,
) {
    // Clears the confirmation flag before the toast and the onClose callback run.
    showExitConfirm.value = false
    Toast.makeText(context, "已放弃修改", Toast.LENGTH_SHORT).show()
    onClose()
}

/**
 * Count is checked before label length, so six tags that include one over-long label report only
 * the count message. Five six-character labels return null, a seven-character label returns the
 * length message, and an empty list returns null. Length is String.length, counted in UTF-16
 * units.
 */
internal fun validateTripTags(tags: List<String>): String? = when {
    tags.size > TripEditorTagSlotsLimit -> "最多添加 ${TripEditorTagSlotsLimit} 个标签"
    tags.any { it.length > TripEditorTagLabelCharacterLimit } -> "单个标签不能超过 ${TripEditorTagLabelCharacterLimit} 个字"
    else -> null
}

@Composable
internal fun TripCoverBlock(
    tripId: String,
    previewUri: Uri?,
    savedCover: String?,
    onChangeCover: () -> Unit,
) {
    // A freshly picked image wins over the saved cover; a blank saved cover counts as none.
    val coverPreview = previewUri ?: savedCover?.takeIf(String::isNotBlank)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(156.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFE7F7F0),
                        Color(0xFFBDEED9),
                    ),
                ),
            )
            .clickable(onClick = onChangeCover)
            .testTag("trip-create-cover"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image and overlay are only drawn when a cover exists. Without one, the card keeps
        // its light gradient and the green icon and text.
        if (coverPreview != null) {
            TripCoverPreview(
                model = coverPreview,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("trip-create-cover-preview"),
            )
            // Declared after the image in the Box, so it sits on top and darkens the lower part
            // for the white label.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                Color(0xAA122017),
                            ),
                        ),
                    ),
            )
        }
        // Declared last in the Box, so the label row is drawn above both the image and the
        // overlay.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Photo,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (coverPreview == null) TriptzColors.BrandGreen else Color.White,
                )
                Text(
                    text = "更换封面",
                    color = if (coverPreview == null) TriptzColors.BrandGreenDark else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun TripCoverPreview(
    model: Any,
    modifier: Modifier = Modifier,
) {
    // factory builds the ImageView once. update runs on recomposition and reloads whatever model
    // it now holds, either a Uri or a non-blank String.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                // Matches the centerCrop that Glide applies in update.
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "封面预览"
            }
        },
        update = { imageView ->
            Glide.with(imageView)
                .load(model)
                .centerCrop()
                .into(imageView)
        },
        modifier = modifier,
    )
}
