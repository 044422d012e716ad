/*
 * Collects (first visible index, scroll offset) pairs and compares each with the previously stored
 * pair to set tab bar and back-to-top visibility.
 */
package com.talnovik.triptz.feature.home

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

// Hides the tab bar while scrolling down past the threshold and shows it again when scrolling up or at the top.
internal class HomeScreenHomeScreenClosure15x1x2(
    private val onTabBarHiddenChanged: (Boolean) -> Unit,
    private val previousIndex: AtomicReference<Int?>,
    private val previousOffset: AtomicReference<Int?>,
    private val scrollChromeThresholdPx: Int,
    private val showBackToTopDelegate: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {

    override suspend fun emit(value: Pair<Int, Int>) {
        val index = value.first
        val offset = value.second
        // At the very top, back-to-top hides and the tab bar shows.
        if (index == 0 && offset == 0) {
            showBackToTopDelegate.value = false
            onTabBarHiddenChanged(false)
        } else if (index < previousIndex.get()!! ||
            (index == previousIndex.get()!! && offset < previousOffset.get()!!)
        ) {
            // Scrolling up, e.g. from (3, 120) to (3, 40), shows the tab bar but leaves
            // back-to-top unchanged.
            onTabBarHiddenChanged(false)
        } else if (index > 0 || offset >= scrollChromeThresholdPx) {
            showBackToTopDelegate.value = true
            onTabBarHiddenChanged(true)
        }
        // Stored last, so the checks above compare against the previous position.
        previousIndex.set(index)
        previousOffset.set(offset)
    }
}
