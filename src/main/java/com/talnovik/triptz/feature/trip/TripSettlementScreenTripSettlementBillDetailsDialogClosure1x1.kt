/*
 * Renders the body of a bill-details dialog as a composable lambda object that receives a
 * BoxWithConstraintsScope, so its height can be capped against the available space. The caller
 * supplies a dismiss callback, a loading flag and the bill detail previews. The body shows a
 * title, then a loading note, an empty note or a scrolling list, and finally a full-width close
 * button that calls onDismiss.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Inputs are held as read-only constructor fields, so each invocation renders from the values
 * given at construction; a changed loading flag or list needs a new instance.
 */
internal class TripSettlementScreenTripSettlementBillDetailsDialogClosure1x1(
    private val onDismiss: () -> Unit,
    private val loading: Boolean,
    private val details: List<TripSettlementBillDetailPreview>,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Height is capped at 74% of the scope's maxHeight: with 800.dp available, the card grows
        // to at most 592.dp. Clip comes before background so the fill follows the 28.dp rounded
        // corners, and padding after background keeps the inset inside the coloured area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = scope.maxHeight * 0.74f)
                .clip(RoundedCornerShape(28.dp))
                .background(TriptzColors.backgroundPrimary)
                .padding(16.dp)
                .testTag("trip-settlement-my-bill-details-dialog"),
        ) {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "我的账单明细",
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // A weight with fill = false lets this middle region shrink to leave room for the
                // title and close button when the list is long, while a short message keeps its
                // natural height instead of stretching.
                Box(modifier = Modifier.weight(1f, fill = false)) {
                    // Loading is checked first, so a non-empty list stays hidden while loading is
                    // true, and the empty note appears only once loading is false.
                    when {
                        loading -> {
                            Text(
                                text = "正在同步账单明细...",
                                color = TriptzColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        details.isEmpty() -> {
                            Text(
                                text = "当前快照下暂无我的账单明细。",
                                color = TriptzColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        else -> {
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                items(
                                    items = details,
                                    key = { it.billId },
                                ) { detail ->
                                    TripSettlementBillDetailItem(detail = detail)
                                }
                            }
                        }
                    }
                }
                // The button follows the weighted region, so it stays visible beneath a long list.
                TripSettlementOperationButton(
                    label = "关闭",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Close),
                    tag = "trip-settlement-my-bill-details-close",
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
