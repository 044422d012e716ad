/*
 * Saves a new total budget for a trip by sending a full trip update that copies every other field
 * from the given TripSummary. As a suspending function object it raises the shared isSaving flag
 * and clears errorMessage before the request. On success it writes the new value into
 * currentTotalBudget and switches page to Budget. On failure only errorMessage changes.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal class TripBudgetBillingScreenTripBudgetBillingScreenSaveTotalBudgetClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val tripRepository: TripRepository,
    private val trip: TripSummary,
    private val nextTotalBudget: Double?,
    private val currentTotalBudget: MutableState<Double?>,
    private val page: MutableState<TripBudgetBillingPage>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSaving.value = true
        errorMessage.value = null
        runCatching {
            // When startDateIso is blank, today's ISO date is sent. When endDateIso is blank, the
            // start date is used, or today if that is blank too.
            tripRepository.updateMyTrip(
                trip.id,
                UpdateTravelTripRequest(
                    name = trip.title,
                    startDate = trip.startDateIso.ifBlank { LocalDate.now().toString() },
                    endDate = trip.endDateIso.ifBlank { trip.startDateIso.ifBlank { LocalDate.now().toString() } },
                    coverFileId = trip.coverFileId,
                    introduction = trip.introduction,
                    joinPolicy = trip.joinPolicy,
                    totalBudget = nextTotalBudget,
                    tags = trip.tags,
                    regionCode = trip.regionCode,
                    regionName = trip.regionName,
                    regionFullName = trip.regionFullName
                )
            )
        }.onSuccess {
            // Local state changes only after the server accepts the update, so a failed save keeps
            // the old budget and the current page.
            currentTotalBudget.value = nextTotalBudget
            page.value = TripBudgetBillingPage.Budget
        }.onFailure {
            errorMessage.value = it.toUserMessage("更新总预算失败")
        }
        // runCatching absorbs the thrown exception, so this reset runs after both success and
        // failure.
        isSaving.value = false
    }
}
