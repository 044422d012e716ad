/*
 * Builds the home screen's Compose pieces: a header with a region chip, mode tabs and a search
 * field that can be shown or hidden, a scrollable category filter, inline and full-section state
 * views, and a two-lane feed grid of content or route cards. All data comes in as parameters and
 * every user action goes out through callbacks, so these functions keep no state of their own
 * beyond remembered scroll and derived values. The grid page watches its scroll position to call
 * onLoadMore. Its footer is drawn only from the paging state's loading-more and error fields,
 * which also decide whether another page may be asked for.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.component.triptzStatusBarSafeTopPadding
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Stateless header. The region name, open flag, search visibility and keyword all come from the
 * caller, and each tap is reported back without changing anything here, so the caller must pass
 * the new values back for the header to change.
 */
@Composable
internal fun HomeHeader(
    mode: HomeMode,
    regionName: String,
    isRegionOpen: Boolean,
    searchVisible: Boolean,
    keyword: String,
    onToggleRegion: () -> Unit,
    onModeChange: (HomeMode) -> Unit,
    onToggleSearch: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSubmitKeyword: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .triptzStatusBarSafeTopPadding(top = 8.dp)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Top row: the region chip at its natural width, the mode tabs, then a fixed 40dp search
        // button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip tells accessibility services whether it is expanded or collapsed, taken
            // from isRegionOpen; a tap only calls onToggleRegion.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.backgroundPrimary)
                    .clickable(onClick = onToggleRegion)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .semantics { stateDescription = if (isRegionOpen) "expanded" else "collapsed" }
                    .testTag("home-region-trigger"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pin has a null description, so accessibility reads only the region name
                // beside it.
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Pin,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = TriptzColors.brandGreen,
                )
                // Kept to one line and ended with an ellipsis when it is cut.
                Text(
                    text = regionName,
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // weight(1f) gives this row the width left after the chip and the search button are
            // measured, and the tabs are centred inside it.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One tab per HomeMode entry, in declaration order. selectable with Role.Tab
                // exposes the selected state to accessibility, and tapping the tab that is already
                // selected still calls onModeChange.
                HomeMode.entries.forEach { tabMode ->
                    val selected = tabMode == mode
                    Text(
                        text = tabMode.label(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .selectable(selected = selected, role = Role.Tab, onClick = { onModeChange(tabMode) })
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                            .testTag("home-mode-${tabMode.tagName()}"),
                        color = if (selected) TriptzColors.textPrimary else TriptzColors.textTertiary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
            // A 40dp round touch target around a 20dp icon; the icon's description gives the
            // button its accessible label.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .clickable(onClick = onToggleSearch)
                    .testTag("home-search-toggle"),
                contentAlignment = Alignment.Center,
            ) {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Search,
                    contentDescription = "搜索",
                    modifier = Modifier.size(20.dp),
                    tint = TriptzColors.textPrimary,
                )
            }
        }
        // The field is in the composition only while searchVisible is true. The text lives in
        // keyword, which the caller owns, so hiding the field does not clear anything here.
        if (searchVisible) {
            // Each edit goes out through onKeywordChange, and only the keyboard's Search action
            // calls onSubmitKeyword, so editing and submitting stay separate. The placeholder
            // follows the current mode.
            OutlinedTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("home-search-input"),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = {
                    Text(
                        if (mode == HomeMode.Content) "搜索内容" else "搜索路线",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmitKeyword() }),
                shape = RoundedCornerShape(14.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedIndicatorColor = TriptzColors.brandGreen,
                    unfocusedIndicatorColor = TriptzColors.borderLight,
                ),
            )
        }
    }
}

/**
 * One chip per category, in list order. A chip is selected when its text equals selectedCategory,
 * so a selectedCategory that is not in the list selects no chip, and repeated names all show as
 * selected.
 */
@Composable
internal fun HomeFilterBar(
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
) {
    // horizontalScroll lets the chips run wider than the screen. The padding comes after the
    // scroll modifier, so it sits inside the scrolled content and moves with the chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        categories.forEach { category ->
            val selected = category == selectedCategory
            Text(
                text = category,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundPrimary)
                    .selectable(selected = selected, onClick = { onCategorySelected(category) })
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("home-category-$category"),
                color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Compact error row with a retry pill. The message is laid out with weight(1f), so the pill is
 * measured first and keeps its full width while the message is cut to two lines.
 */
@Composable
internal fun HomeInlineState(
    message: String,
    onRetry: () -> Unit,
) {
    // The outer 16dp padding is applied before clip and background, so it stays outside the
    // rounded tint; the inner padding lies inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag("home-feed-inline-error"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.brandGreenDark,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "重试",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(TriptzColors.backgroundPrimary)
                .clickable(onClick = onRetry)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            style = MaterialTheme.typography.labelSmall,
            color = TriptzColors.brandGreenDark,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Full-section state view for a mode. This function only picks the button and the copy; the
 * drawing is done by TriptzPageState.
 */
@Composable
internal fun HomePageState(
    kind: TriptzStateKind,
    mode: HomeMode,
    onRetry: () -> Unit,
    onLoginRequired: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Load failed, network offline and maintenance get a reload button that calls onRetry. Login
    // required gets a login button that calls onLoginRequired. Every other kind gets no button.
    val action = when (kind) {
        TriptzStateKind.LoadFailed,
        TriptzStateKind.NetworkOffline,
        TriptzStateKind.Maintenance, -> TriptzPageStateAction("重新加载", onRetry)
        TriptzStateKind.LoginRequired -> TriptzPageStateAction("去登录", onLoginRequired)
        else -> null
    }
    // The mode name is passed as the copy variant only for SearchEmpty. For example, Route with
    // SearchEmpty gives the variant "route", while Route with LoadFailed gives null.
    TriptzPageState(
        presentation = TriptzStatePresentationResolver.resolve(
            kind = kind,
            variant = mode.tagName().takeIf { kind == TriptzStateKind.SearchEmpty },
        ),
        modifier = modifier,
        layout = TriptzPageStateLayout.Section,
        action = action,
        testTag = "home-${mode.tagName()}-state",
    )
}

/**
 * One page of the pager: the mode's cards in a two-lane staggered grid. The next page is asked for
 * when the last cards come into view on the selected page, and a footer shows its progress or
 * failure.
 */
@Composable
internal fun HomeFeedGridPage(
    mode: HomeMode,
    cards: List<HomeFeedItem>,
    feedState: HomeFeedPagingState<*>,
    gridState: LazyStaggeredGridState,
    selected: Boolean,
    bottomContentPadding: Dp,
    onOpenContent: (PublicContentPreview) -> Unit,
    onOpenRoute: (RoutePreview) -> Unit,
    onLoadMore: () -> Unit,
) {
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    // totalItemsCount includes the footer when it is shown. With 20 items, nearEnd becomes true
    // once the last visible index reaches 16. An empty grid gives -1 >= 0 - 4, which is true.
    val nearEnd by remember(gridState) {
        derivedStateOf {
            val lastVisibleIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisibleIndex >= gridState.layoutInfo.totalItemsCount - LoadMoreThreshold
        }
    }
    // The effect can call the latest onLoadMore without restarting when the caller passes a new
    // lambda.
    val currentOnLoadMore by rememberUpdatedState(onLoadMore)
    // A failed load-more waits for its retry button rather than firing again on every scroll.
    val canLoadMore = selected &&
        feedState.hasMore &&
        !feedState.isLoading &&
        !feedState.isLoadingMore &&
        feedState.loadMoreErrorMessage == null
    // The effect is keyed on both values, so it reruns only when one of them changes, and it calls
    // at most once per run. Unselected pages never load. Staying near the end calls again only
    // after a flag changes; for example, isLoadingMore going true and then false while nearEnd
    // stays true asks for the next page.
    LaunchedEffect(nearEnd, canLoadMore) {
        if (nearEnd && canLoadMore) currentOnLoadMore()
    }
    // Two fixed lanes. The bottom padding is the caller's bottomContentPadding plus 16dp, so the
    // last row ends 16dp above that inset.
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        state = gridState,
        modifier = Modifier
            .fillMaxSize()
            .testTag("home-${mode.tagName()}-grid"),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = bottomContentPadding + 16.dp),
        verticalItemSpacing = 10.dp,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The composable closures are invoked through their class inside a lambda: a class that
        // implements a composable function type gets no working generic invoke bridge, so it
        // cannot be handed over as the lambda itself.
        val cardKey: (Int, Any?) -> Any = { _, item -> (item as HomeFeedItem).key }
        // Every card takes a single lane. Differences in card height are what stagger the lanes.
        val cardSpan: (Int, Any?) -> StaggeredGridItemSpan = { _, _ -> StaggeredGridItemSpan.SingleLane }
        // Item keys come from each HomeFeedItem's key, so keys must be unique across cards,
        // because Compose lazy layouts reject duplicate keys. The grid keeps scroll position and
        // item state by key when the list changes.
        items(
            count = cards.size,
            key = HomeFeedGridPageItemKey(cardKey, cards),
            contentType = HomeFeedGridPageItemContentType(cards),
            span = HomeFeedGridPageItemSpan(cardSpan, cards),
            itemContent = { index ->
                HomeFeedGridPageItemContent(
                    cards,
                    mode,
                    onOpenContent,
                    onOpenRoute,
                ).invoke(this, index)
            },
        )
        // The footer is present only while a page is loading or after a load-more error. Otherwise
        // it adds nothing to totalItemsCount. It spans both lanes, and its fixed key must not
        // equal any card key.
        if (feedState.isLoadingMore || feedState.loadMoreErrorMessage != null) {
            item(
                key = "home-feed-footer",
                span = StaggeredGridItemSpan.FullLine,
                content = { HomeScreenHomeFeedGridPageClosure1x1x3(feedState, onLoadMore).invoke(this) },
            )
        }
    }
}

/**
 * Turns a content item or a route item into the same set of display fields, then draws one card.
 * index is used only in the test tag.
 */
@Composable
internal fun HomeFeedCard(
    item: HomeFeedItem,
    index: Int,
    mode: HomeMode,
    onOpenContent: (PublicContentPreview) -> Unit,
    onOpenRoute: (RoutePreview) -> Unit,
) {
    val title: String
    val caption: String
    val coverStart: Color
    val coverEnd: Color
    val coverUrl: String?
    val tall: Boolean
    val onClick: () -> Unit
    // This when has no else branch, so every val is assigned in both branches. A new HomeFeedItem
    // subtype needs its own branch here before the vals are definitely assigned.
    when (item) {
        is HomeFeedItem.Content -> {
            val content = item.content
            title = content.title
            // The caption is the author's name and the region name joined by " · ". Route cards
            // put the subtitle where the author's name goes.
            caption = "${content.author.name} · ${content.regionName}"
            coverStart = content.coverStart
            coverEnd = content.coverEnd
            coverUrl = content.coverUrl
            tall = content.tall
            // The click lambda captures this exact preview, so the card opens the item it was
            // composed with.
            onClick = { onOpenContent(content) }
        }
        is HomeFeedItem.Route -> {
            val route = item.route
            title = route.title
            caption = "${route.subtitle} · ${route.regionName}"
            coverStart = route.coverStart
            coverEnd = route.coverEnd
            coverUrl = route.coverUrl
            tall = route.tall
            onClick = { onOpenRoute(route) }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .testTag("home-${mode.tagName()}-card-$index"),
    ) {
        // The cover is 220dp high for tall items and 168dp otherwise. The gradient from coverStart
        // to coverEnd is painted behind the image, so it shows while the image loads and whenever
        // no image is drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (tall) 220.dp else 168.dp)
                .background(Brush.verticalGradient(listOf(coverStart, coverEnd))),
        ) {
            // A null, empty or whitespace-only URL skips loading and shows a centred icon: the
            // route icon for routes and the photo icon for content. Loaded images are cropped to
            // fill the box.
            if (!coverUrl.isNullOrBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                TriptzBrandIcon(
                    icon = if (item is HomeFeedItem.Route) TriptzBrandIcons.Route else TriptzBrandIcons.Photo,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(28.dp),
                    tint = TriptzColors.brandGreen,
                )
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The title is limited to two lines and ends in an ellipsis when cut.
            Text(
                text = title,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption is limited to one line, so cards differ in height only through the cover
            // and the title.
            Text(
                text = caption,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The spinner takes precedence when isLoadingMore is true, even if there is also an error. When
 * the error is non-null, it is shown with a retry pill. With neither, the row is empty but still
 * keeps its 14dp vertical padding.
 */
@Composable
internal fun HomeLoadMoreState(
    isLoadingMore: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp)
            .testTag("home-feed-load-more"),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoadingMore) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = TriptzColors.brandGreen,
                strokeWidth = 2.dp,
            )
        } else if (errorMessage != null) {
            // The error message is shown as given, with no line limit.
            Text(
                text = errorMessage,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The retry pill calls onRetry only; clearing the error is left to whoever handles
            // that call.
            Text(
                text = "重试",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.backgroundPrimary)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.brandGreenDark,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Cards from the end of the loaded ones at which the next page is asked for.
 */
private const val LoadMoreThreshold = 4

/**
 * The visible tab text for each mode. The when has no else branch, so a new HomeMode needs a label
 * here before it can be shown.
 */
private fun HomeMode.label(): String =
    when (this) {
        HomeMode.Content -> "内容"
        HomeMode.Route -> "路线"
    }

/**
 * Lower-case name used in test tags and as the SearchEmpty copy variant.
 */
private fun HomeMode.tagName(): String =
    when (this) {
        // These values appear in tags such as home-content-grid and home-route-card-3, and in the
        // SearchEmpty variant, so changing them changes both the tags and the copy lookup.
        HomeMode.Content -> "content"
        HomeMode.Route -> "route"
    }
