/*
 * Renders the order center page as an object that can stand in for a BoxScope content lambda. It
 * lays out a scrolling column with a header, search and segment bars, then either the order list
 * or a full state panel, chosen from the TriptzPageStateDecision. The object never filters or
 * loads anything itself. It only reads the values it was given and writes user actions back into
 * three caller-owned MutableState holders: typed text goes to keywordState, tab taps and resets go
 * to segmentState, and each retry increments reloadVersionState. Whatever owns those holders sees
 * every change.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toSafeUserMessage
import com.talnovik.triptz.feature.guide.GuidePageHeader
import com.talnovik.triptz.feature.guide.GuidePageSurface
import com.talnovik.triptz.feature.guide.GuideSecondaryButton
import com.talnovik.triptz.feature.guide.GuideThinDivider
import com.talnovik.triptz.feature.guide.GuideTopSheetSurface
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver

internal class OrderScreensOrderCenterScreenClosure2x2(
    private val onBack: () -> Unit,
    private val decision: TriptzPageStateDecision,
    private val onFindGuide: () -> Unit,
    private val keywordState: MutableState<String>,
    private val segmentState: MutableState<String>,
    private val reloadVersionState: MutableState<Int>,
    private val visibleItems: List<OrderCenterItemPreview>,
    private val onOpenOrder: (OrderCenterItemPreview) -> Unit,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(collapse: BoxScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // onBack is passed straight through, and the empty trailing lambda adds no extra
            // header content.
            GuidePageHeader("我的订单", null, "order-center-header", onBack) { }
            GuidePageSurface(12.dp) {
                val keyword = keywordState.value
                // remember has no keys here, so this lambda keeps writing to the keywordState
                // instance captured on the first composition at this call site.
                val onSearchKeywordChange: (String) -> Unit = remember { { keywordState.value = it } }
                OrderCenterSearchBar(keyword = keyword, onKeywordChange = onSearchKeywordChange)

                val segment = segmentState.value
                val onSegmentChange: (String) -> Unit = remember { { segmentState.value = it } }
                OrderCenterSegmentBar(selectedTab = segment, onTabSelected = onSegmentChange)

                // Only Content and Blocking are matched, so any other decision shows just the
                // header and the two bars.
                when (val state = decision) {
                    is TriptzPageStateDecision.Content -> {
                        // A non-blocking failure shows an inline retry above the list, and the
                        // list still renders. Retry bumps the reload counter, for example from 3
                        // to 4.
                        state.nonBlockingFailure?.let { failure ->
                            OrderCenterInlineState(
                                message = failure.toSafeUserMessage(),
                                actionTestTag = "order-center-error",
                                onRetry = { reloadVersionState.value += 1 },
                            )
                        }
                        GuideTopSheetSurface(
                            title = "我的订单",
                            subtitle = "",
                        ) {
                            // Dividers go only between rows. For three items, dividers follow
                            // indexes 0 and 1 but not 2, and an empty list draws nothing inside
                            // the sheet.
                            visibleItems.forEachIndexed { index, item ->
                                OrderCenterRow(itemPreview = item, onOpenOrder = onOpenOrder)
                                if (index != visibleItems.lastIndex) {
                                    GuideThinDivider()
                                }
                            }
                        }
                    }

                    is TriptzPageStateDecision.Blocking -> {
                        // Both empty kinds point the user to finding a guide, and the three
                        // failure kinds offer a reload. Every other kind, Loading included, gets a
                        // null action.
                        val action = when (state.kind) {
                            TriptzStateKind.SearchEmpty,
                            TriptzStateKind.OrderEmpty,
                            -> TriptzPageStateAction(
                                label = "去找向导",
                                onClick = onFindGuide,
                            )

                            TriptzStateKind.LoadFailed,
                            TriptzStateKind.NetworkOffline,
                            TriptzStateKind.Maintenance,
                            -> TriptzPageStateAction(
                                label = "重新加载",
                                onClick = {
                                    reloadVersionState.value += 1
                                },
                            )

                            else -> null
                        }
                        // The "order" variant is passed only for SearchEmpty. OrderEmpty and all
                        // other kinds resolve with a null variant.
                        TriptzPageState(
                            presentation = TriptzStatePresentationResolver.resolve(
                                kind = state.kind,
                                variant = if (state.kind == TriptzStateKind.SearchEmpty) "order" else null,
                            ),
                            action = action,
                            layout = TriptzPageStateLayout.Section,
                            actionTag = when (state.kind) {
                                // These action tags mirror the action choice above, so a kind with
                                // a null action also gets a null action tag.
                                TriptzStateKind.SearchEmpty,
                                TriptzStateKind.OrderEmpty,
                                -> "order-center-empty-guide"
                                TriptzStateKind.LoadFailed,
                                TriptzStateKind.NetworkOffline,
                                TriptzStateKind.Maintenance,
                                -> "order-center-retry"
                                else -> null
                            },
                            testTag = when (state.kind) {
                                // The failure kinds reuse the "order-center-error" tag that the
                                // inline Content failure uses. Any kind other than a failure or
                                // Loading, both empty kinds included, falls through to
                                // "order-center-empty".
                                TriptzStateKind.LoadFailed,
                                TriptzStateKind.NetworkOffline,
                                TriptzStateKind.Maintenance,
                                -> "order-center-error"
                                TriptzStateKind.Loading -> "order-center-loading"
                                else -> "order-center-empty"
                            },
                        )
                        // The reset button appears only for the two empty kinds, under the state
                        // panel.
                        if (state.kind == TriptzStateKind.SearchEmpty || state.kind == TriptzStateKind.OrderEmpty) {
                            val resetFilters = remember {
                                {
                                    // Clearing the keyword and setting the segment back to All
                                    // writes through the caller's holders. Like the other
                                    // remembered lambdas, this one has no keys.
                                    keywordState.value = ""
                                    segmentState.value = OrderCenterSegments.All
                                }
                            }
                            GuideSecondaryButton(
                                text = "重置筛选",
                                modifier = Modifier.fillMaxWidth(),
                                testTag = "order-center-reset-filter",
                                onClick = resetFilters,
                            )
                        }
                    }
                }
            }
        }
    }
}
