/*
 * Validates the buyer's after-sale form and works out guide package quantities on a min, max and
 * step grid, for both stepper taps and typed text. Both quantity paths use the same fallback: a
 * non-positive step becomes 1, a non-positive min becomes the step, and max is raised to at least
 * min. canSubmitGuideBooking folds the booking preconditions into one flag.
 */
package com.talnovik.triptz.feature.guide

import kotlin.math.floor

fun validateGuideBuyerAfterSaleForm(input: GuideBuyerAfterSaleValidationInput): GuideFormValidationResult {
    // A linked map keeps errors in insertion order, so the reason error comes before the amount
    // error.
    val fieldErrors = linkedMapOf<String, String>()
    if (input.reason.isBlank()) {
        fieldErrors["afterSaleReason"] = "请先填写售后原因"
    }

    // Blank or non-numeric text parses to null and gets the same message as zero or negative
    // amounts; only an amount above the numeric refundable figure gets the limit message.
    val amount = input.amount.trim().toDoubleOrNull()
    when {
        amount == null || amount <= 0.0 -> fieldErrors["afterSaleAmount"] = "请输入有效退款金额"
        amount > input.refundableAmount -> fieldErrors["afterSaleAmount"] = "申请金额不能超过可退金额 ${input.refundableAmountText}"
    }

    return GuideFormValidationResult(fieldErrors)
}

fun nextGuidePackageQuantity(
    current: Double,
    min: Double,
    max: Double,
    step: Double,
    increase: Boolean
): Double {
    val normalizedStep = if (step > 0) step else 1.0
    val normalizedMin = if (min > 0) min else normalizedStep
    val normalizedMax = if (max > 0) max.coerceAtLeast(normalizedMin) else normalizedMin
    // Increasing from zero jumps straight to min; with min 2, step 0.5 and max 3, the values go 0
    // → 2, then 2.5 → 3, and 3 stays at 3.
    return if (increase) {
        (if (current > 0) current + normalizedStep else normalizedMin).coerceAtMost(normalizedMax)
    } else {
        val next = current - normalizedStep
        // Stepping below min drops to 0 instead of clamping; with min 2 and step 0.5, decreasing
        // from 2 gives 0.
        if (next < normalizedMin) 0.0 else next
    }
}

fun normalizeGuidePackageQuantityInput(
    raw: String,
    min: Double,
    max: Double,
    step: Double
): Double {
    // Text that is unparseable after sanitizing, or that parses to a non-positive number, yields
    // 0.
    val parsed = sanitizeGuidePackageQuantityText(raw).toDoubleOrNull() ?: return 0.0
    if (parsed <= 0.0) return 0.0
    val normalizedStep = if (step > 0.0) step else 1.0
    val normalizedMin = if (min > 0.0) min else normalizedStep
    val normalizedMax = if (max > 0.0) max.coerceAtLeast(normalizedMin) else normalizedMin
    // The value is clamped first, then snapped down onto the step grid counted from min; with min
    // 1, step 0.5 and max 4, typing 2.7 gives floor(1.7 / 0.5) = 3 steps, so the result is 2.5.
    val unitsFromMin = floor(((parsed.coerceIn(normalizedMin, normalizedMax)) - normalizedMin) / normalizedStep)
        .coerceAtLeast(0.0)
    return (normalizedMin + unitsFromMin * normalizedStep).coerceIn(normalizedMin, normalizedMax)
}

/**
 * Keeps only digits and the first dot, then cuts the result to 8 characters, so "-3" reads as 3.
 */
private fun sanitizeGuidePackageQuantityText(raw: String): String =
    buildString {
        var hasDot = false
        raw.trim().forEach { char ->
            when {
                char.isDigit() -> append(char)
                char == '.' && !hasDot -> {
                    hasDot = true
                    append(char)
                }
            }
        }
    }.take(8)

/**
 * Returns true only when the user is logged in, no submit or quote refresh is running, no checkout
 * exists yet, and a window, an amount and a provider are all present.
 */
fun canSubmitGuideBooking(
    isLoggedIn: Boolean,
    isSubmitting: Boolean,
    isQuoteRefreshPending: Boolean,
    hasCheckout: Boolean,
    hasBookingWindow: Boolean,
    hasQuoteOrPreviewAmount: Boolean,
    hasSelectedProvider: Boolean
): Boolean =
    isLoggedIn &&
        !isSubmitting &&
        !isQuoteRefreshPending &&
        !hasCheckout &&
        hasBookingWindow &&
        hasQuoteOrPreviewAmount &&
        hasSelectedProvider
