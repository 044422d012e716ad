/*
 * Runs a trip's reference center. TripReferenceCenterScreen keeps, as remembered states, the
 * linked content, route and guide-booking lists, the per-type search keywords, results and
 * sources, the sheet mode, and the manage and delete drafts, and passes these holders to the
 * overview and sheet renderers. The linked lists start from the repository's cached peeks and are
 * replaced by refreshReferences, which refetches all three with forceRefresh. Search, add, remark
 * edit and delete each have one shared private worker that takes suspend lambdas, plus per-type
 * wrappers that supply the repository calls and a reload of all three lists. Back presses unwind
 * the sheet layers through navigateBack before leaving.
 */
package com.talnovik.triptz.feature.trip

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.guide.GuideBookingListItem
import com.talnovik.triptz.feature.guide.GuideBuyerBookingPreview
import com.talnovik.triptz.feature.guide.toGuideBuyerBookingPreview
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The trip's reference center: content, route and guide-booking references attached to the trip,
 * a bottom sheet to add one (type, then search mine or favourites), and a manage sheet to edit its
 * remark or remove it.
 */
@Composable
fun TripReferenceCenterScreen(
    trip: TripSummary,
    repository: TripRepository,
    onOpenContentDetail: (String) -> Unit,
    onOpenRouteDetail: (RoutePreview) -> Unit,
    onOpenGuideBookingDetail: (GuideBuyerBookingPreview) -> Unit,
    onBack: () -> Unit,
) {
    // This scope runs every refresh, search, save and delete started from the screen, and is
    // cancelled with the composition.
    val scope = rememberCoroutineScope()
    // The three linked lists start from the repository's cached peeks, or an empty list when
    // nothing is cached. They are keyed on trip.id, so opening another trip reseeds them.
    val cmsReferences = remember(trip.id) { mutableStateOf(repository.peekMyTripCmsReferences(trip.id).orEmpty().map { it.toTripReferenceCandidate() }) }
    val routeReferences = remember(trip.id) { mutableStateOf(repository.peekMyTripRouteReferences(trip.id).orEmpty().map { it.toTripReferenceCandidate() }) }
    val guideReferences = remember(trip.id) { mutableStateOf(repository.peekMyTripGuideBookingReferences(trip.id).orEmpty().map { it.toTripReferenceCandidate() }) }
    // Search results stay null until a search succeeds. The sheet receives them through orEmpty,
    // and a null list stays null when a saved candidate is filtered out.
    val cmsSearchResults = remember { mutableStateOf<List<TripReferenceCandidate>?>(null) }
    val routeSearchResults = remember { mutableStateOf<List<TripReferenceCandidate>?>(null) }
    val guideSearchResults = remember { mutableStateOf<List<TripReferenceCandidate>?>(null) }
    // Each type keeps its own keyword, results and (for content and routes) source, so switching
    // type in the sheet does not lose another type's search.
    val cmsSearchKeyword = remember { mutableStateOf("") }
    val routeSearchKeyword = remember { mutableStateOf("") }
    val guideSearchKeyword = remember { mutableStateOf("") }
    // Both sources default to Created. Guide bookings have no source state, and their search sends
    // no source scope.
    val cmsSelectedSource = remember { mutableStateOf(TripReferenceSource.Created) }
    val routeSelectedSource = remember { mutableStateOf(TripReferenceSource.Created) }
    val activeType = remember { mutableStateOf(TripReferenceType.Cms) }
    // null means no sheet is open; otherwise the mode selects the type picker, the candidate
    // picker or the manage sheet.
    val sheetMode = remember { mutableStateOf<TripReferenceSheetMode?>(null) }
    // manageDraft feeds the manage sheet and deleteDraft the delete dialog; navigateBack clears
    // the dialog before anything else.
    val manageDraft = remember { mutableStateOf<TripReferenceManageDraft?>(null) }
    val deleteDraft = remember { mutableStateOf<TripReferenceManageDraft?>(null) }
    // isLoading is shared by refreshes and searches, and isSaving by adds, remark saves and
    // deletes.
    val isLoading = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // handleReference clears a success message 1,600 ms after it is set.
    val successMessage = remember { mutableStateOf<String?>(null) }

    // Runs once per repository and trip, with showError true, so a failed first load shows why it
    // failed.
    LaunchedEffect(repository, trip.id) {
        refreshReferences(
            tripRepository = repository,
            trip = trip,
            scope = scope,
            cmsReferences = cmsReferences,
            routeReferences = routeReferences,
            guideReferences = guideReferences,
            isLoading = isLoading,
            errorMessage = errorMessage,
            showError = true,
        )
    }

    // While a save is running the system back press does nothing, so sheets and dialogs stay as
    // they are until the save ends.
    BackHandler { if (!isSaving.value) navigateBack(onBack, deleteDraft, manageDraft, sheetMode) }

    // These lists are read once per composition and passed on as the linked lists that search, add
    // and delete compare against and restore.
    val cmsLinked = cmsReferences.value
    val routeLinked = routeReferences.value
    val guideLinked = guideReferences.value
    Box(modifier = Modifier.fillMaxSize()) {
        // The toolbar back also goes through navigateBack, so it closes the same layers in the
        // same order as the system back.
        TripSecondaryScaffold(
            title = "行前资料",
            modifier = Modifier.testTag("trip-reference-center-${trip.id}"),
            subtitle = trip.title,
            onBack = { navigateBack(onBack, deleteDraft, manageDraft, sheetMode) },
            isRefreshing = isLoading.value,
            onRefresh = {
                refreshReferences(repository, trip, scope, cmsReferences, routeReferences, guideReferences, isLoading, errorMessage, true)
            },
            refreshTestTag = "trip-reference-refresh",
            fabContent = if (!trip.isArchived) {
                {
                    // The add button appears only for trips that are not archived. It clears any
                    // error and manage draft, then opens the type picker.
                    TripFloatingCTA(
                        text = "添加资料",
                        testTag = "trip-reference-add",
                        onClick = {
                            errorMessage.value = null
                            manageDraft.value = null
                            sheetMode.value = TripReferenceSheetMode.TypePicker
                        },
                    )
                }
            } else null,
        ) {
            // The overview renderer runs inside the scaffold's content scope and receives every
            // holder it may write.
            TripReferenceCenterScreenTripReferenceCenterScreenClosure10(
                cmsLinked, routeLinked, guideLinked, repository, trip, cmsReferences, routeReferences, guideReferences, scope,
                onOpenContentDetail, onOpenRouteDetail, onOpenGuideBookingDetail, sheetMode, isLoading, errorMessage, isSaving, manageDraft,
            )(this)
        }
        // Drawn after the scaffold in the same Box, so its sheet and dialog lie above the page;
        // the search results go in as plain lists through orEmpty.
        TripReferenceCenterScreenTripReferenceCenterScreenClosure7(
            cmsSearchResults.value.orEmpty(), routeSearchResults.value.orEmpty(), guideSearchResults.value.orEmpty(), sheetMode, onBack, activeType,
            cmsSearchKeyword, repository, cmsSearchResults, cmsLinked, scope, trip, cmsSelectedSource, routeSearchKeyword, routeSearchResults,
            routeLinked, routeSelectedSource, guideSearchKeyword, guideSearchResults, guideLinked, cmsReferences, routeReferences, guideReferences,
            manageDraft, isSaving, errorMessage, deleteDraft, isLoading, successMessage,
        )()
    }
}

/**
 * Back closes the innermost layer first: the delete dialog, then the manage sheet, then the
 * candidate picker (to the type picker), then the sheet; only then does it leave the screen.
 */
internal fun navigateBack(
    onBack: () -> Unit,
    deleteDraft: MutableState<TripReferenceManageDraft?>,
    manageDraft: MutableState<TripReferenceManageDraft?>,
    sheetMode: MutableState<TripReferenceSheetMode?>,
) {
    when {
        // The delete dialog closes first even when the manage sheet is open beneath it; sheetMode
        // stays Manage until the next back press.
        deleteDraft.value != null -> deleteDraft.value = null
        sheetMode.value == TripReferenceSheetMode.Manage -> {
            manageDraft.value = null
            sheetMode.value = null
        }
        // Going back from the candidate picker keeps the keyword, results and source, so returning
        // to the same type shows the earlier search.
        sheetMode.value == TripReferenceSheetMode.CandidatePicker -> sheetMode.value = TripReferenceSheetMode.TypePicker
        // Any other open mode, the type picker included, closes the sheet entirely.
        sheetMode.value != null -> sheetMode.value = null
        else -> onBack()
    }
}

/**
 * A linked content reference uses its reference id as both id and linkedReferenceId, and the
 * content id as sourceId. meta joins address and open hours with " · " and drops nulls: with both
 * present you get "address · hours", with one you get just that one, and with none an empty
 * string.
 */
internal fun TravelTripCmsReferenceItem.toTripReferenceCandidate(): TripReferenceCandidate = TripReferenceCandidate(
    id = id,
    sourceId = cmsContentId,
    linkedReferenceId = id,
    title = title,
    detail = summary.orEmpty(),
    meta = listOfNotNull(extractedAddress, extractedOpenHours).joinToString(" · "),
    icon = TripReferenceType.Cms.icon,
    coverUrl = coverUrl,
    remark = remark,
    extractedAddress = extractedAddress,
    extractedOpenHours = extractedOpenHours,
)

/**
 * Routes show the share slug as meta, and the description becomes detail, empty when it is
 * missing.
 */
internal fun TravelTripRouteReferenceItem.toTripReferenceCandidate(): TripReferenceCandidate = TripReferenceCandidate(
    id = id,
    sourceId = travelRouteId,
    linkedReferenceId = id,
    title = routeName,
    detail = routeDescription.orEmpty(),
    meta = shareSlug,
    icon = TripReferenceType.Route.icon,
    coverUrl = coverUrl,
    remark = remark,
)

/**
 * Guide bookings show start time and amount as detail and the booking number as meta; no cover is
 * passed.
 */
internal fun TravelTripGuideBookingReferenceItem.toTripReferenceCandidate(): TripReferenceCandidate = TripReferenceCandidate(
    id = id,
    sourceId = guideBookingId,
    linkedReferenceId = id,
    title = guideDisplayName,
    detail = "${formatUtcAsLocal(startAtUtc)} · ${formatTripMoney(totalAmount)}",
    meta = bookingNo,
    icon = TripReferenceType.Guide.icon,
    remark = remark,
)

/**
 * take(16) keeps the date, hours and minutes and drops seconds and any zone suffix. The result is
 * read as UTC and shown in the device zone, so 02:30 becomes 10:30 on a UTC+8 device. If parsing
 * fails, as with a date-only value, the first 16 characters are shown unconverted, with T replaced
 * by a space.
 */
private fun formatUtcAsLocal(utc: String): String = runCatching {
    LocalDateTime.parse(utc.take(16)).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}.getOrElse { utc.take(16).replace('T', ' ') }

/**
 * Search hits become candidates; those already linked to the trip are left out, since a source can
 * be attached only once.
 */
internal fun cmsCandidatesOf(items: List<TravelTripCmsReferenceSearchItem>, linked: List<TripReferenceCandidate>): List<TripReferenceCandidate> =
    items.filter { item -> linked.none { it.sourceId == item.cmsContentId } }.map { item ->
        TripReferenceCandidate(
            id = item.cmsContentId, sourceId = item.cmsContentId, title = item.title, detail = item.summary.orEmpty(),
            meta = if (item.sourceScope == TripReferenceSource.Favorite.sourceScope) TripReferenceSource.Favorite.title else TripReferenceSource.Created.title,
            icon = TripReferenceType.Cms.icon, coverUrl = item.coverUrl,
        )
    }

/**
 * As in the content version above, hits are built without a linkedReferenceId, and id equals the
 * source id. meta shows the Favorite title only when the hit's sourceScope equals Favorite's, and
 * the Created title for any other scope.
 */
internal fun routeCandidatesOf(items: List<TravelTripRouteReferenceSearchItem>, linked: List<TripReferenceCandidate>): List<TripReferenceCandidate> =
    items.filter { item -> linked.none { it.sourceId == item.travelRouteId } }.map { item ->
        TripReferenceCandidate(
            id = item.travelRouteId, sourceId = item.travelRouteId, title = item.routeName, detail = item.routeDescription.orEmpty(),
            meta = if (item.sourceScope == TripReferenceSource.Favorite.sourceScope) TripReferenceSource.Favorite.title else TripReferenceSource.Created.title,
            icon = TripReferenceType.Route.icon, coverUrl = item.coverUrl,
        )
    }

/**
 * Guide hits have no source scope, so meta is the booking number; detail is formatted the same way
 * as for a linked booking.
 */
internal fun guideCandidatesOf(items: List<TravelTripGuideBookingReferenceSearchItem>, linked: List<TripReferenceCandidate>): List<TripReferenceCandidate> =
    items.filter { item -> linked.none { it.sourceId == item.guideBookingId } }.map { item ->
        TripReferenceCandidate(
            id = item.guideBookingId, sourceId = item.guideBookingId, title = item.guideDisplayName,
            detail = "${formatUtcAsLocal(item.startAtUtc)} · ${formatTripMoney(item.totalAmount)}",
            meta = item.bookingNo, icon = TripReferenceType.Guide.icon,
        )
    }

// A booking opened from a reference carries only what the reference knows; the bookings flow
// loads the rest by its id.
internal fun TripReferenceCandidate.toGuideBuyerBookingPreview(): GuideBuyerBookingPreview = GuideBookingListItem(
    id = sourceId, bookingNo = meta, guideProfileId = "", guideDisplayName = title, userId = "", buyerDisplayName = "",
    startAtUtc = "", endAtUtc = "", hourCount = 0, totalAmount = 0.0, currency = "CNY", status = 0, confirmationStatus = 0,
    paidAmount = 0.0, refundedAmount = 0.0, canAccept = false, canReject = false, canStartService = false, createdAt = "",
).toGuideBuyerBookingPreview()

/** Reloads all three reference lists; a failure keeps the shown lists and, when [showError], says why. */
internal fun refreshReferences(
    tripRepository: TripRepository,
    trip: TripSummary,
    scope: CoroutineScope,
    cmsReferences: MutableState<List<TripReferenceCandidate>>,
    routeReferences: MutableState<List<TripReferenceCandidate>>,
    guideReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showError: Boolean,
) {
    // The work is launched and the function returns at once; callers such as the add and delete
    // reloads do not wait for it to finish.
    scope.launch {
        isLoading.value = true
        // The three fetches run one after another inside one runCatching. If any of them throws,
        // none of the lists is replaced, so a refresh is all or nothing.
        runCatching {
            Triple(
                tripRepository.getMyTripCmsReferences(trip.id, forceRefresh = true).map { it.toTripReferenceCandidate() },
                tripRepository.getMyTripRouteReferences(trip.id, forceRefresh = true).map { it.toTripReferenceCandidate() },
                tripRepository.getMyTripGuideBookingReferences(trip.id, forceRefresh = true).map { it.toTripReferenceCandidate() },
            )
        }.onSuccess { (cms, routes, guides) ->
            cmsReferences.value = cms
            routeReferences.value = routes
            guideReferences.value = guides
            errorMessage.value = null
        }.onFailure { if (showError) errorMessage.value = it.toUserMessage("行前资料加载失败") }
        // isLoading is cleared on success and on failure alike, but an old error is cleared only
        // by a successful refresh.
        isLoading.value = false
    }
}

/**
 * Shared body of the three searches. The error is cleared before the call, and results are
 * replaced only on success, so a failed search keeps the previous list on screen.
 */
private fun searchReferences(
    scope: CoroutineScope,
    resultsState: MutableState<List<TripReferenceCandidate>?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    load: suspend () -> List<TripReferenceCandidate>,
) {
    scope.launch {
        isLoading.value = true
        errorMessage.value = null
        runCatching { load() }
            .onSuccess { resultsState.value = it }
            .onFailure { errorMessage.value = it.toUserMessage("搜索失败，请稍后重试") }
        isLoading.value = false
    }
}

internal fun searchCmsReferences(
    repository: TripRepository, scope: CoroutineScope, keywordState: MutableState<String>, linked: List<TripReferenceCandidate>,
    resultsState: MutableState<List<TripReferenceCandidate>?>, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    trip: TripSummary, sourceState: MutableState<TripReferenceSource>,
) = searchReferences(scope, resultsState, isLoading, errorMessage) {
    // Surrounding spaces are trimmed and an empty keyword is sent as null, so "   " searches the
    // same as no keyword.
    val keyword = keywordState.value.trim().ifEmpty { null }
    // linked is the list captured when search was pressed, and hits already linked at that moment
    // are removed from the results.
    cmsCandidatesOf(repository.searchMyTripCmsReferences(trip.id, keyword, sourceState.value.sourceScope, forceRefresh = true).items, linked)
}

internal fun searchRouteReferences(
    repository: TripRepository, scope: CoroutineScope, keywordState: MutableState<String>, linked: List<TripReferenceCandidate>,
    resultsState: MutableState<List<TripReferenceCandidate>?>, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    trip: TripSummary, sourceState: MutableState<TripReferenceSource>,
) = searchReferences(scope, resultsState, isLoading, errorMessage) {
    val keyword = keywordState.value.trim().ifEmpty { null }
    routeCandidatesOf(repository.searchMyTripRouteReferences(trip.id, keyword, sourceState.value.sourceScope, forceRefresh = true).items, linked)
}

internal fun searchGuideReferences(
    repository: TripRepository, scope: CoroutineScope, keywordState: MutableState<String>, linked: List<TripReferenceCandidate>,
    resultsState: MutableState<List<TripReferenceCandidate>?>, isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    trip: TripSummary,
) = searchReferences(scope, resultsState, isLoading, errorMessage) {
    val keyword = keywordState.value.trim().ifEmpty { null }
    // Guide search passes no source scope, unlike content and route search.
    guideCandidatesOf(repository.searchMyTripGuideBookingReferences(trip.id, keyword, forceRefresh = true).items, linked)
}

/**
 * Adds a picked candidate to the trip, or, with [remark] (from the manage sheet), saves the remark
 * of a linked reference. A picked candidate that is already linked opens its manage sheet instead.
 * Afterwards all three lists are reloaded and the sheet closes with a short confirmation.
 */
private fun handleReference(
    scope: CoroutineScope, linked: List<TripReferenceCandidate>, type: TripReferenceType,
    resultsState: MutableState<List<TripReferenceCandidate>?>, manageDraft: MutableState<TripReferenceManageDraft?>,
    sheetMode: MutableState<TripReferenceSheetMode?>, successMessage: MutableState<String?>, isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>, candidate: TripReferenceCandidate, remark: String?, isEdit: Boolean,
    reload: () -> Unit, create: suspend () -> Unit, update: suspend (referenceId: String) -> Unit,
) {
    // Linked rows carry their own reference id, but search hits are built without one, so the id
    // is looked up by sourceId among the linked rows. For example, a search hit for content C that
    // is already linked as reference R resolves to R.
    val linkedReferenceId = candidate.linkedReferenceId ?: linked.firstOrNull { it.sourceId == candidate.sourceId }?.linkedReferenceId
    // Picking an already linked item in add mode opens its manage sheet instead of adding it a
    // second time.
    if (!isEdit && linkedReferenceId != null) {
        // The linked row is preferred over the candidate because it carries the stored remark and
        // extracted fields; the candidate is only the fallback.
        manageDraft.value = TripReferenceManageDraft(type, linked.firstOrNull { it.linkedReferenceId == linkedReferenceId } ?: candidate)
        sheetMode.value = TripReferenceSheetMode.Manage
        return
    }
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        // An edit calls update with the resolved id. An edit whose id cannot be resolved takes the
        // create path, as every add does.
        runCatching { if (isEdit && linkedReferenceId != null) update(linkedReferenceId) else create() }
            .onSuccess {
                // The saved source is dropped from the open search results so it cannot be picked
                // again; null results stay null.
                resultsState.value = resultsState.value?.filterNot { it.sourceId == candidate.sourceId }
                manageDraft.value = null
                sheetMode.value = null
                // reload refreshes all three lists with showError false, so a failed reload leaves
                // the lists as they were and shows no error.
                reload()
                successMessage.value = if (isEdit) "备注已保存" else "已加入行前资料"
            }
            .onFailure { errorMessage.value = it.toUserMessage(if (isEdit) "保存备注失败" else "加入行前资料失败") }
        isSaving.value = false
        // Whenever a message is showing once the save has ended, it is hidden 1,600 ms later.
        if (successMessage.value != null) {
            delay(1_600)
            successMessage.value = null
        }
    }
}

/**
 * remark decides the mode: any non-null remark, even a blank one, makes this an edit. The update
 * sends it trimmed, with blank turned into null, so "  " clears the stored remark and keeps the
 * candidate's extracted address and open hours. An add makes two calls, fetching extracted
 * candidates and then creating, and a failure in either reports the add as failed. refsState is
 * the content list and fills the content slot of the reload.
 */
internal fun handleCmsReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, candidates: List<TripReferenceCandidate>,
    refsState: MutableState<List<TripReferenceCandidate>>, resultsState: MutableState<List<TripReferenceCandidate>?>,
    manageDraft: MutableState<TripReferenceManageDraft?>, sheetMode: MutableState<TripReferenceSheetMode?>, successMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>, errorMessage: MutableState<String?>, trip: TripSummary,
    routeReferences: MutableState<List<TripReferenceCandidate>>, guideReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, candidate: TripReferenceCandidate, remark: String? = null,
) = handleReference(
    scope, linked, TripReferenceType.Cms, resultsState, manageDraft, sheetMode, successMessage, isSaving, errorMessage, candidate,
    remark, isEdit = remark != null,
    reload = { refreshReferences(repository, trip, scope, refsState, routeReferences, guideReferences, isLoading, errorMessage, false) },
    create = {
        // The address and open hours the backend extracts from the content go along as suggestions.
        val source = repository.getMyTripCmsReferenceCandidate(trip.id, candidate.sourceId)
        repository.createMyTripCmsReference(
            trip.id,
            CreateTravelTripCmsReferenceRequest(
                cmsContentId = candidate.sourceId,
                remark = source.remarkCandidates.firstOrNull(),
                extractedAddress = source.addressCandidates.firstOrNull(),
                extractedOpenHours = source.openHourCandidates.firstOrNull(),
            ),
        )
    },
    update = { referenceId ->
        repository.updateMyTripCmsReference(
            trip.id, referenceId,
            UpdateTravelTripCmsReferenceRequest(remark?.trim()?.ifEmpty { null }, candidate.extractedAddress, candidate.extractedOpenHours),
        )
    },
)

/**
 * Route adds send only the route id; refsState fills the route slot of the reload, between the
 * content and guide lists.
 */
internal fun handleRouteReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, candidates: List<TripReferenceCandidate>,
    refsState: MutableState<List<TripReferenceCandidate>>, resultsState: MutableState<List<TripReferenceCandidate>?>,
    manageDraft: MutableState<TripReferenceManageDraft?>, sheetMode: MutableState<TripReferenceSheetMode?>, successMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>, errorMessage: MutableState<String?>, trip: TripSummary,
    cmsReferences: MutableState<List<TripReferenceCandidate>>, guideReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, candidate: TripReferenceCandidate, remark: String? = null,
) = handleReference(
    scope, linked, TripReferenceType.Route, resultsState, manageDraft, sheetMode, successMessage, isSaving, errorMessage, candidate,
    remark, isEdit = remark != null,
    reload = { refreshReferences(repository, trip, scope, cmsReferences, refsState, guideReferences, isLoading, errorMessage, false) },
    create = { repository.createMyTripRouteReference(trip.id, CreateTravelTripRouteReferenceRequest(travelRouteId = candidate.sourceId)) },
    update = { referenceId ->
        repository.updateMyTripRouteReference(trip.id, referenceId, UpdateTravelTripRouteReferenceRequest(remark?.trim()?.ifEmpty { null }))
    },
)

/**
 * Guide adds send only the booking id; refsState fills the guide slot, last in the reload's
 * argument order.
 */
internal fun handleGuideReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, candidates: List<TripReferenceCandidate>,
    refsState: MutableState<List<TripReferenceCandidate>>, resultsState: MutableState<List<TripReferenceCandidate>?>,
    manageDraft: MutableState<TripReferenceManageDraft?>, sheetMode: MutableState<TripReferenceSheetMode?>, successMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>, errorMessage: MutableState<String?>, trip: TripSummary,
    cmsReferences: MutableState<List<TripReferenceCandidate>>, routeReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, candidate: TripReferenceCandidate, remark: String? = null,
) = handleReference(
    scope, linked, TripReferenceType.Guide, resultsState, manageDraft, sheetMode, successMessage, isSaving, errorMessage, candidate,
    remark, isEdit = remark != null,
    reload = { refreshReferences(repository, trip, scope, cmsReferences, routeReferences, refsState, isLoading, errorMessage, false) },
    create = { repository.createMyTripGuideBookingReference(trip.id, CreateTravelTripGuideBookingReferenceRequest(guideBookingId = candidate.sourceId)) },
    update = { referenceId ->
        repository.updateMyTripGuideBookingReference(trip.id, referenceId, UpdateTravelTripGuideBookingReferenceRequest(remark?.trim()?.ifEmpty { null }))
    },
)

/** Removes a reference: it leaves the list at once and comes back if the backend refuses. */
private fun deleteReference(
    scope: CoroutineScope, linked: List<TripReferenceCandidate>, refsState: MutableState<List<TripReferenceCandidate>>,
    errorMessage: MutableState<String?>, isSaving: MutableState<Boolean>, reference: TripReferenceCandidate,
    reload: () -> Unit, delete: suspend (referenceId: String) -> Unit,
) {
    // For linked rows, linkedReferenceId equals id, so either one resolves to the reference id
    // passed to delete.
    val referenceId = reference.linkedReferenceId ?: reference.id
    scope.launch {
        isSaving.value = true
        errorMessage.value = null
        // The row leaves the list before the call starts, matched by id against the linked
        // snapshot.
        refsState.value = linked.filterNot { it.id == reference.id }
        runCatching { delete(referenceId) }
            .onSuccess { reload() }
            .onFailure {
                // On failure the whole snapshot taken at the start is put back and the error
                // shown; on success all three lists are reloaded without showing errors.
                refsState.value = linked
                errorMessage.value = it.toUserMessage("移出行前资料失败")
            }
        isSaving.value = false
    }
}

/**
 * Each delete wrapper puts refsState into its own slot of the reload and passes the other two
 * lists as given.
 */
internal fun deleteCmsReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, refsState: MutableState<List<TripReferenceCandidate>>,
    errorMessage: MutableState<String?>, isSaving: MutableState<Boolean>, trip: TripSummary,
    routeReferences: MutableState<List<TripReferenceCandidate>>, guideReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, reference: TripReferenceCandidate,
) = deleteReference(
    scope, linked, refsState, errorMessage, isSaving, reference,
    reload = { refreshReferences(repository, trip, scope, refsState, routeReferences, guideReferences, isLoading, errorMessage, false) },
    delete = { repository.deleteMyTripCmsReference(trip.id, it) },
)

internal fun deleteRouteReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, refsState: MutableState<List<TripReferenceCandidate>>,
    errorMessage: MutableState<String?>, isSaving: MutableState<Boolean>, trip: TripSummary,
    cmsReferences: MutableState<List<TripReferenceCandidate>>, guideReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, reference: TripReferenceCandidate,
) = deleteReference(
    scope, linked, refsState, errorMessage, isSaving, reference,
    reload = { refreshReferences(repository, trip, scope, cmsReferences, refsState, guideReferences, isLoading, errorMessage, false) },
    delete = { repository.deleteMyTripRouteReference(trip.id, it) },
)

internal fun deleteGuideReference(
    repository: TripRepository, scope: CoroutineScope, linked: List<TripReferenceCandidate>, refsState: MutableState<List<TripReferenceCandidate>>,
    errorMessage: MutableState<String?>, isSaving: MutableState<Boolean>, trip: TripSummary,
    cmsReferences: MutableState<List<TripReferenceCandidate>>, routeReferences: MutableState<List<TripReferenceCandidate>>,
    isLoading: MutableState<Boolean>, reference: TripReferenceCandidate,
) = deleteReference(
    scope, linked, refsState, errorMessage, isSaving, reference,
    reload = { refreshReferences(repository, trip, scope, cmsReferences, routeReferences, refsState, isLoading, errorMessage, false) },
    delete = { repository.deleteMyTripGuideBookingReference(trip.id, it) },
)

/** The add/manage sheet over a dimmed screen; a tap on the dim dismisses it. */
@Composable
internal fun TripReferenceBottomSheet(
    mode: TripReferenceSheetMode,
    activeType: TripReferenceType,
    manageDraft: TripReferenceManageDraft?,
    cmsCandidates: List<TripReferenceCandidate>,
    routeCandidates: List<TripReferenceCandidate>,
    guideCandidates: List<TripReferenceCandidate>,
    cmsSource: TripReferenceSource,
    routeSource: TripReferenceSource,
    cmsKeyword: String,
    routeKeyword: String,
    guideKeyword: String,
    isSaving: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
    onTypeSelected: (TripReferenceType) -> Unit,
    onCmsSourceChange: (TripReferenceSource) -> Unit,
    onRouteSourceChange: (TripReferenceSource) -> Unit,
    onCmsKeywordChange: (String) -> Unit,
    onRouteKeywordChange: (String) -> Unit,
    onGuideKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onCandidateSelected: (TripReferenceCandidate) -> Unit,
    onSaveRemark: (String?) -> Unit,
    onDelete: () -> Unit,
) {
    // The scrim is 32% black and fills the screen. Tapping it dismisses the sheet, except while
    // saving, when the tap is disabled.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(enabled = !isSaving, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet is capped at 640.dp tall, and only its top corners are rounded.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .clickable(enabled = false, onClick = {}),
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            color = TriptzColors.backgroundSecondary,
        ) {
            // The sheet body is drawn by
            // TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1, which receives every
            // value and callback this function gets.
            TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1(
                errorMessage, mode, isSaving, onDismiss, activeType, manageDraft, cmsCandidates, routeCandidates, guideCandidates,
                cmsSource, onCmsSourceChange, cmsKeyword, onCmsKeywordChange, onSearch, onCandidateSelected, routeSource,
                onRouteSourceChange, routeKeyword, onRouteKeywordChange, guideKeyword, onGuideKeywordChange, onTypeSelected,
                onSaveRemark, onDelete,
            )()
        }
    }
}

@Composable
internal fun TripReferenceDeleteDialog(
    draft: TripReferenceManageDraft,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Confirm and cancel are both disabled while isSaving. The confirm label is drawn by
    // TripReferenceCenterScreenTripReferenceDeleteDialogClosure2x1 from isSaving, and the text
    // names the type title and the reference title.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("trip-reference-delete-dialog"),
        title = { Text("移出${draft.type.title}") },
        text = { Text("「${draft.reference.title}」会从当前行程的行前资料中移出，原内容不受影响。") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !isSaving, modifier = Modifier.testTag("trip-reference-delete-confirm")) {
                TripReferenceCenterScreenTripReferenceDeleteDialogClosure2x1(isSaving)(this)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSaving) { Text("取消") } },
    )
}

/** The three sections of linked references; a tap opens the item, the manage chip opens its sheet. */
@Composable
internal fun TripReferenceOverviewContent(
    cmsLinked: List<TripReferenceCandidate>,
    routeLinked: List<TripReferenceCandidate>,
    guideLinked: List<TripReferenceCandidate>,
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onOpenCms: (TripReferenceCandidate) -> Unit,
    onOpenRoute: (TripReferenceCandidate) -> Unit,
    onOpenGuide: (TripReferenceCandidate) -> Unit,
    onManageCms: (TripReferenceCandidate) -> Unit,
    onManageRoute: (TripReferenceCandidate) -> Unit,
    onManageGuide: (TripReferenceCandidate) -> Unit,
) {
    // A non-blank error shows a banner, and tapping the banner calls onRetry.
    if (!errorMessage.isNullOrBlank()) {
        TripInlineStatusBanner(
            title = errorMessage,
            description = "点此重试",
            modifier = Modifier.clickable(onClick = onRetry).testTag("trip-reference-retry"),
        )
    }
    // Each section is a Triple of type, linked list and an (open, manage) pair: actions.first
    // opens a row and actions.second opens its manage sheet.
    listOf(
        Triple(TripReferenceType.Cms, cmsLinked, onOpenCms to onManageCms),
        Triple(TripReferenceType.Route, routeLinked, onOpenRoute to onManageRoute),
        Triple(TripReferenceType.Guide, guideLinked, onOpenGuide to onManageGuide),
    ).forEach { (type, linked, actions) ->
        TripPanelCard(title = type.title, subtitle = "${linked.size} 条") {
            // An empty section says it is syncing while a load runs, and that there are none yet
            // otherwise.
            if (linked.isEmpty()) {
                TripEmptyInlineNotice(
                    title = if (isLoading) "正在同步" else "还没有${type.shortTitle}",
                    description = "点右下角「添加资料」收进行程。",
                )
            }
            // Tags are built from the lowercased enum name and the reference id. Reference r1
            // under Route is tagged trip-reference-linked-route-r1, with -meta added for its meta
            // line.
            linked.forEach { reference ->
                TripReferenceCandidateRow(
                    candidate = reference,
                    testTag = "trip-reference-linked-${type.name.lowercase()}-${reference.id}",
                    actionTestTag = "trip-reference-manage-${type.name.lowercase()}-${reference.id}",
                    metaTestTag = "trip-reference-linked-${type.name.lowercase()}-${reference.id}-meta",
                    actionLabel = "管理",
                    inTrip = true,
                    inputOnly = false,
                    busy = false,
                    onSelect = { actions.first(reference) },
                    onAction = { actions.second(reference) },
                )
            }
        }
    }
}

@Composable
internal fun TripReferenceEntryCard(
    title: String,
    subtitle: String,
    icon: TriptzIconSource,
    testTag: String,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the tint and the touch ripple follow the
    // 20.dp rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(TriptzColors.backgroundPrimary)
            .clickable(onClick = onClick)
            .padding(14.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TriptzIcon(source = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = TriptzColors.brandGreen)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        TriptzIcon(TriptzIconSource.Brand(TriptzBrandIcons.ChevronRight), null, modifier = Modifier.size(16.dp), tint = TriptzColors.textTertiary)
    }
}

/** Source tabs (mine or favourites, when the type has sources), the search box and the candidates. */
@Composable
internal fun TripReferenceCandidatePickerContent(
    type: TripReferenceType,
    candidates: List<TripReferenceCandidate>,
    selectedSource: TripReferenceSource?,
    onSourceChange: (TripReferenceSource) -> Unit,
    searchKeyword: String,
    searchPlaceholder: String,
    onSearchKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onCandidateSelected: (TripReferenceCandidate) -> Unit,
    testTagPrefix: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null selectedSource hides the source tabs entirely.
        if (selectedSource != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one tab per TripReferenceSource entry. The selected tab is tinted, and
                // each tag ends in that entry's sourceScope.
                TripReferenceSource.entries.forEach { source ->
                    val selected = source == selectedSource
                    Text(
                        text = source.title,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundPrimary)
                            .clickable { onSourceChange(source) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                            .testTag("$testTagPrefix-source-${source.sourceScope}"),
                        color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing only updates the keyword through onSearchKeywordChange; nothing is searched
            // until the button calls onSearch.
            OutlinedTextField(
                value = searchKeyword,
                onValueChange = onSearchKeywordChange,
                modifier = Modifier.weight(1f).testTag("$testTagPrefix-search-input"),
                placeholder = { Text(searchPlaceholder) },
                singleLine = true,
            )
            TripSettlementOperationButton(
                label = "搜索",
                icon = TriptzIconSource.Brand(TriptzBrandIcons.Search),
                tag = "$testTagPrefix-search",
                onClick = onSearch,
                modifier = Modifier.size(width = 88.dp, height = 44.dp),
            )
        }
        if (candidates.isEmpty()) {
            TripEmptyInlineNotice(title = "暂无可加入的${type.shortTitle}", description = "换个关键词或来源再搜一次。")
        } else {
            // The candidate list scrolls inside a 360.dp cap and keys its rows by candidate id.
            // Lazy list keys must be unique, so candidates must not repeat an id.
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(candidates.size, key = { candidates[it].id }) { index ->
                    TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x4(
                        candidates, testTagPrefix, onCandidateSelected,
                    )(this, index)
                }
            }
        }
    }
}

/** One reference: title, detail and meta, with an optional action chip. */
@Composable
internal fun TripReferenceCandidateRow(
    candidate: TripReferenceCandidate,
    testTag: String,
    actionTestTag: String,
    metaTestTag: String,
    actionLabel: String,
    inTrip: Boolean?,
    inputOnly: Boolean,
    busy: Boolean,
    onSelect: () -> Unit,
    onAction: () -> Unit,
) {
    // busy disables the row tap, and it also disables the chip below whenever the chip is
    // clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.72f))
            .clickable(enabled = !busy, onClick = onSelect)
            .padding(12.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TriptzIcon(source = candidate.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = TriptzColors.brandGreen)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(candidate.title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank detail is left out instead of being drawn as an empty line.
            if (candidate.detail.isNotBlank()) {
                Text(candidate.detail, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // A blank meta and a null remark are both dropped before joining. Meta B12 with remark
            // gate 2 gives "B12 · 备注：gate 2", and when both are dropped no line is drawn.
            val meta = listOfNotNull(candidate.meta.takeIf { it.isNotBlank() }, candidate.remark?.let { "备注：$it" }).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(meta, modifier = Modifier.testTag(metaTestTag), color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A row that is only picked (inputOnly) shows its label as a hint; otherwise the chip is a
        // separate action.
        Text(
            text = if (inTrip == true && inputOnly) "已在行程" else actionLabel,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(TriptzColors.brandGreenTint)
                .then(if (inputOnly) Modifier else Modifier.clickable(enabled = !busy, onClick = onAction))
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag(actionTestTag),
            color = TriptzColors.brandGreenDark,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** The manage sheet of one reference: edit its remark, or remove it from the trip. */
@Composable
internal fun TripReferenceManageCard(
    draft: TripReferenceManageDraft,
    isSaving: Boolean,
    onSaveRemark: (String?) -> Unit,
    onDelete: () -> Unit,
) {
    // The field is remembered per draft, so opening another reference starts from that reference's
    // stored remark.
    var remark by remember(draft) { mutableStateOf(draft.reference.remark.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With inTrip and inputOnly both true, the chip shows the in-trip label instead of
        // actionLabel and takes no clicks.
        TripReferenceCandidateRow(
            candidate = draft.reference,
            testTag = "trip-reference-manage-item",
            actionTestTag = "trip-reference-manage-item-action",
            metaTestTag = "trip-reference-manage-item-meta",
            actionLabel = draft.type.shortTitle,
            inTrip = true,
            inputOnly = true,
            busy = isSaving,
            onSelect = {},
            onAction = {},
        )
        // Input is cut to 200 characters, so longer pasted text is truncated, not refused.
        OutlinedTextField(
            value = remark,
            onValueChange = { remark = it.take(200) },
            modifier = Modifier.fillMaxWidth().testTag("trip-reference-manage-remark"),
            label = { Text("备注") },
            enabled = !isSaving,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // No enabled argument is passed, so the isSaving check in onClick is what blocks a
            // second save. The remark is always passed as non-null, so the handler treats it as an
            // edit.
            TripSettlementOperationButton(
                label = if (isSaving) "保存中" else "保存备注",
                icon = TriptzIconSource.Brand(TriptzBrandIcons.Check),
                tag = "trip-reference-manage-save",
                onClick = { if (!isSaving) onSaveRemark(remark) },
                modifier = Modifier.weight(1f),
            )
            // Removal goes through onDelete and is blocked by the same isSaving check.
            TripSettlementOperationButton(
                label = "移出行程",
                icon = TriptzIconSource.Brand(TriptzBrandIcons.Close),
                tag = "trip-reference-manage-delete",
                onClick = { if (!isSaving) onDelete() },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
