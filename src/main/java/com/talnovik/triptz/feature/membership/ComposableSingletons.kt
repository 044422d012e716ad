/*
 * Holds a column-scoped composable that shows the inline empty state for payment channels, tagged
 * for UI tests.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.copy.MobileUxCopy

internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
    MembershipInlineState(
        message = MobileUxCopy.paymentChannelsEmpty(),
        testTag = "membership-payment-provider-empty",
    )
}
