/*
 * Shows uploaded files in Compose as a rounded card with a thumbnail, name, type text and an
 * optional remove button. The card hands its file name, MIME type and source to the thumbnail. The
 * thumbnail uses isUploadImage to pick a live image, a photo icon or a document icon. Live images
 * are drawn by a Glide-loaded ImageView hosted through AndroidView. The Compose ContentScale is
 * turned into both the view's scale type and a matching Glide transform.
 */
package com.talnovik.triptz.ui.component

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Renders an uploaded image with Glide inside Compose.
 */
@Composable
fun UploadImagePreview(
    source: Any,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    scale: ContentScale = ContentScale.Crop
) {
    // The update block runs after the view is created and again on recomposition. Each run
    // re-applies scale and description to the same ImageView and starts a new Glide load of source
    // into it.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                scaleType = scale.toImageViewScaleType()
                this.contentDescription = contentDescription
            }
        },
        modifier = modifier,
        update = { imageView ->
            imageView.scaleType = scale.toImageViewScaleType()
            imageView.contentDescription = contentDescription
            Glide.with(imageView)
                .load(source)
                .let { request ->
                    when (scale) {
                        // Fit, Inside and FillBounds load with fitCenter, so the whole image stays
                        // visible. Every other scale, such as Crop or FillHeight, falls to
                        // centerCrop, which matches the CENTER_CROP that toImageViewScaleType
                        // gives those values.
                        ContentScale.Fit,
                        ContentScale.Inside,
                        ContentScale.FillBounds -> request.fitCenter()
                        else -> request.centerCrop()
                    }
                }
                .into(imageView)
        }
    )
}

/**
 * Reusable file row for upload sheets.
 *
 * The card shows a thumbnail, a display name (defaulting to [fileName]), type text, and an optional remove action.
 */
@Composable
fun UploadFilePreviewCard(
    fileName: String,
    mimeType: String?,
    source: Any?,
    modifier: Modifier = Modifier,
    displayName: String = fileName,
    typeText: String? = null,
    thumbnailSize: Dp = 52.dp,
    cardTestTag: String? = null,
    removeTestTag: String? = null,
    onRemove: (() -> Unit)? = null
) {
    // clip comes before background so the fill is rounded. Padding comes after it, so the 10dp gap
    // sits inside the coloured area. The test tag is added only when one is given, because
    // then(Modifier) adds nothing.
    Row(
        modifier = modifier
            .then(if (cardTestTag == null) Modifier else Modifier.testTag(cardTestTag))
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.BackgroundSecondary)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's modifier is not passed on, so the thumbnail is sized only by thumbnailSize.
        UploadFileThumbnail(fileName, mimeType, source, size = thumbnailSize)
        // weight(1f) gives the text column only the width left after the thumbnail and the
        // optional button. Long names therefore end in an ellipsis instead of pushing the button
        // out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = displayName,
                style = MaterialTheme.typography.labelLarge,
                color = TriptzColors.TextPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            // The secondary line prefers typeText, then the raw MIME type, and shows the fixed
            // unknown-type label only when both are null.
            Text(
                text = typeText ?: mimeType ?: "未知类型",
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.TextSecondary,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The remove control exists only when onRemove is given. It is a 48dp circular tap target
        // holding an 18dp close icon.
        if (onRemove != null) {
            Box(
                modifier = Modifier
                    .then(if (removeTestTag == null) Modifier else Modifier.testTag(removeTestTag))
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(TriptzColors.BackgroundTertiary)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                TriptzBrandIcon(TriptzBrandIcons.Close, "移除文件", Modifier.size(18.dp), TriptzColors.TextSecondary)
            }
        }
    }
}

/**
 * Shared uploaded-file thumbnail.
 *
 * Images with a source render real previews, images without one show a photo icon, and other files show a document icon.
 */
@Composable
fun UploadFileThumbnail(
    fileName: String,
    mimeType: String?,
    source: Any?,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp
) {
    // A source is kept only for image files. A PDF with a source still falls through to the
    // document icon, not a preview.
    val imageSource = source?.takeIf { isUploadImage(mimeType, fileName) }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(TriptzColors.BrandGreenTint),
        contentAlignment = Alignment.Center
    ) {
        when {
            imageSource != null -> UploadImagePreview(imageSource, Modifier.fillMaxSize())
            // This branch is an image type with a null source. The icon is 42% of the box, e.g.
            // 52dp × 0.42 = 21.84dp.
            isUploadImage(mimeType, fileName) -> TriptzBrandIcon(TriptzBrandIcons.Photo, null, Modifier.size(size * 0.42f), TriptzColors.BrandGreen)
            else -> Icon(Icons.Outlined.Description, null, modifier = Modifier.size(size * 0.42f), tint = TriptzColors.BrandGreen)
        }
    }
}

/** Treats a file as an image by its MIME type or by a common image file extension. */
fun isUploadImage(mimeType: String?, fileName: String?): Boolean {
    // The MIME type is lowercased, so "IMAGE/PNG" still counts. A null MIME type fails the prefix
    // test and leaves the decision to the file name.
    val normalizedMime = mimeType?.lowercase().orEmpty()
    if (normalizedMime.startsWith("image/")) return true
    // The extension is the fallback. For example, MIME "application/octet-stream" with name
    // "Trip.JPG" returns true, while ".heic" returns false.
    val normalizedName = fileName?.lowercase().orEmpty()
    return normalizedName.endsWith(".jpg") || normalizedName.endsWith(".jpeg") || normalizedName.endsWith(".png") ||
        normalizedName.endsWith(".webp") || normalizedName.endsWith(".gif")
}

/**
 * Maps a Compose ContentScale onto the closest ImageView scale type. Any value not listed,
 * including Crop, FillWidth and None, becomes CENTER_CROP.
 */
private fun ContentScale.toImageViewScaleType(): ImageView.ScaleType {
    return when (this) {
        ContentScale.Fit -> ImageView.ScaleType.FIT_CENTER
        ContentScale.Inside -> ImageView.ScaleType.CENTER_INSIDE
        ContentScale.FillBounds -> ImageView.ScaleType.FIT_XY
        else -> ImageView.ScaleType.CENTER_CROP
    }
}
