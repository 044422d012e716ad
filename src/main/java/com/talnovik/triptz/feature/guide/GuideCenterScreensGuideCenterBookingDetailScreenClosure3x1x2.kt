/*
 * Builds the bottom dock of the booking detail screen as a RowScope composable lambda whose
 * buttons depend on the action of the booking held in bookingForDisplay. All state arrives as
 * MutableState objects owned by the caller, so the handlers write to the same submitting flag,
 * feedback message, error and dialog flag that the screen reads. The lambda reads
 * bookingForDisplay.value and isSubmitting.value during composition, so a change to either
 * recomposes the dock with new buttons, labels or arguments.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom dock content of the booking detail screen; the buttons depend on the booking's current action.
 */
internal fun GuideCenterScreensGuideCenterBookingDetailScreenClosure3x1x2(
    guideRepository: GuideRepository,
    scope: CoroutineScope,
    bookingForDisplay: MutableState<GuideCenterBookingPreview>,
    onOpenConversation: () -> Unit,
    showRejectConfirmDialog: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    actionError: MutableState<String?>
): @Composable RowScope.() -> Unit = {
    when (bookingForDisplay.value.action) {
        // Accept is the only action that offers a reject button; StartService and CompleteService
        // show a chat button beside their primary action.
        GuideCenterBookingAction.Accept -> {
            // Each button in a two-button branch takes weight(1f), so the two buttons split the
            // row in half.
            GuideSecondaryButton(
                "拒绝",
                "guide-center-booking-detail-reject",
                remember {
                    {
                        // Reject does not call the repository here. It only sets
                        // showRejectConfirmDialog, with isSubmitting handed to runIfIdle
                        // alongside.
                        runIfIdle(isSubmitting) {
                            showRejectConfirmDialog.value = true
                        }
                    }
                },
                Modifier.weight(1.0f)
            )
            // The label switches to the in-progress text while isSubmitting is true, and the last
            // argument becomes false at the same time.
            GuidePrimaryButton(
                if (isSubmitting.value) {
                    "处理中"
                } else {
                    "确认接单"
                },
                "guide-center-booking-detail-accept",
                remember(guideRepository, scope, bookingForDisplay) {
                    // The remember key is the MutableState object, not its value, so this handler
                    // is kept across booking updates and is built from the state object rather
                    // than a snapshot. Its return value is passed in the same argument position as
                    // the reject lambda.
                    GuideCenterScreensGuideCenterBookingDetailScreenClosure3x1x2x2x1(
                        bookingForDisplay,
                        guideRepository,
                        scope,
                        isSubmitting,
                        feedbackMessage,
                        actionError
                    )
                },
                Modifier.weight(1.0f),
                !isSubmitting.value
            )
        }

        // The StartService layout matches CompleteService apart from the label, the second string
        // argument and the handler used by the primary button.
        GuideCenterBookingAction.StartService -> {
            GuideSecondaryButton(
                "联系买家",
                "guide-center-booking-detail-chat",
                remember(onOpenConversation) {
                    {
                        // Keyed on onOpenConversation, so a new callback from the caller replaces
                        // the remembered lambda.
                        runIfIdle(isSubmitting, onOpenConversation)
                    }
                },
                Modifier.weight(1.0f)
            )
            GuidePrimaryButton(
                if (isSubmitting.value) {
                    "处理中"
                } else {
                    "开始服务"
                },
                "guide-center-booking-detail-start",
                remember(guideRepository, scope, bookingForDisplay) {
                    GuideCenterScreensGuideCenterBookingDetailScreenClosure3x1x2x4x1(
                        bookingForDisplay,
                        guideRepository,
                        scope,
                        isSubmitting,
                        feedbackMessage,
                        actionError
                    )
                },
                Modifier.weight(1.0f),
                !isSubmitting.value
            )
        }

        GuideCenterBookingAction.CompleteService -> {
            GuideSecondaryButton(
                "联系买家",
                "guide-center-booking-detail-chat",
                remember(onOpenConversation) {
                    {
                        runIfIdle(isSubmitting, onOpenConversation)
                    }
                },
                Modifier.weight(1.0f)
            )
            GuidePrimaryButton(
                if (isSubmitting.value) {
                    "处理中"
                } else {
                    "完成服务"
                },
                "guide-center-booking-detail-complete",
                remember(guideRepository, scope, bookingForDisplay) {
                    {
                        // Unlike the other two primary buttons, this handler is a lambda that
                        // calls completeService on each click with the same six arguments.
                        completeService(
                            bookingForDisplay,
                            guideRepository,
                            scope,
                            isSubmitting,
                            feedbackMessage,
                            actionError
                        )
                    }
                },
                Modifier.weight(1.0f),
                !isSubmitting.value
            )
        }

        // ViewOnly has a single chat button, so it uses fillMaxWidth instead of sharing the row by
        // weight.
        GuideCenterBookingAction.ViewOnly -> {
            GuideSecondaryButton(
                "联系买家",
                "guide-center-booking-detail-chat",
                remember(onOpenConversation) {
                    {
                        runIfIdle(isSubmitting, onOpenConversation)
                    }
                },
                Modifier.fillMaxWidth()
            )
        }
    }
}
