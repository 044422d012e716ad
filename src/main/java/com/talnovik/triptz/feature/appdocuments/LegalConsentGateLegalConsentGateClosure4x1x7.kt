package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Button content that reads the shared busy state, so the label follows the submission without
 * other wiring.
 */
internal class LegalConsentGateLegalConsentGateClosure4x1x7(
    private val busy: MutableState<Boolean>
) {

    // Content of the consent button; the label changes while the submission is running.
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (busy.value) "\u63d0\u4ea4\u4e2d" else "\u540c\u610f\u5e76\u7ee7\u7eed"
        )
    }
}
