package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

// Reacts to scroll offsets: at the top everything resets, scrolling up reveals the tab bar,
// and past the threshold the back-to-top button shows and the tab bar hides.
internal class TripScreenTripListScreenClosure1x1x2(
    private val onTabBarHiddenChanged: (Boolean) -> Unit,
    private val previousOffset: AtomicReference<Int?>,
    private val scrollChromeThresholdPx: Int,
    private val showBackToTop: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        when {
            value == 0 -> {
                showBackToTop.value = false
                onTabBarHiddenChanged(false)
            }

            // Branch order matters: at offset zero the first branch wins, and a scroll up short of
            // the threshold only reveals the tab bar without touching the back-to-top button.
            value < (previousOffset.get() ?: 0) -> {
                onTabBarHiddenChanged(false)
            }

            value >= scrollChromeThresholdPx -> {
                showBackToTop.value = true
                onTabBarHiddenChanged(true)
            }
        }
        // Stored after every branch, including no match, so the next emission compares against the
        // latest offset; null counts as zero.
        previousOffset.set(value)
    }
}
