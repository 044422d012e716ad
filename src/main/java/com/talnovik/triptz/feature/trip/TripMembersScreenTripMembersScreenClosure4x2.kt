/*
 * Draws the invite panel of the trip members screen as a composable function object that takes a
 * ColumnScope. It shows the share code, then a hint whose ending comes from trip.joinPolicyText(),
 * then a row of three action buttons. The copy and share handlers are built from context and trip,
 * and only the copy handler also receives onInviteClipboardWritten. The invite-page button
 * forwards onOpenPublicInvite unchanged.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Content of the members screen's invite panel: the trip's share code, then actions to copy the
 * invite token, share the invite link, and preview the public invite page.
 */
internal class TripMembersScreenTripMembersScreenClosure4x2(
    private val onOpenPublicInvite: () -> Unit,
    private val trip: TripSummary,
    private val context: Context,
    private val onInviteClipboardWritten: (String, Long) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            text = "分享码 ${trip.shareCode}",
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.testTag("trip-members-share-code"),
        )
        Text(
            text = "复制口令或分享链接，好友打开「走起」即可${trip.joinPolicyText()}。",
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each button has weight 1f, so the three split equally the row width left after the two
        // 8.dp gaps.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TripMemberActionButton(
                label = "复制口令",
                source = TriptzIconSource.Brand(TriptzBrandIcons.Copy),
                testTag = "trip-members-copy-token",
                modifier = Modifier.weight(1f),
                onClick = remember(context, trip) {
                    TripMembersScreenTripMembersScreenClosure4x2x2x1x1(context, trip, onInviteClipboardWritten)
                },
            )
            TripMemberActionButton(
                label = "分享链接",
                source = TriptzIconSource.Brand(TriptzBrandIcons.Share),
                testTag = "trip-members-share-link",
                modifier = Modifier.weight(1f),
                onClick = remember(trip, context) { TripMembersScreenTripMembersScreenClosure4x2x2x2x1(trip, context) },
            )
            TripMemberActionButton(
                label = "邀请页",
                source = TriptzIconSource.Brand(TriptzBrandIcons.Invite),
                testTag = "trip-members-open-invite",
                modifier = Modifier.weight(1f),
                onClick = onOpenPublicInvite,
            )
        }
    }
}
