/*
 * Renders the body of the trip itinerary screen as a composable lambda that a caller invokes
 * inside a column: an error label, day and entry counts, a timeline card, and a trailing panel
 * card. The constructor receives every value and `MutableState` it reads or writes, so the class
 * keeps no state of its own. The timeline card shows either an empty state, when nothing is
 * loading, there is no error and there are no days, or day tabs above a card for the selected day.
 * Tap callbacks only write to the shared states (selection, pending-delete ids, editor and detail
 * states) or hand off to `createDay`, `deleteDay` and `deleteEntry`. Deletion needs two taps: the
 * first marks an id as pending and a second tap on the same id deletes it.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope

internal class TripItineraryScreenTripItineraryScreenClosure17(
    private val daysForDisplay: List<TripItineraryDayPreview>,
    private val errorMessageState: MutableState<String?>,
    private val canEditItinerary: Boolean,
    private val trip: TripSummary,
    private val isLoadingState: MutableState<Boolean>,
    private val isSavingState: MutableState<Boolean>,
    private val dayEditorState: MutableState<TripItineraryDayEditorState?>,
    private val sortedDaysForDisplay: List<TripItineraryDayPreview>,
    private val selectedDayForDisplay: TripItineraryDayPreview?,
    private val selectedDayIdState: MutableState<String?>,
    private val pendingDeleteDayIdState: MutableState<String?>,
    private val pendingDeleteEntryIdState: MutableState<String?>,
    private val tripRepository: TripRepository?,
    private val remoteDaysState: MutableState<List<TripItineraryDayPreview>>,
    private val scope: CoroutineScope,
    private val entryEditorState: MutableState<TripItineraryEntryEditorState?>,
    private val entryDetailState: MutableState<TripItineraryEntryDetailState?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Draws its content in a fixed order: the error label if present, the overview, the timeline
     * card, then the panel card.
     */
    @Composable
    override fun invoke(scaffoldScope: ColumnScope) {
        // The error label appears only for a non-blank message, so an empty or whitespace-only
        // message hides it.
        if (!errorMessageState.value.isNullOrBlank()) {
            Text(
                text = errorMessageState.value ?: "每日安排加载失败",
                color = com.talnovik.triptz.ui.theme.TriptzColors.like,
                fontWeight = FontWeight.Bold,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
        // Both counts come from `daysForDisplay`, not the sorted list. For example, two days
        // holding 2 and 3 entries give dayCount 2 and entryCount 5.
        TripItineraryOverviewSection(
            dayCount = daysForDisplay.size,
            entryCount = daysForDisplay.sumOf { it.entries.size },
        )
        // Clipping comes before the background so the translucent fill follows the card shape, and
        // the border uses the same shape so its outline matches the clip.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(com.talnovik.triptz.feature.trip.tripItineraryTimelineCardShape)
                .background(Color.White.copy(alpha = 0.05f))
                .border(
                    width = 1.dp,
                    color = com.talnovik.triptz.ui.theme.TriptzColors.borderLight.copy(alpha = 0.18f),
                    shape = com.talnovik.triptz.feature.trip.tripItineraryTimelineCardShape,
                )
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "行程时间线",
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            // All three conditions must hold for the empty state. While loading, or while an error
            // is set, the else branch runs instead, even when `daysForDisplay` is empty.
            if (!isLoadingState.value && errorMessageState.value.isNullOrBlank() && daysForDisplay.isEmpty()) {
                TripEmptyState(
                    title = "暂无每日安排",
                    body = "创建第一个行程日后，再补充地点、时间和提醒。",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Itinerary),
                    actionLabel = if (canEditItinerary) "新增行程日" else null,
                    onAction = if (canEditItinerary) {
                        // Keyed on `daysForDisplay` and `trip`, so the remembered lambda is
                        // rebuilt whenever either changes and `createDay` always receives the
                        // current list. `isSavingState` is read when the tap happens, not during
                        // composition.
                        remember(daysForDisplay, trip) {
                            {
                                // A tap made while a save is in progress is ignored, and nothing
                                // is queued for later.
                                if (!isSavingState.value) {
                                    createDay(
                                        days = daysForDisplay,
                                        trip = trip,
                                        dayEditorState = dayEditorState,
                                    )
                                }
                            }
                        }
                    } else {
                        // Passing null for both the label and the action shows the empty state
                        // without a button for users who cannot edit.
                        null
                    },
                    tag = "trip-itinerary-empty",
                )
            } else {
                // Tabs and the day card appear even when the day list is empty but loading or an
                // error is set. In that case the tabs get an empty list.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Tabs use `sortedDaysForDisplay` and mark the tab whose id matches
                    // `selectedDayForDisplay`. A null selection passes a null id.
                    TripItineraryDayTabs(
                        items = sortedDaysForDisplay,
                        selectedDayId = selectedDayForDisplay?.id,
                        onSelect = remember(
                            selectedDayIdState,
                            pendingDeleteDayIdState,
                            pendingDeleteEntryIdState
                        ) {
                            { day: TripItineraryDayPreview ->
                                selectedDayIdState.value = day.id
                                // Changing the selected day drops any pending delete, so a mark
                                // set on the previous day cannot be confirmed from the new one.
                                pendingDeleteDayIdState.value = null
                                pendingDeleteEntryIdState.value = null
                            }
                        },
                    )

                    // Renders at most one card: none when no day is selected, otherwise the card
                    // for the selected day.
                    listOfNotNull(selectedDayForDisplay).forEach { day ->
                        TripItineraryDayCard(
                            day = day,
                            canEditItinerary = canEditItinerary,
                            pendingDeleteDayId = pendingDeleteDayIdState.value,
                            pendingDeleteEntryId = pendingDeleteEntryIdState.value,
                            onAddEntry = remember(
                                pendingDeleteDayIdState,
                                pendingDeleteEntryIdState,
                                day
                            ) {
                                {
                                    // Each of the following actions first clears both
                                    // pending-delete ids. Opening an editor or a detail view
                                    // therefore cancels a half-done two-tap delete.
                                    pendingDeleteDayIdState.value = null
                                    pendingDeleteEntryIdState.value = null
                                    // Opening the entry editor for a new entry passes no source
                                    // day mode. The edit path below passes `Edit(day)`.
                                    // `pendingEntries` starts as the day's current entries.
                                    entryEditorState.value = TripItineraryEntryEditorState(
                                        mode = TripItineraryEditorMode.Create(day, true),
                                        sourceDayMode = null,
                                        pendingEntries = day.entries,
                                    )
                                }
                            },
                            onEntryClick = remember(
                                pendingDeleteDayIdState,
                                pendingDeleteEntryIdState,
                                day
                            ) {
                                { entry: TripItineraryEntryPreview ->
                                    pendingDeleteDayIdState.value = null
                                    pendingDeleteEntryIdState.value = null
                                    // Setting `entryDetailState` to a value holding both the day
                                    // and the tapped entry is the only thing this tap does besides
                                    // clearing pending deletes.
                                    entryDetailState.value = TripItineraryEntryDetailState(
                                        day = day,
                                        entry = entry,
                                    )
                                }
                            },
                            onEntryEdit = remember(
                                pendingDeleteDayIdState,
                                pendingDeleteEntryIdState,
                                day
                            ) {
                                { entry: TripItineraryEntryPreview ->
                                    pendingDeleteDayIdState.value = null
                                    pendingDeleteEntryIdState.value = null
                                    // Editing an entry records both the entry and its day, and
                                    // `Edit(day)` as the source day mode.
                                    entryEditorState.value = TripItineraryEntryEditorState(
                                        mode = TripItineraryEditorMode.Edit(day, entry),
                                        sourceDayMode = TripItineraryDayEditorMode.Edit(day),
                                        pendingEntries = day.entries,
                                    )
                                }
                            },
                            onEditDay = remember(
                                pendingDeleteDayIdState,
                                pendingDeleteEntryIdState,
                                day
                            ) {
                                {
                                    pendingDeleteDayIdState.value = null
                                    pendingDeleteEntryIdState.value = null
                                    // Editing a day opens the day editor, not the entry editor,
                                    // seeded with the day's current entries.
                                    dayEditorState.value = TripItineraryDayEditorState(
                                        mode = TripItineraryDayEditorMode.Edit(day),
                                        pendingEntries = day.entries,
                                    )
                                }
                            },
                            // The first tap marks the day for deletion, a second tap on the same day deletes it.
                            onDeleteDay = remember(
                                pendingDeleteDayIdState,
                                day,
                                tripRepository,
                                remoteDaysState,
                                daysForDisplay,
                                scope,
                                trip,
                                pendingDeleteEntryIdState
                            ) {
                                {
                                    // Taps during a save do nothing, and the pending mark stays as
                                    // it was.
                                    if (!isSavingState.value) {
                                        // Trace: with nothing pending, tapping day d1 sets the
                                        // pending id to d1. Tapping d1 again matches, clears the
                                        // mark and calls `deleteDay`. Tapping d2 while d1 is
                                        // pending only moves the mark to d2.
                                        if (pendingDeleteDayIdState.value == day.id) {
                                            pendingDeleteDayIdState.value = null
                                            deleteDay(
                                                repository = tripRepository,
                                                scope = scope,
                                                days = daysForDisplay,
                                                remoteDaysState = remoteDaysState,
                                                errorMessageState = errorMessageState,
                                                isSavingState = isSavingState,
                                                trip = trip,
                                                isLoadingState = isLoadingState,
                                                targetDay = day,
                                            )
                                        } else {
                                            // Marking a day clears any pending entry, so at most
                                            // one item is pending at a time.
                                            pendingDeleteDayIdState.value = day.id
                                            pendingDeleteEntryIdState.value = null
                                        }
                                    }
                                }
                            },
                            // The first tap marks the entry for deletion, a second tap on the same entry deletes it.
                            onDeleteEntry = remember(
                                pendingDeleteEntryIdState,
                                tripRepository,
                                remoteDaysState,
                                daysForDisplay,
                                scope,
                                trip,
                                day,
                                pendingDeleteDayIdState
                            ) {
                                { entry: TripItineraryEntryPreview ->
                                    if (!isSavingState.value) {
                                        // Matching is by entry id alone. The same entry tapped
                                        // again confirms the delete, and a different entry moves
                                        // the mark to that entry.
                                        if (pendingDeleteEntryIdState.value == entry.id) {
                                            pendingDeleteEntryIdState.value = null
                                            deleteEntry(
                                                repository = tripRepository,
                                                scope = scope,
                                                days = daysForDisplay,
                                                remoteDaysState = remoteDaysState,
                                                errorMessageState = errorMessageState,
                                                isSavingState = isSavingState,
                                                trip = trip,
                                                isLoadingState = isLoadingState,
                                                targetDay = day,
                                                targetEntry = entry,
                                            )
                                        } else {
                                            // Marking an entry clears any pending day mark, the
                                            // mirror of the day branch above.
                                            pendingDeleteEntryIdState.value = entry.id
                                            pendingDeleteDayIdState.value = null
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }

        // The panel card is always drawn after the timeline card, whatever the loading, error or
        // empty state.
        TripPanelCard(
            title = "联动提醒",
            helper = "会同步到其他模块。",
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
            }
        }
    }
}
