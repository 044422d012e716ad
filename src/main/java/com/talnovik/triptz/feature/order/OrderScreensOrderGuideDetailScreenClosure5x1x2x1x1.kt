/*
 * A composable lambda object that renders one GuideTagChip, with its label chosen by the captured
 * isPending flag.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.runtime.Composable
import com.talnovik.triptz.feature.guide.GuideTagChip

internal class OrderScreensOrderGuideDetailScreenClosure5x1x2x1x1(
    private val isPending: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = GuideTagChip(if (isPending) "规则" else "更多")
}
