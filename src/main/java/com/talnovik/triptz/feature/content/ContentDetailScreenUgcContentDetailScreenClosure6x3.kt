/*
 * Renders the detail body of user-generated content inside a caller-supplied column. It draws a
 * top bar, then a weighted scrolling column holding the gallery, visibility banner, title, HTML
 * body, tags, region and publish time. When the content allows public interactions, it also shows
 * an association card, a like/favorite row and the comment section. Sheets open by setting the
 * caller-owned MutableState flags to true, and every other action goes through the injected
 * callbacks or the interaction controller.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/** Body of the UGC content detail frame: top bar, scrollable content and interactions. */
internal class ContentDetailScreenUgcContentDetailScreenClosure6x3(
    private val content: PublicContentPreview,
    private val onBack: () -> Unit,
    private val showsShareSheet: MutableState<Boolean>,
    private val onReport: () -> Unit,
    private val onEdit: () -> Unit,
    private val openImagePreview: (List<String>, Int) -> Unit,
    private val isLoggedIn: Boolean,
    private val showsAssociationSheet: MutableState<Boolean>,
    private val onLoginRequired: () -> Unit,
    private val interaction: ContentInteractionController,
    private val onOpenComments: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope receiver is needed so that the weight modifier below can size the
        // scrolling area within the caller's column.
        with(scope) {
            // Keyed on the state object, this keeps one lambda instance across recompositions, so
            // UgcTopBar gets a stable callback. It only sets the flag to true and never resets it.
            val onShare = remember(showsShareSheet) { { showsShareSheet.value = true } }
            UgcTopBar(content, onBack, onShare, onReport, onEdit, content.allowsPublicInteractions)
            // weight(1f) gives this column the height left after the top bar. Because padding
            // comes after verticalScroll, the 104.dp sits inside the scrolled content as empty
            // space after the last item.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 104.dp),
            ) {
                UgcGallery(content, openImagePreview)
                ContentVisibilityStatusBanner(content)
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        content.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = TriptzColors.textPrimary,
                    )

                    // Both the HTML body and the paragraph list are handed over, leaving
                    // ContentHtmlBody to decide which one it renders.
                    ContentHtmlBody(content.bodyHtml, content.paragraphs)

                    // Each tag gets a "#" prefix and the tags are space-joined, so ["food",
                    // "hike"] becomes "#food #hike". An empty list still renders an empty Text
                    // inside the 8.dp spacing.
                    Text(
                        content.tags.joinToString(" ") { "#$it" },
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = TriptzColors.brandGreen,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        TriptzBrandIcon(TriptzBrandIcons.Pin, null, Modifier.size(13.dp), TriptzColors.textTertiary)
                        Text(content.regionName, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
                        // The weighted spacer pushes the published text to the right edge, with
                        // the pin and region name kept on the left.
                        Spacer(Modifier.weight(1f))
                        Text(content.publishedText, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
                    }
                }
                if (content.allowsPublicInteractions) {
                    // The label depends on login state. A tap while logged in opens the
                    // association sheet through its flag; otherwise it only calls onLoginRequired.
                    PublicTripAssociationCard(
                        if (isLoggedIn) "关联到我的行程" else "登录后关联到我的行程",
                        "把这条旅行记录挂进自己的行程里，在行程参考区一起查看。",
                        Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        {
                            if (isLoggedIn) {
                                showsAssociationSheet.value = true
                            } else {
                                onLoginRequired()
                            }
                        },
                    )
                }
                // This checks the same flag as the card above, so the card, interaction row and
                // comments always appear or disappear together.
                if (content.allowsPublicInteractions) {
                    ContentDivider()
                    // Liked and favorited state and the count texts are read from the controller
                    // on each recomposition. The two handlers are remembered per controller
                    // instance, so they are rebuilt only when the controller changes.
                    ContentInteractionRow(
                        content,
                        interaction.isLiked,
                        interaction.isFavorited,
                        interaction.likeCountText,
                        interaction.favoriteCountText,
                        remember(interaction) { ContentDetailScreenUgcContentDetailScreenClosure6x3x2x3x1(interaction) },
                        remember(interaction) { ContentDetailScreenUgcContentDetailScreenClosure6x3x2x4x1(interaction) },
                        onOpenComments,
                    )
                    ContentDivider()
                    // onOpenComments is shared with the interaction row, so both entry points lead
                    // to the same comments action.
                    CommentSection(
                        content,
                        16.dp,
                        "暂无评论，快来抢占沙发~",
                        onOpenComments,
                    )
                }
            }
        }
    }
}
