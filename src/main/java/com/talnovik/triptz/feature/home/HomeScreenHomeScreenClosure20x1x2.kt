package com.talnovik.triptz.feature.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Syncs the mode with the settled pager page, unless a requested page change is still pending.
internal class HomeScreenHomeScreenClosure20x1x2(
    private val requestedPagerPageDelegate: MutableState<Int?>,
    private val modeDelegate: MutableState<HomeMode>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val requestedPage = requestedPagerPageDelegate.value
        // With no page change pending, the settled page decides the mode. The mode is written only
        // when it differs, so no needless state change is made.
        if (requestedPage == null) {
            val mode = homeModeForPage(value)
            if (modeDelegate.value != mode) {
                modeDelegate.value = mode
            }
        } else if (value == requestedPage) {
            requestedPagerPageDelegate.value = null
        }
    }
}
