/*
 * Checks the raw text of the guide package and calendar editor forms, trimming numeric fields
 * before parsing. It collects one message per failing field, keyed by GuideCenterEditorFieldKeys,
 * into a GuideFormValidationResult. Every check runs independently, so all failing fields are
 * reported in one pass rather than stopping at the first.
 */
package com.talnovik.triptz.feature.guide

internal fun validateGuidePackageEditorForm(input: GuidePackageEditorValidationInput): GuideFormValidationResult {
    // A linked map keeps errors in the order the checks run. A later check on the same key
    // replaces the earlier message.
    val errors = linkedMapOf<String, String>()

    if (input.templateId.isBlank()) {
        errors[GuideCenterEditorFieldKeys.PackageTemplate] = "请选择服务类型"
    }

    if (input.unitCode.isBlank()) {
        errors[GuideCenterEditorFieldKeys.PackageUnitCode] = "暂无可用计费单位"
    }

    val price = input.price.trim().toDoubleOrNull()
    if (price == null) {
        errors[GuideCenterEditorFieldKeys.PackagePrice] = "请填写有效单价"
    }

    val minQuantity = input.minQuantity.trim().toDoubleOrNull()
    if (minQuantity == null) {
        errors[GuideCenterEditorFieldKeys.PackageMinQuantity] = "请填写有效最小数量"
    }

    val maxQuantity = input.maxQuantity.trim().toDoubleOrNull()
    if (maxQuantity == null) {
        errors[GuideCenterEditorFieldKeys.PackageMaxQuantity] = "请填写有效最大数量"
    }

    // This check runs only when both values parse, and it overwrites the max-quantity entry. Equal
    // values pass: min 1 and max 1 give no error.
    if (minQuantity != null && maxQuantity != null && maxQuantity < minQuantity) {
        errors[GuideCenterEditorFieldKeys.PackageMaxQuantity] = "最大数量不能小于最小数量"
    }

    return GuideFormValidationResult(errors)
}

internal fun validateGuideCalendarEditorForm(input: GuideCalendarEditorValidationInput): GuideFormValidationResult {
    val errors = linkedMapOf<String, String>()
    val startHour = input.startHour.trim().toIntOrNull()
    if (startHour == null) {
        errors[GuideCenterEditorFieldKeys.CalendarStartHour] = "请填写有效开始小时"
    }

    val endHour = input.endHour.trim().toIntOrNull()
    if (endHour == null) {
        errors[GuideCenterEditorFieldKeys.CalendarEndHour] = "请填写有效结束小时"
    }

    val weekdayMask = input.weekdayMask.trim().toIntOrNull()
    // The weekday mask is required only when ruleScope is "1". For any other scope, a missing or
    // zero mask is accepted.
    if (input.ruleScope == "1" && (weekdayMask == null || weekdayMask <= 0)) {
        errors[GuideCenterEditorFieldKeys.CalendarWeekdayMask] = "请至少选择一个可预约星期"
    }

    val priority = input.priority.trim().toIntOrNull()
    if (priority == null) {
        errors[GuideCenterEditorFieldKeys.CalendarPriority] = "请填写有效优先级"
    }

    // Unlike the quantities, equal hours fail here: start 9 with end 9 is rejected.
    if (startHour != null && endHour != null && endHour <= startHour) {
        errors[GuideCenterEditorFieldKeys.CalendarEndHour] = "结束小时必须晚于开始小时"
    }

    return GuideFormValidationResult(errors)
}
