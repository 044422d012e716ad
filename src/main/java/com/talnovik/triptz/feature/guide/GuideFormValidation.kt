/*
 * Checks guide form input strings and returns a map from field key to a user-facing message for
 * each failed check. The application form runs its own checks inline. The profile form passes its
 * profile-specific messages into a shared private helper that also checks slug, rate, currency,
 * hour limits, lead time, party size and time zone. Both build a linked map, so errors come out in
 * check order, and a later write to the same key replaces the earlier message.
 */
package com.talnovik.triptz.feature.guide

fun validateGuideApplicationForm(input: GuideApplicationValidationInput): GuideFormValidationResult {
    val errors = linkedMapOf<String, String>()
    if (input.displayName.isBlank()) {
        errors[GuideFormFieldKeys.DisplayName] = "请填写向导名称"
    }
    if (input.bio.isBlank()) {
        errors[GuideFormFieldKeys.Bio] = "请填写向导介绍"
    }

    // Blank codes are dropped first, so a list of only "" or " " counts as no selection.
    val selectedRegions = input.selectedRegionCodes.filter { it.isNotBlank() }
    if (selectedRegions.isEmpty()) {
        errors[GuideFormFieldKeys.RegionCodes] = "请至少选择 1 个服务地区"
    }

    val selectedLanguages = input.selectedLanguageCodes.filter { it.isNotBlank() }
    if (selectedLanguages.isEmpty()) {
        errors[GuideFormFieldKeys.LanguageCodes] = "请至少选择 1 种服务语言"
    }

    val normalizedPhone = input.phone.trim()
    // The length is taken after trimming and inner spaces count toward it: "13800000000" passes,
    // while a 10-digit number fails even when padded with outer spaces.
    val phoneLooksValid = normalizedPhone.length == 11 && normalizedPhone.all { it.isDigit() || it.isWhitespace() }
    if (!phoneLooksValid) {
        errors[GuideFormFieldKeys.Phone] = "请输入 11 位联系电话"
    }

    // Any count of zero or below is treated as no upload.
    if (input.identityFileCount <= 0) {
        errors[GuideFormFieldKeys.IdentityFiles] = "请先上传身份证明"
    }
    if (input.criminalRecordFileCount <= 0) {
        errors[GuideFormFieldKeys.CriminalRecordFiles] = "请先上传无犯罪记录证明"
    }

    return GuideFormValidationResult(fieldErrors = errors)
}

fun validateGuideProfileForm(input: GuideProfileValidationInput): GuideFormValidationResult {
    val errors = validateGuideCommonFields(
        displayName = input.displayName,
        displayNameMessage = "请填写名称",
        slug = input.slug,
        bio = input.bio,
        bioMessage = "请填写简介",
        hourlyRate = input.rate,
        currency = input.currency,
        minHours = input.minHours,
        minHoursMessage = "请填写有效最短小时",
        maxHours = input.maxHours,
        maxHoursMessage = "请填写有效最长小时",
        maxHoursRangeMessage = "最长小时不能小于最短小时",
        leadTime = input.leadTime,
        leadTimeMessage = "请填写有效提前小时",
        partySize = input.maxParty,
        partySizeMessage = "请填写有效最大接待人数",
        timeZoneId = input.timeZoneId,
        selectedRegionCodes = input.selectedRegionCodes,
        selectedLanguageCodes = input.selectedLanguageCodes,
    )
    return GuideFormValidationResult(fieldErrors = errors)
}

/**
 * Name, bio and numeric-field messages come from the caller, while the other messages are fixed
 * here.
 */
private fun validateGuideCommonFields(
    displayName: String,
    displayNameMessage: String,
    slug: String,
    bio: String,
    bioMessage: String,
    hourlyRate: String,
    currency: String,
    minHours: String,
    minHoursMessage: String,
    maxHours: String,
    maxHoursMessage: String,
    maxHoursRangeMessage: String,
    leadTime: String,
    leadTimeMessage: String,
    partySize: String,
    partySizeMessage: String,
    timeZoneId: String,
    selectedRegionCodes: List<String>,
    selectedLanguageCodes: List<String>,
): Map<String, String> {
    val errors = linkedMapOf<String, String>()

    if (displayName.isBlank()) {
        errors[GuideFormFieldKeys.DisplayName] = displayNameMessage
    }
    if (slug.isBlank()) {
        errors[GuideFormFieldKeys.Slug] = "请填写公开标识"
    }
    if (bio.isBlank()) {
        errors[GuideFormFieldKeys.Bio] = bioMessage
    }
    // Only parseability is checked, so "0" or "-5" passes while "12,5" fails.
    if (hourlyRate.trim().toDoubleOrNull() == null) {
        errors[GuideFormFieldKeys.HourlyRate] = "请填写有效基础时薪"
    }
    if (currency.isBlank()) {
        errors[GuideFormFieldKeys.Currency] = "请填写币种"
    }

    // Parsed hour values are kept for the range check at the end; these integer fields likewise
    // accept zero or negatives.
    val minHoursValue = minHours.trim().toIntOrNull()
    if (minHoursValue == null) {
        errors[GuideFormFieldKeys.MinHours] = minHoursMessage
    }

    val maxHoursValue = maxHours.trim().toIntOrNull()
    if (maxHoursValue == null) {
        errors[GuideFormFieldKeys.MaxHours] = maxHoursMessage
    }

    if (leadTime.trim().toIntOrNull() == null) {
        errors[GuideFormFieldKeys.LeadTime] = leadTimeMessage
    }
    if (partySize.trim().toIntOrNull() == null) {
        errors[GuideFormFieldKeys.PartySize] = partySizeMessage
    }
    if (timeZoneId.isBlank()) {
        errors[GuideFormFieldKeys.TimeZoneId] = "请填写时区"
    }

    if (selectedRegionCodes.filter { it.isNotBlank() }.isEmpty()) {
        errors[GuideFormFieldKeys.RegionCodes] = "请至少选择 1 个服务地区"
    }
    if (selectedLanguageCodes.filter { it.isNotBlank() }.isEmpty()) {
        errors[GuideFormFieldKeys.LanguageCodes] = "请至少选择 1 种服务语言"
    }

    // Runs only when both hour values parse, and it overwrites the max-hours entry: min "4" with
    // max "2" yields the range message.
    if (minHoursValue != null && maxHoursValue != null && maxHoursValue < minHoursValue) {
        errors[GuideFormFieldKeys.MaxHours] = maxHoursRangeMessage
    }
    return errors
}
