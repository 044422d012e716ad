/*
 * Renders a full-screen region picker over a dimmed backdrop and lets the user pick an
 * administrative region in one of three ways: a tap on a recent or popular entry, a keyword
 * search, or a level-by-level browse that starts at the top level. All UI state lives in
 * `MutableState` holders created in the main composable. The same holders are handed to the
 * top-level helpers and to the section classes, so any of them can reset the search, extend the
 * path or close the sheet. Three `LaunchedEffect`s load data: the first runs once for recent and
 * popular entries, the second on path and browse changes, the third on keyword changes. The browse
 * and search effects share one loading flag and one error message.
 */
package com.talnovik.triptz.feature.region

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlin.coroutines.cancellation.CancellationException

/**
 * Hosts every state holder for the picker. The trimmed keyword decides the mode on each
 * composition: a non-blank keyword shows only search results. Otherwise `browseMode` chooses
 * between the landing sections and the level-by-level list. Whichever way a pick is made, the
 * sheet reports the chosen list through `onSelect` and then closes via `onDismiss`.
 */
@Composable
fun AdministrativeRegionPickerSheet(
    selectedRegionCode: String?,
    selectedRegionFullName: String?,
    optionAccessibilityPrefix: String,
    loadOptions: suspend (parentCode: String?, keyword: String?, level: Int?) -> List<OpenAdministrativeRegionOption>,
    loadDiscoveryOptions: (suspend (String) -> List<OpenAdministrativeRegionOption>?)? = null,
    loadPopularOptions: (suspend () -> List<OpenAdministrativeRegionOption>)? = null,
    onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    shortcutLabel: String? = null,
    onShortcut: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on the context, so a new `RecentRegionStore` is built only when the context instance
    // changes.
    val store = remember(context) { RecentRegionStore(context) }
    // Kept as a `MutableState` object as well as a delegated var, because the helpers and section
    // classes below write to the holder directly.
    val pathState = remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    var path by pathState
    val recentOptionsState = remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    var recentOptions by recentOptionsState
    val popularOptionsState = remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    var popularOptions by popularOptionsState
    var options by remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    val discoveryOptionsState = remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    var discoveryOptions by discoveryOptionsState
    var isLoading by remember { mutableStateOf(false) }
    val isPopularLoadingState = remember { mutableStateOf(false) }
    var isPopularLoading by isPopularLoadingState
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val popularErrorMessageState = remember { mutableStateOf<String?>(null) }
    var popularErrorMessage by popularErrorMessageState
    val keywordState = remember { mutableStateOf("") }
    var keyword by keywordState
    val browseModeState = remember { mutableStateOf(false) }
    var browseMode by browseModeState
    // Trimming means a keyword made only of spaces does not count as a search, and adding trailing
    // spaces does not restart the search effect.
    val normalizedKeyword = keyword.trim()
    val isSearchMode = normalizedKeyword.isNotBlank()

    // Runs once per entry into composition. Recent entries are read first and are available even
    // when no popular source is supplied.
    LaunchedEffect(Unit) {
        recentOptions = store.readRecentRegions()
        loadPopularOptions?.let { popular ->
            isPopularLoading = true
            popularErrorMessage = null
            // On failure the popular list is emptied, so the section shows the message instead of
            // stale chips.
            runCatching { popular() }
                .onSuccess { popularOptions = it }
                .onFailure {
                    popularOptions = emptyList()
                    popularErrorMessage = it.toUserMessage("加载热门城市失败")
                }
            isPopularLoading = false
        }
    }

    // Keyed only on the path and the browse flag, so typing does not relaunch it. It does nothing
    // while searching or outside browse mode, which leaves `options` holding whatever the last
    // browse produced.
    LaunchedEffect(path, browseMode) {
        if (isSearchMode || !browseMode) return@LaunchedEffect
        isLoading = true
        errorMessage = null
        // The requested level is one deeper than the path. An empty path gives `loadOptions(null,
        // null, 1)`, and after drilling into one region it gives `loadOptions(thatCode, null, 2)`.
        runCatching { loadOptions(path.lastOrNull()?.code, null, path.size + 1) }
            .onSuccess { options = it }
            .onFailure {
                // `runCatching` also catches the cancellation thrown when a path change relaunches
                // this effect mid-load. Rethrowing it ends the old run quietly instead of showing
                // an error for a request that was replaced.
                if (it is CancellationException) throw it
                options = emptyList()
                errorMessage = it.toUserMessage("加载地区失败")
            }
        isLoading = false
    }

    // Each distinct trimmed keyword cancels the previous lookup and starts a new one. A blank
    // keyword only clears the results.
    LaunchedEffect(normalizedKeyword) {
        if (normalizedKeyword.isBlank()) {
            discoveryOptions = emptyList()
            return@LaunchedEffect
        }
        // Any search leaves browse mode, so clearing the keyword afterwards returns to the landing
        // sections rather than the browse list. The path itself is kept.
        browseMode = false
        isLoading = true
        errorMessage = null
        // Falls back to the plain keyword lookup when no discovery source is given or it yields nothing.
        runCatching {
            loadDiscoveryOptions?.invoke(normalizedKeyword) ?: loadOptions(null, normalizedKeyword, null)
        }
            .onSuccess { discoveryOptions = it }
            .onFailure {
                if (it is CancellationException) throw it
                discoveryOptions = emptyList()
                errorMessage = it.toUserMessage("搜索地区失败")
            }
        isLoading = false
    }

    // Back steps up one level while a path exists and closes the sheet only at the top. For
    // example, with a path of province then city, two backs reach the top level and a third
    // closes.
    fun goBack() {
        if (path.isEmpty()) {
            closeSheet(onDismiss, keywordState, discoveryOptionsState)
        } else {
            path = path.dropLast(1)
            // Clearing the keyword also ends any search, so popping a level while searching
            // returns to the non-search view.
            keyword = ""
            discoveryOptions = emptyList()
        }
    }
    // Routes the system back gesture through the same logic as the header button, so both behave
    // identically.
    BackHandler(onBack = ::goBack)

    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.24f))
            .testTag("$optionAccessibilityPrefix-sheet"),
    ) {
        // A full-size clickable layer behind the sheet: a tap on the dimmed area closes the sheet
        // and resets the search.
        Box(
            Modifier
                .fillMaxSize()
                .clickable { closeSheet(onDismiss, keywordState, discoveryOptionsState) },
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(TriptzColors.backgroundPrimary)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A small rounded bar drawn at the top of the sheet, with no gesture attached.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.borderLight),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label follows the same rule as `goBack`: it reads as close at the top level
                // and as back once a path exists.
                Text(
                    text = if (path.isEmpty()) "关闭" else "返回",
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = ::goBack)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("$optionAccessibilityPrefix-back"),
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "选择地区",
                    modifier = Modifier.weight(1f),
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.size(width = 56.dp, height = 1.dp))
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Every keystroke updates `keyword`. The search effect relaunches only when the
                // trimmed value changes.
                OutlinedTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("$optionAccessibilityPrefix-search-input"),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = {
                        Text("输入地区名称或编码", style = MaterialTheme.typography.bodyMedium)
                    },
                    leadingIcon = {
                        TriptzBrandIcon(
                            icon = TriptzBrandIcons.Search,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = TriptzColors.textSecondary,
                        )
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedIndicatorColor = TriptzColors.brandGreen,
                        unfocusedIndicatorColor = TriptzColors.borderLight,
                    ),
                )
                if (!isSearchMode) {
                    // The current-region card appears only for a non-blank full name. A null or
                    // blank name skips it entirely.
                    selectedRegionFullName?.takeIf { it.isNotBlank() }?.let { current ->
                        RegionSheetSection(title = "当前地区") {
                            Text(current, color = TriptzColors.textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // The shortcut section needs both a non-blank label and a handler. A label
                    // without a handler shows nothing.
                    // The section contents are invoked through their classes: a class implementing
                    // a composable function type gets no working generic invoke bridge, so it
                    // cannot be passed as the lambda itself.
                    shortcutLabel?.takeIf { it.isNotBlank() }?.let { label ->
                        if (onShortcut != null) {
                            RegionSheetSection(
                                title = "快捷操作",
                                content = { AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x4(
                                    onShortcut,
                                    onDismiss,
                                    optionAccessibilityPrefix,
                                    label,
                                    keywordState,
                                    discoveryOptionsState,
                                ).invoke(this) },
                            )
                        }
                    }
                    // Recent entries are hidden during level-by-level browsing and when the store
                    // returned none.
                    if (recentOptions.isNotEmpty() && !browseMode) {
                        RegionSheetSection(
                            title = "最近选择",
                            content = { AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x5(
                                optionAccessibilityPrefix,
                                store,
                                onSelect,
                                isSearchMode,
                                onDismiss,
                                recentOptionsState,
                                browseModeState,
                                pathState,
                                keywordState,
                                discoveryOptionsState,
                            ).invoke(this) },
                        )
                    }
                    // The popular section stays visible even while it loads or after it fails; its
                    // class receives the loading and error holders.
                    if (!browseMode) {
                        RegionSheetSection(
                            title = "热门城市",
                            content = { AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x6(
                                optionAccessibilityPrefix,
                                store,
                                onSelect,
                                isSearchMode,
                                onDismiss,
                                isPopularLoadingState,
                                popularErrorMessageState,
                                popularOptionsState,
                                recentOptionsState,
                                browseModeState,
                                pathState,
                                keywordState,
                                discoveryOptionsState,
                            ).invoke(this) },
                        )
                    }
                    RegionSheetSection(
                        title = when {
                            !browseMode -> "浏览全部"
                            path.isEmpty() -> "省级地区"
                            else -> "下级地区"
                        },
                    ) {
                        if (!browseMode) {
                            Text(
                                text = "按省市区逐级选择",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(TriptzColors.backgroundPrimary)
                                    .clickable {
                                        // Entering browse mode always starts from the top level
                                        // with the search cleared. Changing `browseMode` and
                                        // `path` relaunches the browse effect.
                                        browseMode = true
                                        path = emptyList()
                                        keyword = ""
                                        discoveryOptions = emptyList()
                                    }
                                    .padding(12.dp)
                                    .testTag("$optionAccessibilityPrefix-browse-all"),
                                color = TriptzColors.textPrimary,
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                            )
                        } else {
                            RegionOptionsContent(
                                loading = isLoading,
                                error = errorMessage,
                                emptyMessage = "暂无可选地区",
                                list = options,
                                selectedCode = selectedRegionCode,
                                optionAccessibilityPrefix = optionAccessibilityPrefix,
                                onSelect = remember(store, onSelect, isSearchMode, onDismiss) {
                                    AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x7x2x1(
                                        store,
                                        onSelect,
                                        isSearchMode,
                                        recentOptionsState,
                                        browseModeState,
                                        pathState,
                                        onDismiss,
                                        keywordState,
                                        discoveryOptionsState,
                                    )
                                },
                                onDrill = remember {
                                    AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x7x3x1(
                                        pathState,
                                        browseModeState,
                                        keywordState,
                                        discoveryOptionsState,
                                    )
                                },
                                canDrill = true,
                            )
                        }
                    }
                } else {
                    // Shares `isLoading` and `errorMessage` with the browse list. Whichever effect
                    // ran last sets what this section shows.
                    RegionSheetSection(title = "搜索结果") {
                        RegionOptionsContent(
                            loading = isLoading,
                            error = errorMessage,
                            emptyMessage = "没有找到相关地区，换个名称或编码试试",
                            list = discoveryOptions,
                            selectedCode = selectedRegionCode,
                            optionAccessibilityPrefix = optionAccessibilityPrefix,
                            onSelect = remember(store, onSelect, isSearchMode, onDismiss) {
                                AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x2x1x1(
                                    store,
                                    onSelect,
                                    isSearchMode,
                                    recentOptionsState,
                                    browseModeState,
                                    pathState,
                                    onDismiss,
                                    keywordState,
                                    discoveryOptionsState,
                                )
                            },
                            onDrill = remember {
                                // Built and remembered like the browse-list drill handler, but
                                // never triggered here because this list passes `canDrill =
                                // false`.
                                AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x2x2x1(
                                    pathState,
                                    browseModeState,
                                    keywordState,
                                    discoveryOptionsState,
                                )
                            },
                            canDrill = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clearing the results here as well makes them disappear at once, rather than waiting for the
 * search effect to react to the blank keyword.
 */
private fun resetSearch(
    keyword: MutableState<String>,
    discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) {
    keyword.value = ""
    discoveryOptions.value = emptyList()
}

/**
 * Resets the search before calling `onDismiss`, so a sheet that stays in composition reopens with
 * an empty field and no stale results.
 */
internal fun closeSheet(
    onDismiss: () -> Unit,
    keyword: MutableState<String>,
    discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) {
    resetSearch(keyword, discoveryOptions)
    onDismiss()
}

/**
 * Appends the option and forces browse mode. For example, drilling into a city under a province
 * gives a two-item path, and the browse effect then loads level 3 children of that city. Clearing
 * the keyword ensures the browse effect is not skipped as a search.
 */
internal fun drillDown(
    path: MutableState<List<OpenAdministrativeRegionOption>>,
    browseMode: MutableState<Boolean>,
    keyword: MutableState<String>,
    discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    option: OpenAdministrativeRegionOption,
) {
    path.value = path.value + option
    browseMode.value = true
    resetSearch(keyword, discoveryOptions)
}

/**
 * Saves the pick, refreshes the recent list from the store, reports the selection, then closes.
 * `isSearchMode` is the value captured when the caller built this handler.
 */
internal fun selectOption(
    store: RecentRegionStore,
    onSelect: (List<OpenAdministrativeRegionOption>) -> Unit,
    isSearchMode: Boolean,
    recentOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    browseMode: MutableState<Boolean>,
    path: MutableState<List<OpenAdministrativeRegionOption>>,
    onDismiss: () -> Unit,
    keyword: MutableState<String>,
    discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
    option: OpenAdministrativeRegionOption,
) {
    store.saveSelectedRegion(option)
    recentOptions.value = store.readRecentRegions()
    // While browsing level by level the whole path is reported, otherwise only the picked option.
    onSelect(if (!isSearchMode && browseMode.value) path.value + option else listOf(option))
    closeSheet(onDismiss, keyword, discoveryOptions)
}

/**
 * A white rounded card with a small title above its content.
 */
@Composable
private fun RegionSheetSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Only one state is shown, in this order: loading wins over an error, an error wins over an empty
 * list, and rows appear only when none of these apply.
 */
@Composable
private fun RegionOptionsContent(
    loading: Boolean,
    error: String?,
    emptyMessage: String,
    list: List<OpenAdministrativeRegionOption>,
    selectedCode: String?,
    optionAccessibilityPrefix: String,
    onSelect: (OpenAdministrativeRegionOption) -> Unit,
    onDrill: (OpenAdministrativeRegionOption) -> Unit,
    canDrill: Boolean,
) {
    when {
        loading -> LoadingRow()
        error != null -> RegionMessage(error, "$optionAccessibilityPrefix-error")
        // Each option is checked against `selectedCode`. A null code marks no row as selected.
        list.isEmpty() -> RegionMessage(emptyMessage, "$optionAccessibilityPrefix-empty")
        else -> list.forEach { option ->
            RegionOptionRow(
                option = option,
                selected = selectedCode == option.code,
                optionAccessibilityPrefix = optionAccessibilityPrefix,
                onSelect = { onSelect(option) },
                onDrill = { onDrill(option) },
                canDrill = canDrill,
            )
        }
    }
}

/**
 * Lays out one chip per option and wraps them onto new lines as needed. The test tag uses the
 * option's code, so options sharing a code share a tag.
 */
@Composable
internal fun RegionShortcutGrid(
    options: List<OpenAdministrativeRegionOption>,
    optionAccessibilityPrefix: String,
    onSelect: (OpenAdministrativeRegionOption) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        options.forEach { option ->
            Text(
                option.label,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.backgroundPrimary)
                    .clickable { onSelect(option) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("$optionAccessibilityPrefix-${option.code}"),
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A centred 22dp spinner with vertical padding, used in place of a list while it loads.
 */
@Composable
internal fun LoadingRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = TriptzColors.brandGreen,
        )
    }
}

/**
 * One line of secondary text, tagged so the empty and error states can be found separately.
 */
@Composable
internal fun RegionMessage(
    message: String,
    tag: String,
) {
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .testTag(tag),
        color = TriptzColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Split into a wide select area and an optional drill button. Without the button, the select area
 * takes the whole row width.
 */
@Composable
private fun RegionOptionRow(
    option: OpenAdministrativeRegionOption,
    selected: Boolean,
    optionAccessibilityPrefix: String,
    onSelect: () -> Unit,
    onDrill: () -> Unit,
    canDrill: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable(onClick = onSelect)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("$optionAccessibilityPrefix-option-${option.code}")
                .semantics { stateDescription = if (selected) "selected" else "unselected" },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = option.label,
                    color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = option.fullName?.takeIf { it.isNotBlank() } ?: option.regionLevelText(),
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (selected) {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Check,
                    contentDescription = null,
                    tint = TriptzColors.brandGreen,
                    modifier = Modifier
                        .size(18.dp)
                        .testTag("$optionAccessibilityPrefix-selected-${option.code}"),
                )
            }
        }
        // The drill button appears only when drilling is allowed and the option is not a leaf, so
        // leaves can only be selected.
        if (canDrill) {
            if (!option.isLeaf) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = onDrill)
                        .testTag("$optionAccessibilityPrefix-drill-${option.code}"),
                    contentAlignment = Alignment.Center,
                ) {
                    TriptzBrandIcon(
                        icon = TriptzBrandIcons.ChevronRight,
                        contentDescription = "进入下级地区",
                        modifier = Modifier.size(18.dp),
                        tint = TriptzColors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Joins the labels with single spaces: labels A, B and C give "A B C", and an empty list gives an
 * empty string.
 */
fun List<OpenAdministrativeRegionOption>.toAdministrativeRegionFullName(): String = map { it.label }.joinToString(" ")


/**
 * Maps levels 1 to 3 to province-or-municipality, city and district text. Any other level,
 * including 0 or 4, falls back to generic region text.
 */
fun OpenAdministrativeRegionOption.regionLevelText(): String =
    when (level) {
        1 -> "省 / 直辖市"
        2 -> "城市"
        3 -> "区县"
        else -> "地区"
    }
