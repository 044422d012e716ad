/*
 * Composable that picks one short status label from the authority status and the current
 * membership, then shows it in a GuideTagChip.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.guide.GuideTagChip

// Tag showing the membership action state for the current authority status.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x2x1x1(
    private val authority: MembershipBrowseAuthority,
    private val currentMembership: MutableState<UserMembershipSummary?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The when covers all four statuses and needs no else branch.
        val label = when (authority.status) {
            // Preview and Authoritative share a branch: "续费" (renew) when the membership is
            // active, "开通" (open) otherwise. A null membership counts as not active.
            MembershipAuthorityStatus.Preview,
            MembershipAuthorityStatus.Authoritative ->
                if (currentMembership.value?.isActive == true) "续费" else "开通"

            // The Syncing label and the Unavailable label ignore the membership entirely.
            MembershipAuthorityStatus.Syncing -> "同步中"
            MembershipAuthorityStatus.Unavailable -> "待同步"
        }
        GuideTagChip(label)
    }
}
