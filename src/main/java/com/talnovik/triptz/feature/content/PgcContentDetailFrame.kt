/*
 * Builds the detail screen for an article-style public content preview inside a parent column: a
 * fixed top bar, then a scrolling body with cover, status banner, category chip and publish text,
 * title, author, an optional trip-association card, the HTML body, optional like/favorite and
 * comment blocks, and a closing source tip. The share and association sheets are owned by the
 * caller through MutableState flags, which this code only ever sets to true. Like and favorite
 * state, counts and toggles are read from the interaction controller. The preview's
 * allowsPublicInteractions flag gates the floating more menu, the association card, the
 * interaction row and the comment section.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
internal fun ColumnScope.PgcContentDetailFrame(
    preview: PublicContentPreview,
    onBack: () -> Unit,
    showsShareSheet: MutableState<Boolean>,
    onReport: () -> Unit,
    onEdit: () -> Unit,
    openImagePreview: (List<String>, Int) -> Unit,
    isLoggedIn: Boolean,
    showsAssociationSheet: MutableState<Boolean>,
    onLoginRequired: () -> Unit,
    interaction: ContentInteractionController,
    onOpenComments: () -> Unit,
) {
    ContentTopBar(
        preview = preview,
        title = "文章详情",
        onBack = onBack,
        onShare = { showsShareSheet.value = true },
        onReport = onReport,
        onEdit = onEdit,
        showsFloatingMore = preview.allowsPublicInteractions,
        testTag = "public-content-pgc-topbar",
    )
    // weight(1f) needs the ColumnScope receiver, so the top bar keeps its height while this column
    // takes the remaining space and scrolls. The 104dp bottom padding adds empty space after the
    // source tip.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 104.dp),
    ) {
        ContentHero(preview, 240.dp, "public-content-pgc-cover", openImagePreview)
        ContentVisibilityStatusBanner(preview)
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 999dp corner radius is larger than half the chip's height, so the category label
            // is clipped to a pill shape.
            Text(
                preview.category,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.brandGreenTint)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = TriptzColors.brandGreen,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(preview.publishedText, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
        Text(
            text = preview.title,
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.titleLarge,
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.Bold,
            lineHeight = MaterialTheme.typography.titleLarge.lineHeight,
        )
        AuthorRow(
            preview.author,
            preview.authorAvatarUrl,
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        )
        // A logged-in user opens the association sheet through its flag. Anyone else is routed to
        // onLoginRequired, and the title switches to a login prompt.
        if (preview.allowsPublicInteractions) {
            PublicTripAssociationCard(
                title = if (isLoggedIn) "关联到我的行程" else "登录后关联到我的行程",
                detail = "把这篇内容挂到你的行程参考里，在行程关联中心统一查看。",
                onClick = { if (isLoggedIn) showsAssociationSheet.value = true else onLoginRequired() },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Both the HTML and the paragraph list are passed, and ContentHtmlBody chooses between
            // them.
            ContentHtmlBody(preview.bodyHtml, preview.paragraphs)
        }
        // This divider is always drawn, so when interactions are hidden a single divider sits
        // between the body and the source tip.
        ContentDivider()
        if (preview.allowsPublicInteractions) {
            // Liked and favorited flags and count texts come from the controller. Clicks go to its
            // toggle methods by reference, so the row redraws as the controller's state changes.
            ContentInteractionRow(
                preview = preview,
                isLiked = interaction.isLiked,
                isFavorited = interaction.isFavorited,
                likeCountText = interaction.likeCountText,
                favoriteCountText = interaction.favoriteCountText,
                onLikeClick = interaction::toggleLike,
                onFavoriteClick = interaction::toggleFavorite,
                onOpenComments = onOpenComments,
            )
        }
        if (preview.allowsPublicInteractions) {
            ContentDivider()
            // The comment section shares onOpenComments with the interaction row and shows the
            // given placeholder when there are no comments.
            CommentSection(preview, 20.dp, "暂无评论，来抢占沙发吧~", onOpenComments)
        }
        // The source tip is shown whether or not public interactions are allowed.
        ContentSourceTip(preview.sourceTip, Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
    }
}
