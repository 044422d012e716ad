/*
 * Draws the app's floating bottom navigation bar: four tab items in a rounded translucent surface,
 * with a round publish button raised above its centre. The caller owns the state. TriptzBottomBar
 * gets the selected tab and the menu-open flag, and it reports taps through onTabSelected and
 * onPublishClick. Each BottomTabItem works out whether it is selected by comparing its tab with
 * selectedTab. It then picks its icon through resolveBottomTabBrandIcons and animates its scale
 * and colour toward the target for that state.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.navigation.AppTab
import com.talnovik.triptz.ui.theme.TriptzColors
import com.talnovik.triptz.ui.theme.TriptzDimens

/**
 * Duration shared by the scale and colour animations of every tab item, so both finish together.
 */
const val BottomTabSelectionAnimationMillis = 170
/**
 * Unselected icons are drawn at 96% size, so a 22dp icon appears about 21.1dp. They grow to full
 * size when selected.
 */
const val BottomTabUnselectedScale = 0.96f

/**
 * Maps each tab to its pair of normal and selected icons. The when is an exhaustive expression
 * with no else branch, so a tab added to AppTab fails to compile here until it gets its own pair.
 */
fun resolveBottomTabBrandIcons(tab: AppTab): BottomTabBrandIcons =
    when (tab) {
        AppTab.Home -> BottomTabBrandIcons(TriptzBrandIcons.Home, TriptzBrandIcons.HomeSelected)
        AppTab.Trips -> BottomTabBrandIcons(TriptzBrandIcons.Trip, TriptzBrandIcons.TripSelected)
        AppTab.Guide -> BottomTabBrandIcons(TriptzBrandIcons.Guide, TriptzBrandIcons.GuideSelected)
        AppTab.Profile -> BottomTabBrandIcons(TriptzBrandIcons.Profile, TriptzBrandIcons.ProfileSelected)
    }

@Composable
fun TriptzBottomBar(
    selectedTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    onPublishClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPublishMenuOpen: Boolean = false,
) {
    // Turns the plus icon 45 degrees over 220 ms while the publish menu is open, which makes it
    // read as a close mark. It returns to 0 when the menu closes.
    val plusRotation by animateFloatAsState(
        targetValue = if (isPublishMenuOpen) 45f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "bottom-publish-rotation",
    )

    // The outer box fixes the bar's total height. Its top-centre alignment puts both the surface
    // and the publish button at the horizontal centre.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = TriptzDimens.bottomBarVerticalPadding)
                .height(TriptzDimens.bottomBarContainerHeight),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width is capped at 396dp so the pill does not stretch across wide screens. The same
        // 36dp rounded shape is used for the border and the surface, so the outline follows the
        // clipped edge.
        Surface(
            modifier =
                Modifier
                    .widthIn(max = 396.dp)
                    .fillMaxWidth()
                    .height(TriptzDimens.bottomBarSurfaceHeight)
                    .border(
                        width = 0.5.dp,
                        color = TriptzColors.borderLight.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(36.dp),
                    )
                    .testTag("bottom-tab-bar"),
            shape = RoundedCornerShape(36.dp),
            color = Color.White.copy(alpha = 0.8f),
            tonalElevation = 8.dp,
            shadowElevation = 12.dp,
        ) {
            // SpaceBetween spreads the four tabs and the central spacer across the row, keeping
            // the middle clear beneath the publish button.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BottomTabItem(AppTab.Home, selectedTab, onTabSelected)
                BottomTabItem(AppTab.Trips, selectedTab, onTabSelected)
                // Leaves room for the raised publish button
                Spacer(modifier = Modifier.width(56.dp))
                BottomTabItem(AppTab.Guide, selectedTab, onTabSelected)
                BottomTabItem(AppTab.Profile, selectedTab, onTabSelected)
            }
        }

        // Declared after the surface, so it is drawn on top of it. The negative y offset lifts it
        // by bottomBarPublishLift, so it pokes out above the bar.
        Box(
            modifier =
                Modifier
                    .offset(y = -TriptzDimens.bottomBarPublishLift)
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(TriptzColors.brandGreen)
                    .clickable(onClick = onPublishClick)
                    .semantics(mergeDescendants = false) {
                        // The icon below has no description of its own. This semantics block is
                        // therefore the only thing accessibility services announce for the button.
                        role = Role.Button
                        // The label and state text switch with isPublishMenuOpen, so screen
                        // readers hear whether a tap will open or close the menu.
                        contentDescription =
                            if (isPublishMenuOpen) "关闭发布菜单" else "发布"
                        stateDescription = if (isPublishMenuOpen) "已展开" else "已收起"
                    }
                    .testTag("tab-publish"),
            contentAlignment = Alignment.Center,
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(24.dp).rotate(plusRotation),
                tint = Color.White,
            )
        }
    }
}

/**
 * One selectable tab: an icon above a title, styled from whether this tab equals selectedTab.
 */
@Composable
private fun BottomTabItem(
    tab: AppTab,
    selectedTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
) {
    val selected = selectedTab == tab
    // Picks the selected or the normal icon right away. The change between icons is not animated;
    // only the tint and the scale are.
    val iconRes = resolveBottomTabBrandIcons(tab).let { if (selected) it.selected else it.normal }
    // The route is built into the animation label so that each tab's animation has its own name in
    // tooling.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1f else BottomTabUnselectedScale,
        animationSpec = tween(durationMillis = BottomTabSelectionAnimationMillis),
        label = "bottom-tab-${tab.route}-scale",
    )
    val color by animateColorAsState(
        targetValue = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
        animationSpec = tween(durationMillis = BottomTabSelectionAnimationMillis),
        label = "bottom-tab-${tab.route}-color",
    )

    // Modifier order matters here. sizeIn keeps a 48dp minimum touch target. The clip comes before
    // selectable, so the press ripple stays inside the 18dp rounded corners. The padding comes
    // after selectable, so the padded area still responds to taps.
    Column(
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .clip(RoundedCornerShape(18.dp))
                .selectable(
                    selected = selected,
                    role = Role.Tab,
                    onClick = { onTabSelected(tab) },
                ).padding(horizontal = 8.dp, vertical = 6.dp)
                .semantics(mergeDescendants = true) {
                    // mergeDescendants joins the title text and this state into one accessibility
                    // node. The icon adds nothing, because its description is null.
                    stateDescription = if (selected) "已选中" else "未选中"
                }
                .testTag(tab.testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The tint follows the animated colour, and the scale follows the animated size, so both
        // change over the same 170 ms.
        TriptzBrandIcon(
            icon = iconRes,
            contentDescription = null,
            modifier = Modifier.size(22.dp).scale(scale),
            tint = color,
        )
        // The font weight switches at once between Bold and Medium. Only the colour is animated.
        Text(
            text = tab.title,
            color = color,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
