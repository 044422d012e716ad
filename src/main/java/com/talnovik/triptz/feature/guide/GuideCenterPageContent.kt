/*
 * Builds a guide-center page as a full-size, vertically scrolling column: a header gets the title,
 * subtitle, tag and back handler, and a 12 dp padded surface below it hosts the caller's content.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun GuideCenterPage(
    title: String,
    subtitle: String,
    headerTag: String,
    onBack: () -> Unit,
    trailing: String = "",
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // A trailing string made only of whitespace puts nothing in the header's trailing slot.
        // Any other trailing string is drawn as small bold text.
        GuidePageHeader(
            title = title,
            subtitle = subtitle,
            headerTag = headerTag,
            onBack = onBack,
            trailing = {
                if (trailing.isNotBlank()) {
                    Text(
                        text = trailing,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    Unit
                }
            },
        )
        // The content lambda is passed on inside a new lambda, so it draws below the header and
        // scrolls with it.
        GuidePageSurface(
            padding = 12.dp,
            content = { content() },
        )
    }
}
