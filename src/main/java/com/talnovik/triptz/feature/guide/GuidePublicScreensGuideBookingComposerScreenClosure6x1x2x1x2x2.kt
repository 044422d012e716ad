/*
 * Renders the add-on package section of the booking composer, with one package card and one
 * quantity stepper per package of the guide. Each package's quantity is kept in a shared map keyed
 * by package id. Typed input and the decrement and increment actions each replace that map with a
 * copy that holds the new entry for that package. Once a checkout exists, the stepper's enabled
 * flags are false for every package.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.talnovik.triptz.ui.theme.TriptzColors
import com.talnovik.triptz.feature.content.isLikelyGuid

internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2x2(
    private val guide: GuidePreview,
    private val usePreviewAmounts: Boolean,
    private val packageQuantitiesState: MutableState<Map<String, Double>>,
    private val checkoutState: MutableState<GuideBookingCheckout?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GuideSectionTitleRow("附加服务包", "数量会参与实时报价", null)
        // An empty package list shows only a fixed notice and renders no steppers.
        if (guide.packages.isEmpty()) {
            Text(
                text = "暂无可选服务包",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            for (pkg in guide.packages) {
                // A package with no entry in the map counts as quantity 0.0.
                val quantity = packageQuantitiesState.value[pkg.id] ?: 0.0
                // A package is selectable in preview mode or when its id passes isLikelyGuid.
                // Otherwise the status text says it cannot be chosen and all stepper flags are
                // false.
                val canSelect = usePreviewAmounts || isLikelyGuid(pkg.id)
                // Non-positive limits fall back to defaults.
                val step = pkg.quantityStep.takeIf { it > 0.0 } ?: 1.0
                val maxQuantity = pkg.maxQuantity.takeIf { it > 0.0 } ?: 9.0
                // Without a positive minimum, the minimum becomes one step. For example, step 0.5
                // with minQuantity 0 gives a minimum of 0.5 and, if maxQuantity is also 0, a
                // maximum of 9.0.
                val minQuantity = pkg.minQuantity.takeIf { it > 0.0 } ?: step
                val selectionStatus = if (canSelect) {
                    "起订: ${minQuantity.cleanGuideQuantity()}，上限: ${maxQuantity.cleanGuideQuantity()}"
                } else {
                    "当前服务包暂不可选"
                }
                GuidePackageCard(
                    pkg,
                    Modifier.testTag("guide-booking-compose-package-${pkg.id}")
                )
                // The three flags all require no checkout and a selectable package. The second
                // also needs a quantity above zero, and the third a quantity below maxQuantity.
                GuideQuantityStepper(
                    "数量",
                    quantity.cleanGuideQuantity(),
                    selectionStatus,
                    checkoutState.value == null && canSelect,
                    checkoutState.value == null && canSelect && quantity > 0.0,
                    checkoutState.value == null && canSelect && quantity < maxQuantity,
                    remember(packageQuantitiesState, pkg, minQuantity, maxQuantity, step) {
                        { input: String ->
                            packageQuantitiesState.value = packageQuantitiesState.value +
                                (pkg.id to normalizeGuidePackageQuantityInput(input, minQuantity, maxQuantity, step))
                        }
                    },
                    remember(packageQuantitiesState, pkg, quantity, minQuantity, maxQuantity, step) {
                        {
                            // Map plus pair builds a new map, so other packages keep their
                            // quantities and the state receives a new value. This lambda is keyed
                            // on quantity because it steps from the captured current quantity. The
                            // input handler is not keyed on quantity, since it normalizes the raw
                            // text instead.
                            packageQuantitiesState.value = packageQuantitiesState.value +
                                (pkg.id to nextGuidePackageQuantity(quantity, minQuantity, maxQuantity, step, false))
                        }
                    },
                    remember(packageQuantitiesState, pkg, quantity, minQuantity, maxQuantity, step) {
                        {
                            // This uses the same helper as the decrement action, with the final
                            // argument set to true. It is rebuilt whenever quantity changes.
                            packageQuantitiesState.value = packageQuantitiesState.value +
                                (pkg.id to nextGuidePackageQuantity(quantity, minQuantity, maxQuantity, step, true))
                        }
                    },
                    "guide-booking-compose-package-${pkg.id}"
                )
            }
        }
    }
}
