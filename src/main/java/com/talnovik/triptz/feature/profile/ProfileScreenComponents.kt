/*
 * Draws the parts of the profile screen as composables: the header, the shortcut row, the
 * two-level tab bar, the list or page state under the tabs, and the full-screen settings drawer.
 * Each part takes its data and callbacks from the caller and holds no state except the drawer's
 * scroll position. Selection, loading decisions and navigation all arrive as parameters and leave
 * through lambdas. ProfileGrid holds the only real branching: it checks the page-state decision
 * first, then either shows a blocking state and returns, or draws an optional error line followed
 * by route or content cards. profileDisplayName feeds the header name, the avatar fallback letter
 * and the drawer's edit row.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.feature.appdocuments.AppDocumentLink
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.membership.UserMembershipSummary
import com.talnovik.triptz.feature.route.MyTravelRouteListItem
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * One corner radius shared by the shortcut card, every grid card and every settings group, so they
 * all match.
 */
private val profileCardShape = RoundedCornerShape(18.dp)

/**
 * The header: background, avatar, name with the VIP badge when membership is active, bio, and
 * the message (with unread dot) and settings buttons.
 */
@Composable
internal fun ProfileHeader(
    profile: MyProfileDetail?,
    membership: UserMembershipSummary,
    usesFixtureMembership: Boolean,
    hasUnread: Boolean,
    onMessageClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    // The Box stacks its children in order: the gradient background, then the optional cover
    // image, then the column of controls. The gradient stays visible whenever there is no
    // background URL.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(TriptzColors.brandGreenLight, TriptzColors.backgroundSecondary)),
            )
            .testTag("profile-header"),
    ) {
        // With no profile or no background URL, nothing is added and only the gradient shows.
        profile?.backgroundImageUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // statusBarsPadding is applied here rather than on the outer Box. The background still
        // reaches behind the status bar, while the buttons and avatar start below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Arrangement.End pushes both icon buttons to the right edge, with the message button
            // first and the settings button last.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = onMessageClick, modifier = Modifier.testTag("profile-message-button")) {
                    // The Box wraps the icon so the unread dot can be aligned to the icon's
                    // top-end corner instead of the button's.
                    Box {
                        TriptzBrandIcon(TriptzBrandIcons.Messages, contentDescription = "消息", tint = TriptzColors.textPrimary)
                        // The 8dp danger-coloured dot is drawn only when the caller reports unread
                        // messages. The message button itself is always shown.
                        if (hasUnread) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .background(TriptzColors.danger, CircleShape)
                                    .testTag("profile-message-unread-dot"),
                            )
                        }
                    }
                }
                IconButton(onClick = onSettingsClick, modifier = Modifier.testTag("profile-settings-button")) {
                    TriptzBrandIcon(TriptzBrandIcons.Settings, contentDescription = "设置", tint = TriptzColors.textPrimary)
                }
            }
            // A 76dp circle clipped before the background, so both the tint and any avatar image
            // are cut to the circle.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(TriptzColors.brandGreenTint),
                contentAlignment = Alignment.Center,
            ) {
                val avatarUrl = profile?.avatarUrl
                // Without an avatar URL the circle shows the first character of the display name.
                // Because profileDisplayName falls back to a fixed non-blank label, this text is
                // never empty, even for a null profile.
                if (avatarUrl != null) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "头像",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = profileDisplayName(profile).take(1),
                        color = TriptzColors.brandGreenDark,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // The badge needs an active membership and real membership data. With fixture
            // membership the badge stays hidden even when isActive is true.
            ProfileNameWithVipBadge(
                name = profileDisplayName(profile),
                showsBadge = membership.isActive && !usesFixtureMembership,
            )
            // A blank bio counts as missing, so whitespace-only text shows the placeholder line
            // instead of an empty gap.
            val bio = profile?.bio?.takeIf { it.isNotBlank() }
            Text(
                text = bio ?: "还没有个人简介",
                modifier = Modifier.padding(top = 6.dp).testTag("profile-bio"),
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The name shown for a profile: nickname, then display name, then user name.
 */
internal fun profileDisplayName(profile: MyProfileDetail?): String =
    profile?.nickName?.takeIf { it.isNotBlank() }
        ?: profile?.displayName?.takeIf { it.isNotBlank() }
        ?: profile?.userName?.takeIf { it.isNotBlank() }
        ?: "旅行者"

/**
 * Places the bold single-line name and an optional VIP pill on one full-width line. The name is
 * truncated with an ellipsis when it is too long.
 */
@Composable
private fun ProfileNameWithVipBadge(name: String, showsBadge: Boolean) {
    // This Layout does no placing of its own. Where the name and badge go is decided entirely by
    // the measure policy passed in. That policy receives the name first and the badge second, and
    // receives the badge only when showsBadge is true.
    Layout(
        content = {
            Text(
                text = name,
                modifier = Modifier.testTag("profile-name"),
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (showsBadge) {
                // The 999dp corner radius is larger than any pill height, so the badge always
                // renders with fully rounded ends. Background comes before padding so the colour
                // fills the padded area.
                Text(
                    text = "VIP",
                    modifier = Modifier
                        .background(TriptzColors.warning, RoundedCornerShape(999.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .testTag("profile-vip-badge"),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = ProfileScreenProfileNameWithVipBadgeClosure1x1,
    )
}

/**
 * The row of shortcuts under the header.
 */
@Composable
internal fun ProfileShortcuts(
    onSettings: () -> Unit,
    onOrders: () -> Unit,
    onMembership: () -> Unit,
    onGuideApplication: () -> Unit,
    onGuideBookings: () -> Unit,
) {
    // Each shortcut is paired with its callback, and the list order is the on-screen order from
    // left to right. Settings sits last, even though it is the first parameter.
    val shortcuts = listOf(
        ProfileShortcut("我的订单", TriptzIconSource.Brand(TriptzBrandIcons.Order), "profile-shortcut-orders") to onOrders,
        ProfileShortcut("会员中心", TriptzIconSource.Brand(TriptzBrandIcons.Membership), "profile-shortcut-membership") to onMembership,
        ProfileShortcut("成为向导", TriptzIconSource.Brand(TriptzBrandIcons.Guide), "profile-shortcut-guide-application") to onGuideApplication,
        ProfileShortcut("向导预约", TriptzIconSource.Brand(TriptzBrandIcons.Calendar), "profile-shortcut-guide-bookings") to onGuideBookings,
        ProfileShortcut("设置", TriptzIconSource.Brand(TriptzBrandIcons.Settings), "profile-shortcut-settings") to onSettings,
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = profileCardShape,
        color = TriptzColors.backgroundPrimary,
    ) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // Each column takes weight 1f, so the five shortcuts share the row width equally. The
            // whole column, icon and label together, is the click target.
            shortcuts.forEach { (shortcut, onClick) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onClick)
                        .testTag(shortcut.testTag),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    TriptzIcon(shortcut.icon, contentDescription = null, tint = TriptzColors.brandGreen)
                    Text(shortcut.label, color = TriptzColors.textPrimary, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Content/Route on the first row, Mine/Favorite on the second.
 */
@Composable
internal fun ProfileTabs(
    primaryTab: ProfilePrimaryTab,
    secondaryTab: ProfileSecondaryTab,
    onPrimaryTabSelected: (ProfilePrimaryTab) -> Unit,
    onSecondaryTabSelected: (ProfileSecondaryTab) -> Unit,
) {
    // selectedTabIndex uses the enum ordinal. This only matches the highlighted tab because the
    // tabs below are emitted by iterating entries in ordinal order. Reordering either side would
    // highlight the wrong tab.
    TabRow(selectedTabIndex = primaryTab.ordinal, containerColor = TriptzColors.backgroundSecondary) {
        // Tab test tags come from the lowercased enum name, for example Content gives
        // profile-tab-content. Any value other than Content is labelled as the route tab.
        ProfilePrimaryTab.entries.forEach { tab ->
            Tab(
                selected = tab == primaryTab,
                onClick = { onPrimaryTabSelected(tab) },
                modifier = Modifier.testTag("profile-tab-${tab.name.lowercase()}"),
                text = { Text(if (tab == ProfilePrimaryTab.Content) "内容" else "路线") },
            )
        }
    }
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The secondary tabs are plain clickable pills rather than a TabRow. Any value other than
        // Mine gets the favourites label.
        ProfileSecondaryTab.entries.forEach { tab ->
            val selected = tab == secondaryTab
            // Modifier order matters here. Clip comes first so both the background and the click
            // ripple are rounded. Clickable comes before padding so the padded area is also
            // tappable.
            Text(
                text = if (tab == ProfileSecondaryTab.Mine) "我的" else "收藏",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundPrimary)
                    .clickable { onSecondaryTabSelected(tab) }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .testTag("profile-subtab-${tab.name.lowercase()}"),
                color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * The list behind the selected tabs, or its blocking page state (loading, empty, failed, login).
 */
@Composable
internal fun ProfileGrid(
    primaryTab: ProfilePrimaryTab,
    secondaryTab: ProfileSecondaryTab,
    useSamples: Boolean,
    pageStateDecision: TriptzPageStateDecision,
    errorMessage: String,
    errorTag: String,
    retryTag: String,
    routeItems: List<MyTravelRouteListItem>,
    onOpenRouteEditor: (String) -> Unit,
    onOwnedRouteClick: (MyTravelRouteListItem) -> Unit,
    onFavoriteRouteClick: (MyTravelRouteListItem) -> Unit,
    contentItems: List<PublicContentPreview>,
    onRefresh: () -> Unit,
    onLoginRequired: () -> Unit,
    onContentClick: (PublicContentPreview) -> Unit,
) {
    // A blocking decision replaces the whole list, with one exception: when sample data is in use
    // and the block is LoginRequired, the check fails and the samples are drawn as normal content.
    // For example, Blocking(LoginRequired) with useSamples=false shows the login prompt, while the
    // same decision with useSamples=true falls through to the list.
    if (pageStateDecision is TriptzPageStateDecision.Blocking && !(useSamples && pageStateDecision.kind == TriptzStateKind.LoginRequired)) {
        val kind = pageStateDecision.kind
        // Only the login and the failure-type kinds get a button. Any other blocking kind, such as
        // loading or empty, is shown with no action.
        val action = when (kind) {
            TriptzStateKind.LoginRequired -> TriptzPageStateAction("去登录", onLoginRequired)
            TriptzStateKind.LoadFailed, TriptzStateKind.NetworkOffline, TriptzStateKind.Maintenance ->
                TriptzPageStateAction("重新加载", onRefresh)
            else -> null
        }
        TriptzPageState(
            presentation = TriptzStatePresentationResolver.resolve(kind),
            layout = TriptzPageStateLayout.Section,
            action = action,
            actionTag = retryTag,
            testTag = if (action != null && kind != TriptzStateKind.LoginRequired) errorTag else "profile-grid-state",
        )
        // Returning here skips both the inline error line and the list, so a blocking state never
        // shows stale items under it.
        return
    }
    // A non-blocking failure keeps the list visible and adds one tappable error line above it.
    // Tapping the line calls the same refresh as the blocking retry button. It shares errorTag
    // with the blocking failure state.
    if (pageStateDecision is TriptzPageStateDecision.Content && pageStateDecision.nonBlockingFailure != null) {
        Text(
            text = errorMessage,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clickable(onClick = onRefresh)
                .testTag(errorTag),
            color = TriptzColors.danger,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A plain Column composes every item at once instead of lazily. Cards are spaced 10dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("profile-grid"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The primary tab picks the data source. The secondary tab only matters for routes, where
        // it decides ownership. Content cards look the same under both secondary tabs.
        if (primaryTab == ProfilePrimaryTab.Route) {
            routeItems.forEach { item ->
                val owned = secondaryTab == ProfileSecondaryTab.Mine
                ProfileGridCard(
                    title = item.name,
                    subtitle = listOfNotNull(
                        item.regionName,
                        "${item.dayCount}天 · ${item.locationCount}个地点",
                        if (owned && item.publishedAtUtc == null) "草稿" else null,
                    ).joinToString(" · "),
                    imageUrl = item.coverUrl,
                    testTag = "profile-route-${item.id}",
                    onClick = { if (owned) onOwnedRouteClick(item) else onFavoriteRouteClick(item) },
                    onEdit = if (owned) ({ onOpenRouteEditor(item.id) }) else null,
                )
            }
        } else {
            // Blank category or published text is filtered out before joining. A blank category
            // with published text "x" gives just "x", and both blank give an empty subtitle.
            contentItems.forEach { content ->
                ProfileGridCard(
                    title = content.title,
                    subtitle = listOf(content.category, content.publishedText).filter { it.isNotBlank() }.joinToString(" · "),
                    imageUrl = content.coverUrl,
                    testTag = "profile-content-${content.id}",
                    onClick = { onContentClick(content) },
                    onEdit = null,
                )
            }
        }
    }
}

/**
 * A full-width card with a 64dp thumbnail, a title of up to two lines, a one-line subtitle and an
 * optional edit action. The whole card is clickable.
 */
@Composable
private fun ProfileGridCard(
    title: String,
    subtitle: String,
    imageUrl: String?,
    testTag: String,
    onClick: () -> Unit,
    onEdit: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag(testTag),
        shape = profileCardShape,
        color = TriptzColors.backgroundPrimary,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TriptzColors.brandGreenTint),
            ) {
                // With no image URL the thumbnail stays a plain tinted rounded square, which keeps
                // all cards the same size.
                if (imageUrl != null) {
                    AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            // weight(1f) lets the text column take whatever width the thumbnail and edit button
            // leave, so long titles wrap or ellipsize instead of pushing the edit button off the
            // card.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // The edit text has its own clickable, so a tap on it runs onEdit and does not also
            // open the card. Its test tag is the card's tag plus -edit.
            if (onEdit != null) {
                Text(
                    text = "编辑",
                    modifier = Modifier
                        .clickable(onClick = onEdit)
                        .padding(8.dp)
                        .testTag("$testTag-edit"),
                    color = TriptzColors.brandGreen,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * The settings drawer: account, documents, help and the account actions, with the operator's
 * filing numbers at the bottom when the runtime config has them.
 */
@Composable
internal fun ProfileSettingsDrawer(
    profile: MyProfileDetail?,
    onBackClick: () -> Unit,
    onProfileEditClick: () -> Unit,
    onDocumentClick: (AppDocumentLink) -> Unit,
    onFeedbackClick: () -> Unit,
    onCustomerSupportClick: () -> Unit,
    onDeleteAccountClick: () -> Unit,
    onBlockedUsersClick: () -> Unit,
    complianceConfig: AppComplianceRuntimeConfig?,
    onLogoutClick: () -> Unit,
) {
    // fillMaxSize makes the drawer cover the whole screen area it is placed in, rather than
    // sliding over part of it.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("profile-settings-drawer"),
        color = TriptzColors.backgroundSecondary,
    ) {
        // Only the inner column scrolls. Its weight(1f) takes the height left below the back row,
        // so the back button and title stay fixed while the groups scroll.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) {
                IconButton(onClick = onBackClick, modifier = Modifier.testTag("profile-settings-back")) {
                    TriptzBrandIcon(TriptzBrandIcons.Back, contentDescription = "返回", tint = TriptzColors.textPrimary)
                }
                Text("设置", color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The edit row shows the current display name as its value, using the same
                // fallback chain as the header.
                SettingsGroup {
                    SettingsRow("编辑资料", profileDisplayName(profile), "profile-settings-edit", onProfileEditClick)
                }
                // The five documents appear in this fixed order. Each row's label comes from the
                // document's title, and its test tag comes from document.name.
                SettingsGroup {
                    listOf(
                        AppDocumentLink.UserServiceAgreement,
                        AppDocumentLink.PrivacyPolicy,
                        AppDocumentLink.PersonalInformationList,
                        AppDocumentLink.ThirdPartySdkList,
                        AppDocumentLink.CommunityGuidelines,
                    ).forEach { document ->
                        SettingsRow(document.title, null, "profile-settings-document-${document.name}", onClick = { onDocumentClick(document) })
                    }
                }
                SettingsGroup {
                    SettingsRow("意见反馈", null, "profile-settings-feedback", onFeedbackClick)
                    SettingsRow("联系客服", null, "profile-settings-customer-service", onCustomerSupportClick)
                    SettingsRow("黑名单管理", null, "profile-settings-blocked-users", onBlockedUsersClick)
                    SettingsRow("注销账号", null, "profile-settings-delete-account", onDeleteAccountClick)
                }
                // Logout gets its own card and is drawn in the danger colour to set it apart from
                // the other rows.
                SettingsGroup {
                    SettingsRow("退出登录", null, "profile-settings-logout", onLogoutClick, TriptzColors.danger)
                }
                // The filing footer appears only when a config is present. listOfNotNull drops any
                // missing field, so a config with all three fields null gives an empty footer
                // column.
                complianceConfig?.let { config ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        listOfNotNull(config.operatorName, config.icpFilingNumber, config.appFilingNumber).forEach { line ->
                            Text(line, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps a run of rows in one rounded card that uses the shared shape, so rows in a group read as a
 * single block.
 */
@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = profileCardShape, color = TriptzColors.backgroundPrimary) {
        Column { content() }
    }
}

/**
 * One tappable settings line: a title, an optional grey value, and a trailing chevron. The color
 * parameter changes only the title text.
 */
@Composable
private fun SettingsRow(
    title: String,
    value: String?,
    testTag: String,
    onClick: () -> Unit,
    color: Color = TriptzColors.textPrimary,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the spare width, which pushes the value and chevron to
        // the right edge.
        Text(title, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodyLarge)
        // The value is shown only when it is non-null, and it is kept to one line so a long name
        // cannot grow the row.
        if (value != null) {
            Text(value, color = TriptzColors.textTertiary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        TriptzBrandIcon(TriptzBrandIcons.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = TriptzColors.textTertiary)
    }
}
