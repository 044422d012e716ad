/*
 * Shows the feedback screen with device details taken from the platform build info and a generated
 * trace id. It closes the screen by clearing the shared feedback flag.
 */
package com.talnovik.triptz.feature.profile

import android.os.Build
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.feedback.FeedbackScreen
import java.util.UUID

internal class ProfileScreenProfileScreenClosure20x23(
    private val feedbackRepository: FeedbackRepository,
    private val showsFeedbackScreen: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val feedbackDeviceNameValue = Build.MODEL
        val feedbackOsVersionValue = "Android ${Build.VERSION.RELEASE}"
        // remember keeps one random id while this call stays in composition. Dismissing and
        // reopening the screen re-enters composition and produces a new id.
        val feedbackDeviceIdValue = remember { "android-${UUID.randomUUID()}" }
        FeedbackScreen(
            repository = feedbackRepository,
            appVersion = "1.1.10",
            deviceModel = feedbackDeviceNameValue,
            osVersion = feedbackOsVersionValue,
            clientTraceId = feedbackDeviceIdValue,
            onDismiss = remember {
                {
                    showsFeedbackScreen.value = false
                }
            },
        )
    }
}
