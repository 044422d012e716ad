/*
 * Holds the string keys under which the validators in this package store error messages in a
 * field-error map, so anything reading that map must look entries up by these same constants.
 */
package com.talnovik.triptz.feature.guide

object GuideFormFieldKeys {
    const val DisplayName = "displayName"
    const val Slug = "slug"
    const val Bio = "bio"
    const val HourlyRate = "hourlyRate"
    const val Currency = "currency"
    const val MinHours = "minHours"
    const val MaxHours = "maxHours"
    const val LeadTime = "leadTime"
    const val PartySize = "partySize"
    const val TimeZoneId = "timeZoneId"
    const val RegionCodes = "regionCodes"
    const val LanguageCodes = "languageCodes"
    const val Phone = "phone"
    const val IdentityFiles = "identityFiles"
    const val CriminalRecordFiles = "criminalRecordFiles"
}
