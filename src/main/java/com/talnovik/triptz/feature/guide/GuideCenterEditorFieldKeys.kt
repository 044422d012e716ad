/*
 * Holds the string keys under which the package and calendar editor validators file their error
 * messages. A form field can look up its own error by the same constant the validator used to
 * store it.
 */
package com.talnovik.triptz.feature.guide

internal object GuideCenterEditorFieldKeys {
    const val PackageTemplate = "packageTemplate"
    const val PackageName = "packageName"
    const val PackageDescription = "packageDescription"
    const val PackagePrice = "packagePrice"
    const val PackageCurrency = "packageCurrency"
    const val PackageUnitCode = "packageUnitCode"
    const val PackageMinQuantity = "packageMinQuantity"
    const val PackageMaxQuantity = "packageMaxQuantity"
    const val PackageQuantityStep = "packageQuantityStep"
    const val PackageGrant = "packageGrant"
    const val PackageSort = "packageSort"
    const val CalendarStartHour = "calendarStartHour"
    const val CalendarEndHour = "calendarEndHour"
    const val CalendarWeekdayMask = "calendarWeekdayMask"
    const val CalendarPriority = "calendarPriority"
}
