/*
 * Picks the body of the trip reference bottom sheet from the mode passed in at each call. Type
 * picker mode lists every reference type as a card. Candidate picker mode routes to one shared
 * picker, filled with the list, source and keyword that belong to the active type. Manage mode
 * shows the edit card for the current draft. All data arrives through the constructor, and every
 * user action is passed back through the given callbacks; nothing is changed here.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Cms, route and guide each keep their own candidates and keyword, and cms and route also keep a
 * selected source. Only the set that matches activeType is read.
 */
internal class TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x4(
    private val activeType: TripReferenceType,
    private val cmsCandidates: List<TripReferenceCandidate>,
    private val cmsSelectedSource: TripReferenceSource?,
    private val onCmsSourceChange: (TripReferenceSource) -> Unit,
    private val cmsSearchKeyword: String,
    private val onCmsSearchKeywordChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onCandidateSelected: (TripReferenceCandidate) -> Unit,
    private val routeCandidates: List<TripReferenceCandidate>,
    private val routeSelectedSource: TripReferenceSource?,
    private val onRouteSourceChange: (TripReferenceSource) -> Unit,
    private val routeSearchKeyword: String,
    private val onRouteSearchKeywordChange: (String) -> Unit,
    private val guideCandidates: List<TripReferenceCandidate>,
    private val guideSearchKeyword: String,
    private val onGuideSearchKeywordChange: (String) -> Unit,
    private val manageDraft: TripReferenceManageDraft?,
    private val onTypeSelected: (TripReferenceType) -> Unit,
    private val isSaving: Boolean,
    private val onSaveRemark: (String?) -> Unit,
    private val onDelete: () -> Unit,
) : @Composable (AnimatedContentScope, TripReferenceSheetMode) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, currentMode: TripReferenceSheetMode) {
        when (currentMode) {
            TripReferenceSheetMode.TypePicker -> {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One card is built for each enum value, in declaration order. The subtitle
                    // `when` has no else branch, so a new type will not compile until it gets its
                    // own subtitle.
                    TripReferenceType.entries.forEach { type ->
                        val subtitle =
                            when (type) {
                                TripReferenceType.Cms -> "适合补充攻略、清单和资讯原文"
                                TripReferenceType.Route -> "适合存放出发前要参考的路线"
                                TripReferenceType.Guide -> "适合管理已预约的向导服务"
                            }
                        // The test tag comes from the lowercased enum name: for example, Route
                        // gives "trip-reference-sheet-type-route".
                        TripReferenceEntryCard(
                            title = type.title,
                            subtitle = subtitle,
                            icon = type.icon,
                            testTag = "trip-reference-sheet-type-${type.name.lowercase()}",
                        ) {
                            // The chosen type is only reported upward. Moving on to the next mode
                            // is left to the caller.
                            onTypeSelected(type)
                        }
                    }
                }
            }

            TripReferenceSheetMode.CandidatePicker -> {
                // Every branch shares onSearch and onCandidateSelected. The caller must tell the
                // types apart by its own active type or by the candidate passed back.
                when (activeType) {
                    TripReferenceType.Cms ->
                        TripReferenceCandidatePickerContent(
                            type = TripReferenceType.Cms,
                            candidates = cmsCandidates,
                            selectedSource = cmsSelectedSource,
                            onSourceChange = onCmsSourceChange,
                            searchKeyword = cmsSearchKeyword,
                            searchPlaceholder = "搜索标题",
                            onSearchKeywordChange = onCmsSearchKeywordChange,
                            onSearch = onSearch,
                            onCandidateSelected = onCandidateSelected,
                            testTagPrefix = "trip-reference-cms",
                        )

                    // Mirrors the Cms branch but reads the route state and uses its own
                    // placeholder and test tag prefix.
                    TripReferenceType.Route ->
                        TripReferenceCandidatePickerContent(
                            type = TripReferenceType.Route,
                            candidates = routeCandidates,
                            selectedSource = routeSelectedSource,
                            onSourceChange = onRouteSourceChange,
                            searchKeyword = routeSearchKeyword,
                            searchPlaceholder = "搜索路线名称",
                            onSearchKeywordChange = onRouteSearchKeywordChange,
                            onSearch = onSearch,
                            onCandidateSelected = onCandidateSelected,
                            testTagPrefix = "trip-reference-route",
                        )

                    // Guides have no source filter, so the source callback is a no-op.
                    TripReferenceType.Guide ->
                        TripReferenceCandidatePickerContent(
                            type = TripReferenceType.Guide,
                            candidates = guideCandidates,
                            selectedSource = null,
                            onSourceChange = {},
                            searchKeyword = guideSearchKeyword,
                            searchPlaceholder = "搜索订单号或向导名",
                            onSearchKeywordChange = onGuideSearchKeywordChange,
                            onSearch = onSearch,
                            onCandidateSelected = onCandidateSelected,
                            testTagPrefix = "trip-reference-guide",
                        )
                }
            }

            // Save and delete callbacks and the isSaving flag go to the card unchanged. The remark
            // passed to onSaveRemark may be null.
            TripReferenceSheetMode.Manage -> {
                // If there is no draft, Manage mode draws nothing and the sheet body stays empty.
                manageDraft?.let { draft ->
                    TripReferenceManageCard(
                        draft = draft,
                        isSaving = isSaving,
                        onSaveRemark = onSaveRemark,
                        onDelete = onDelete,
                    )
                }
            }
        }
    }
}
