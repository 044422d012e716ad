/*
 * Renders the guide's editable profile and booking settings inside a Column the caller supplies,
 * reading and writing state holders the caller owns. Each input writes its MutableState directly,
 * so the caller's save step reads the current values from those same holders. Most edits also
 * reset saveMessage and drop the matching key from fieldErrors through clearFieldErrors, so an
 * error goes away once the user changes that field. Error keys such as displayName, regionCodes or
 * hourlyRate must match the keys the caller puts into fieldErrors. The save message, when present
 * and not blank, is shown last.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.feature.region.AdministrativeRegionMultiSelectField
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.ui.theme.TriptzColors

// Editable fields of the guide profile sheet; every edit clears the save message and the field's errors.
@Composable
internal fun ColumnScope.GuideCenterProfileColumnContent(
    activeProfile: GuideProfileDetail?,
    displayName: MutableState<String>,
    slug: MutableState<String>,
    bio: MutableState<String>,
    regionRepository: RegionRepository,
    guideRepository: GuideRepository,
    selectedRegionCodes: MutableState<List<String>>,
    selectedRegionDisplayNames: MutableState<Map<String, String>>,
    selectedLanguageCodes: MutableState<List<String>>,
    languageText: String,
    leadTime: MutableState<String>,
    cancellation: MutableState<String>,
    saveMessage: MutableState<String?>,
    fieldErrors: MutableState<Map<String, String>>,
    languageOptions: MutableState<List<GuideSupportOption>>,
    rate: MutableState<String>,
    currency: MutableState<String>,
    minHours: MutableState<String>,
    maxHours: MutableState<String>,
) {
    // A null profile counts as status 1, so the stage notice and its divider appear only when a
    // loaded profile has some other status.
    if ((activeProfile?.status ?: 1) != 1) {
        GuideInfoRow(
            label = "当前阶段",
            value = "准入已通过，补充以下接单设置后才会公开接单",
        )
        GuideThinDivider()
    }
    // Each field looks up its error under its own key in fieldErrors; when the key is absent, no
    // error is shown.
    GuideCenterInputField(
        label = "名称",
        value = displayName.value,
        onValueChange = {
            displayName.value = it
            saveMessage.value = null
            fieldErrors.clearFieldErrors("displayName")
        },
        testTag = "guide-center-profile-display-name",
        error = fieldErrors.value["displayName"],
    )
    GuideCenterInputField(
        label = "公开标识",
        value = slug.value,
        onValueChange = {
            slug.value = it
            saveMessage.value = null
            fieldErrors.clearFieldErrors("slug")
        },
        testTag = "guide-center-profile-slug",
        error = fieldErrors.value["slug"],
    )
    // The 88.dp minHeight gives the bio a taller box than the single-line fields.
    GuideCenterInputField(
        label = "简介",
        value = bio.value,
        onValueChange = {
            bio.value = it
            saveMessage.value = null
            fieldErrors.clearFieldErrors("bio")
        },
        testTag = "guide-center-profile-bio",
        minHeight = 88.dp,
        error = fieldErrors.value["bio"],
    )
    GuideThinDivider()
    // Selected regions live in two holders: the ordered code list, and a map from code to display
    // name that labels each selection.
    AdministrativeRegionMultiSelectField(
        title = "服务地区",
        selectedCodes = selectedRegionCodes.value,
        selectedDisplayNames = selectedRegionDisplayNames.value,
        testTag = "guide-profile-region",
        loadOptions = GuideRegionLoader(regionRepository, guideRepository),
        onAddSelection = { path ->
            val code = path.lastOrNull()?.code ?: return@AdministrativeRegionMultiSelectField
            if (code !in selectedRegionCodes.value) {
                // A code is appended only if it is not already listed, but its display name is
                // written on every add, so re-adding a region refreshes its full name. A path with
                // no last element adds nothing.
                selectedRegionCodes.value = selectedRegionCodes.value + code
            }
            selectedRegionDisplayNames.value = selectedRegionDisplayNames.value + (code to path.toAdministrativeRegionFullName())
            saveMessage.value = null
            fieldErrors.clearFieldErrors("regionCodes")
        },
        onRemoveCode = { code ->
            selectedRegionCodes.value = selectedRegionCodes.value - code
            selectedRegionDisplayNames.value = selectedRegionDisplayNames.value - code
            saveMessage.value = null
        },
    )
    // The region field takes no error parameter, so the regionCodes error is drawn as a separate
    // line beneath it. Adding a region clears this error, but removing one leaves it in place.
    fieldErrors.value["regionCodes"]?.let { message ->
        Text(message, color = TriptzColors.Like, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
    // languageText comes from the caller and is passed through as the field's summary text. The
    // choices come from languageOptions, so an empty list leaves nothing to pick.
    GuideOptionMultiSelectField(
        title = "服务语言",
        selectedCodes = selectedLanguageCodes.value,
        options = languageOptions.value,
        inputFieldTag = "guide-center-profile-language",
        onSelectedCodesChange = { codes ->
            selectedLanguageCodes.value = codes
            saveMessage.value = null
            fieldErrors.clearFieldErrors("languageCodes")
        },
        valueText = languageText,
    )
    fieldErrors.value["languageCodes"]?.let { message ->
        Text(message, color = TriptzColors.Like, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
    GuideThinDivider()
    // weight(1f) on both fields splits the row width equally, and Top alignment keeps them level
    // when only one of them shows an error.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        GuideCenterInputField(
            label = "基础时薪",
            value = rate.value,
            onValueChange = {
                rate.value = it
                saveMessage.value = null
                fieldErrors.clearFieldErrors("hourlyRate")
            },
            testTag = "guide-center-profile-rate",
            modifier = Modifier.weight(1f),
            error = fieldErrors.value["hourlyRate"],
        )
        GuideCenterInputField(
            label = "币种",
            value = currency.value,
            onValueChange = {
                currency.value = it
                saveMessage.value = null
                fieldErrors.clearFieldErrors("currency")
            },
            testTag = "guide-center-profile-currency",
            modifier = Modifier.weight(1f),
            error = fieldErrors.value["currency"],
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Changing the minimum clears the errors on both minHours and maxHours, since a range
        // error may sit under either key. Changing the maximum clears only its own key.
        GuideCenterInputField(
            label = "最短小时",
            value = minHours.value,
            onValueChange = {
                minHours.value = it
                saveMessage.value = null
                fieldErrors.clearFieldErrors("minHours", "maxHours")
            },
            testTag = "guide-center-profile-min-hours",
            modifier = Modifier.weight(1f),
            error = fieldErrors.value["minHours"],
        )
        GuideCenterInputField(
            label = "最长小时",
            value = maxHours.value,
            onValueChange = {
                maxHours.value = it
                saveMessage.value = null
                fieldErrors.clearFieldErrors("maxHours")
            },
            testTag = "guide-center-profile-max-hours",
            modifier = Modifier.weight(1f),
            error = fieldErrors.value["maxHours"],
        )
    }
    GuideCenterInputField(
        label = "提前小时",
        value = leadTime.value,
        onValueChange = {
            leadTime.value = it
            saveMessage.value = null
            fieldErrors.clearFieldErrors("leadTime")
        },
        testTag = "guide-center-profile-lead-time",
        error = fieldErrors.value["leadTime"],
    )
    // Guest count appears as fixed text, not as an editable field.
    GuideInfoRow(
        label = "接待人数",
        value = "按服务包或预约规则控制，不在公开资料中展示",
    )
    // This field only updates cancellation. It leaves saveMessage and fieldErrors untouched and
    // shows no error text.
    GuideCenterInputField(
        label = "取消规则",
        value = cancellation.value,
        onValueChange = {
            cancellation.value = it
        },
        testTag = "guide-center-profile-cancellation",
        minHeight = 82.dp,
    )
    // A null or blank message shows nothing. A message that is shown uses the same colour, weight
    // and style as the field errors.
    saveMessage.value?.takeIf(String::isNotBlank)?.let { message ->
        Text(message, color = TriptzColors.Like, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}
