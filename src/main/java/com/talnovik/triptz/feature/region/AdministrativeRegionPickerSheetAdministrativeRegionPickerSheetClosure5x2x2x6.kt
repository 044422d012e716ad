/*
 * Renders the popular-regions block of the region picker as a composable that runs inside a
 * ColumnScope, picking one of four views from shared MutableState holders. Loading outranks an
 * error, an error outranks an empty list, and only a non-empty list shows the shortcut grid. A
 * tapped grid option goes to a remembered handler. That handler gets the same recents, path,
 * browse-mode, keyword and discovery states, so a selection can change state that the rest of the
 * sheet reads.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x6(
    private val optionAccessibilityPrefix: String,
    private val recentRegionStore: RecentRegionStore,
    private val onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    private val isSearchMode: Boolean,
    private val onDismiss: () -> Unit,
    private val isPopularLoading: MutableState<Boolean>,
    private val popularErrorMessage: MutableState<String?>,
    private val popularOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    private val recentOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    private val browseMode: MutableState<Boolean>,
    private val path: MutableState<List<OpenAdministrativeRegionOption>>,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // The branches are checked in order. If loading is true and an error is also set, only the
        // loading row is shown.
        when {
            isPopularLoading.value -> LoadingRow()
            // This branch runs only when the message is non-null. The empty-string fallback just
            // satisfies the second nullable read.
            popularErrorMessage.value != null -> RegionMessage(
                message = popularErrorMessage.value ?: "",
                tag = "$optionAccessibilityPrefix-popular-error"
            )
            // With no loading and no error, an empty list shows a fixed message tagged with the
            // "-empty" suffix.
            popularOptions.value.isEmpty() -> RegionMessage(
                message = "\u6682\u65e0\u70ed\u95e8\u57ce\u5e02",
                tag = "$optionAccessibilityPrefix-popular-empty"
            )
            else -> RegionShortcutGrid(
                options = popularOptions.value,
                optionAccessibilityPrefix = "$optionAccessibilityPrefix-popular",
                onSelect = remember(
                    recentRegionStore,
                    onSelect,
                    isSearchMode,
                    onDismiss
                ) { AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x6x1x1(recentRegionStore, onSelect, isSearchMode, recentOptions, browseMode, path, onDismiss, keyword, discoveryOptions) }
            )
        }
    }
}
