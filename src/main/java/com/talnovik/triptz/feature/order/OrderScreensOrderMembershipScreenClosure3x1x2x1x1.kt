/*
 * Draws the membership header chip, with one label for a pending order and another otherwise.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.runtime.Composable
import com.talnovik.triptz.feature.guide.GuideTagChip

/** Header chip of the membership order screen. */
internal class OrderScreensOrderMembershipScreenClosure3x1x2x1x1(
    private val isPending: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        GuideTagChip(if (isPending) "说明" else "续费")
    }
}
