/*
 * Keeps two composable lambdas in a singleton so each caller reuses the same instance. One draws a
 * close icon, and the other draws a short note for column content.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

object TripSuppliesScreenSingletons {
    /**
     * Draws the brand close icon, passing an escaped text literal as its second argument and the
     * secondary text tint.
     */
    internal val lambda_1: @Composable () -> Unit = {
        TriptzBrandIcon(TriptzBrandIcons.Close, "\u5173\u95ed", tint = TriptzColors.textSecondary)
    }

    /**
     * Needs a ColumnScope receiver, so it runs only inside a column's content. It shows fixed
     * escaped text in bodySmall style.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u6a21\u677f\u9879\u4f1a\u4f5c\u4e3a\u65b0\u7269\u8d44\u8ffd\u52a0\u5230\u5f53\u524d\u884c\u7a0b\uff0c\u4f60\u53ef\u4ee5\u7ee7\u7eed\u8c03\u6574\u8d1f\u8d23\u4eba\u3001\u5907\u6ce8\u548c\u786e\u8ba4\u72b6\u6001\u3002",
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary
        )
    }
}
