package com.talnovik.triptz.feature.guide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

@Composable
internal fun GuideCenterInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    minHeight: Dp = 56.dp,
    error: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it, color = TriptzColors.like) } },
        modifier = modifier.heightIn(min = minHeight).testTag(testTag),
    )
}

/** Guide profile and service setup: public profile, service regions and languages, booking boundaries. */
@Composable
internal fun GuideCenterProfileScreen(
    guideRepository: GuideRepository,
    regionRepository: RegionRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val activeProfile = remember { mutableStateOf<GuideProfileDetail?>(null) }
    val displayName = remember { mutableStateOf("") }
    val slug = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val regionCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val regionNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val languageCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val languageOptions = remember { mutableStateOf(GuideFallbackLanguageOptions) }
    val rate = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("") }
    val minHours = remember { mutableStateOf("") }
    val maxHours = remember { mutableStateOf("") }
    val leadTime = remember { mutableStateOf("") }
    val cancellation = remember { mutableStateOf("") }
    val saveMessage = remember { mutableStateOf<String?>(null) }
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val isSaving = remember { mutableStateOf(false) }
    LaunchedEffect(guideRepository) {
        runCatching { guideRepository.getGuideSupportOptions() }
            .onSuccess { options -> options.languages.takeIf { it.isNotEmpty() }?.let { languageOptions.value = it } }
        runCatching { guideRepository.getMyGuideProfile() }
            .onSuccess { profile ->
                activeProfile.value = profile ?: return@onSuccess
                displayName.value = profile.displayName
                slug.value = profile.slug
                bio.value = profile.bio
                regionCodes.value = profile.serviceRegionCodes
                regionNames.value = profile.serviceRegionsDisplay.associate { it.code to it.fullName }
                languageCodes.value = profile.languageCodes
                rate.value = formatGuideProfileNumber(profile.baseHourlyRate)
                currency.value = profile.currency
                minHours.value = profile.minBookingHours.toString()
                maxHours.value = profile.maxBookingHours.toString()
                leadTime.value = profile.leadTimeHours.toString()
                cancellation.value = profile.cancellationPolicySummary.orEmpty()
            }
            .onFailure { error -> saveMessage.value = error.toUserMessage("向导资料加载失败") }
    }
    BackHandler(onBack = onBack)
    val languageText = languageOptions.value.filter { it.code in languageCodes.value }.joinToString(" / ") { it.displayName }
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-center-profile")) {
        GuideCenterPage("资料维护", "公开资料与接待边界", "guide-center-profile-header", onBack) {
            GuideSurfaceCard {
                GuideCenterProfileColumnContent(
                    activeProfile.value, displayName, slug, bio, regionRepository, guideRepository, regionCodes, regionNames,
                    languageCodes, languageText, leadTime, cancellation, saveMessage, fieldErrors, languageOptions, rate,
                    currency, minHours, maxHours,
                )
            }
            GuidePrimaryButton(
                text = if (isSaving.value) "保存中" else "保存资料",
                testTag = "guide-center-profile-save",
                enabled = activeProfile.value != null && !isSaving.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = click@{
                    val profile = activeProfile.value ?: return@click
                    val validation = validateGuideProfileForm(
                        GuideProfileValidationInput(
                            displayName.value, slug.value, bio.value, rate.value, currency.value, minHours.value, maxHours.value,
                            leadTime.value, profile.maxPartySize.toString(), profile.timeZoneId, regionCodes.value, languageCodes.value,
                        ),
                    )
                    fieldErrors.value = validation.fieldErrors
                    if (validation.fieldErrors.isNotEmpty()) {
                        saveMessage.value = "请先修正标记的字段"
                        return@click
                    }
                    isSaving.value = true
                    scope.launch {
                        runCatching {
                            guideRepository.updateMyGuideProfile(
                                UpdateGuideProfileRequest(
                                    displayName = displayName.value.trim(),
                                    slug = slug.value.trim(),
                                    bio = bio.value.trim(),
                                    serviceRegionCodes = regionCodes.value,
                                    languageCodes = languageCodes.value,
                                    baseHourlyRate = rate.value.trim().toDouble(),
                                    currency = currency.value.trim(),
                                    minBookingHours = minHours.value.trim().toInt(),
                                    maxBookingHours = maxHours.value.trim().toInt(),
                                    leadTimeHours = leadTime.value.trim().toInt(),
                                    maxPartySize = profile.maxPartySize,
                                    timeZoneId = profile.timeZoneId,
                                    cancellationPolicySummary = cancellation.value.trim().ifBlank { null },
                                ),
                            )
                        }.onSuccess { saveMessage.value = "资料已保存" }
                            .onFailure { error -> saveMessage.value = error.toUserMessage("资料保存失败") }
                        isSaving.value = false
                    }
                },
            )
        }
    }
}

private fun formatGuideProfileNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
