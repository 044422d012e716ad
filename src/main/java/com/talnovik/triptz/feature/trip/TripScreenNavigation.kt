/*
 * Keeps the trip feature's local page stack as one MutableState holding the current
 * TripLocalDestination, with no list of past screens. The shell's entry target becomes the
 * starting destination through toTripLocalDestination, and each back press then moves one level
 * toward the list through navigateBack, whose writes all go through setDestination. The
 * back-handler lambda reads the state when it is pressed, not when it is registered, and tells the
 * shell whether it consumed the press. tripReferenceContentPreview builds placeholder content for
 * the reference center from an id alone.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.feature.content.ContentAuthorPreview
import com.talnovik.triptz.feature.content.PublicContentKind
import com.talnovik.triptz.feature.content.PublicContentPreview

/**
 * Reads the state at call time, so callers always see the latest destination and not a value
 * captured earlier.
 */
private fun currentDestination(state: MutableState<TripLocalDestination>): TripLocalDestination {
    return state.value
}

/**
 * Every transition in this file goes through this one function, so they all share the same
 * equality check before writing.
 */
private fun setDestination(state: MutableState<TripLocalDestination>, destination: TripLocalDestination) {
    // Assigning an equal value is skipped, so back on the list causes no state write.
    if (state.value != destination) state.value = destination
}

/**
 * Back maps each destination to its parent screen, and List maps to itself. Adding a
 * TripLocalDestination subtype breaks this exhaustive when until the new subtype gets a parent
 * here.
 */
internal fun navigateBack(state: MutableState<TripLocalDestination>) {
    // Each branch moves exactly one level up and carries the same trip into the parent, so the
    // parent reopens that trip. For example, ReferenceContentDetail goes to ReferenceCenter, then
    // Workbench, then List, which takes three presses.
    when (val destination = currentDestination(state)) {
        TripLocalDestination.List -> setDestination(state, TripLocalDestination.List)
        is TripLocalDestination.Workbench -> setDestination(state, TripLocalDestination.List)
        is TripLocalDestination.ReferenceCenter -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.ReferenceContentDetail -> setDestination(state, TripLocalDestination.ReferenceCenter(destination.trip))
        is TripLocalDestination.ReferenceRouteDetail -> setDestination(state, TripLocalDestination.ReferenceCenter(destination.trip))
        is TripLocalDestination.ReferenceGuideBookingDetail -> setDestination(state, TripLocalDestination.ReferenceCenter(destination.trip))
        is TripLocalDestination.Itinerary -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.BudgetBilling -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.Comments -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.CreateEdit -> {
            // A CreateEdit with no trip is the create flow, so back returns to the list. Editing
            // an existing trip returns to that trip's workbench.
            destination.trip?.let { trip -> setDestination(state, TripLocalDestination.Workbench(trip)) }
                ?: setDestination(state, TripLocalDestination.List)
        }
        is TripLocalDestination.Settlement -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.Supplies -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.Members -> setDestination(state, TripLocalDestination.Workbench(destination.trip))
        is TripLocalDestination.PublicInvite -> {
            // PublicInvite remembers where it was opened from. Back goes to the list if it came
            // from there, and to the trip's members screen otherwise.
            setDestination(
                state,
                if (destination.fromList) TripLocalDestination.List else TripLocalDestination.Members(destination.trip)
            )
        }
        is TripLocalDestination.JoinByCode -> setDestination(state, TripLocalDestination.List)
    }
}

/**
 * The lambda given to the shell holds only the state object, so one registration stays valid while
 * the destination changes underneath it.
 */
private fun registerBackHandler(
    registerBackHandler: (((() -> Boolean)) -> Unit),
    state: MutableState<TripLocalDestination>
) {
    // The handler returns true when it consumed the back press. It returns false only at List, so
    // the shell can handle back itself there.
    registerBackHandler(
        {
            // The destination is read inside the lambda, so each press acts on the screen shown at
            // that moment.
            val destination = currentDestination(state)
            // This is a structural equality check against the List destination. Every other
            // destination is consumed, and each press moves one level up toward List.
            if (destination != TripLocalDestination.List) {
                // navigateBack reads the state again and writes the parent destination; after it
                // returns, the next press starts from that parent.
                navigateBack(state)
                true
            } else {
                false
            }
        },
    )
}

/**
 * 根据壳层传入的行程入口目标初始化局部页面栈。
 */
internal fun TripInitialDestination?.toTripLocalDestination(): TripLocalDestination =
    when (this) {
        // A null entry target means the shell asked for no specific screen, so the stack starts at
        // the trip list.
        null -> TripLocalDestination.List
        // Empty and null behave the same, and neither depends on tripSamples.
        TripInitialDestination.Empty -> TripLocalDestination.List
        // Entries that need a trip use the first sample trip. If tripSamples is empty, they fall
        // back to List rather than opening a screen with no trip.
        TripInitialDestination.Workbench ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Workbench(it) } ?: TripLocalDestination.List
        // 归档入口打开第一个已归档行程的工作台
        TripInitialDestination.ArchivedWorkbench ->
            tripSamples.firstOrNull { it.isArchived }?.let { TripLocalDestination.Workbench(it) } ?: TripLocalDestination.List
        // The remaining entries each wrap the first sample trip in the matching destination. With
        // the samples shown, that trip is sichuan-loop, so Itinerary opens its itinerary.
        TripInitialDestination.Itinerary ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Itinerary(it) } ?: TripLocalDestination.List
        // Budget and Bills both build BudgetBilling for the first trip, so back from either one
        // returns to that trip's workbench.
        TripInitialDestination.Budget ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.BudgetBilling(it, false) } ?: TripLocalDestination.List
        // Bills and Budget open the same destination. The boolean flag is the only
        // difference between them: true here, false for Budget.
        TripInitialDestination.Bills ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.BudgetBilling(it, true) } ?: TripLocalDestination.List
        TripInitialDestination.Comments ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Comments(it) } ?: TripLocalDestination.List
        TripInitialDestination.Supplies ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Supplies(it) } ?: TripLocalDestination.List
        // SuppliesCreate opens Supplies with the extra flag set to true. The plain Supplies entry
        // leaves that argument at its default.
        TripInitialDestination.SuppliesCreate ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Supplies(it, true) } ?: TripLocalDestination.List
        TripInitialDestination.Settlement ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Settlement(it) } ?: TripLocalDestination.List
        TripInitialDestination.Members ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.Members(it) } ?: TripLocalDestination.List
        // Reference opens ReferenceCenter, the top of the reference subtree. Its detail screens
        // return here on back.
        TripInitialDestination.Reference ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.ReferenceCenter(it) } ?: TripLocalDestination.List
        // PublicInvite is built from the trip alone, so where back leads from it depends on the
        // fromList value that this constructor call gives it.
        TripInitialDestination.PublicInvite ->
            tripSamples.firstOrNull()?.let { TripLocalDestination.PublicInvite(it) } ?: TripLocalDestination.List
    }

/**
 * 构建行程关联中心使用的公开内容占位预览。
 *
 * @param contentId 当前行程条目关联的公开内容唯一标识。
 */
internal fun tripReferenceContentPreview(contentId: String): PublicContentPreview {
    // Only the id comes from the caller. Every other field is fixed placeholder text, with the
    // only paragraph showing that details are loading. Callers should not rely on these fields
    // matching the real content.
    return PublicContentPreview(
        id = contentId,
        kind = PublicContentKind.Pgc,
        category = "关联内容",
        title = "内容详情",
        subtitle = "旅行",
        publishedText = "已关联",
        author = ContentAuthorPreview(
            title = "走起内容",
            name = "平台内容",
            avatarInitial = "走"
        ),
        summary = "已从行程关联中心进入该内容详情。",
        tags = listOf("关联内容"),
        paragraphs = listOf("正在加载内容详情。"),
        comments = emptyList(),
        regionName = "",
        likeCount = "",
        favoriteCount = "",
        commentCount = "0",
        coverStart = Color(0xFFE8F5EF),
        coverEnd = Color(0xFFD7EFE3),
        tall = false
    )
}
