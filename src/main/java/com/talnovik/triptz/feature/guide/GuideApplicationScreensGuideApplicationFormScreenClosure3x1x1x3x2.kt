/*
 * Renders the service region and language step of the guide application form, reading and writing
 * MutableState holders supplied by the caller. Region picks add a code to selectedRegionCodes and
 * a full name to selectedRegionDisplayNames, and removals drop both. Language picks replace
 * selectedLanguageCodes wholesale. Every edit resets submitError, while add and language changes
 * also call clearFieldErrors for their key. Error text for each field is read from fieldErrors
 * under "regionCodes" or "languageCodes".
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.feature.region.AdministrativeRegionMultiSelectField
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.ui.theme.TriptzColors

/** Service region and language section of the guide application form. */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x2(
    private val regionRepository: RegionRepository,
    private val selectedRegionCodes: MutableState<List<String>>,
    private val selectedRegionDisplayNames: MutableState<Map<String, String>>,
    private val selectedLanguageCodes: MutableState<List<String>>,
    private val submitError: MutableState<String?>,
    private val fieldErrors: MutableState<Map<String, String>>,
    private val languageOptions: MutableState<List<GuideSupportOption>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        GuideSectionTitleRow(
            title = "服务地区与语言",
            meta = "用于审核你适合服务的城市与沟通能力",
            trailing = "2/3",
        )
        AdministrativeRegionMultiSelectField(
            title = "服务地区",
            selectedCodes = selectedRegionCodes.value,
            selectedDisplayNames = selectedRegionDisplayNames.value,
            testTag = "guide-application-region",
            loadOptions = remember(regionRepository) {
                // Keyed on regionRepository, so the loader object is kept across recompositions
                // and rebuilt only when a different repository is passed.
                GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x2x1x1(regionRepository)
            },
            onAddSelection = { path ->
                val option = path.lastOrNull() ?: return@AdministrativeRegionMultiSelectField
                if (option.code !in selectedRegionCodes.value) {
                    // The membership check keeps codes unique, but the display name below is still
                    // written, so re-adding code A with codes [A] leaves [A] and refreshes A's
                    // name.
                    selectedRegionCodes.value = selectedRegionCodes.value + option.code
                }
                selectedRegionDisplayNames.value =
                    selectedRegionDisplayNames.value + (option.code to path.toAdministrativeRegionFullName())
                submitError.value = null
                fieldErrors.clearFieldErrors("regionCodes")
            },
            onRemoveCode = { code ->
                selectedRegionCodes.value = selectedRegionCodes.value - code
                selectedRegionDisplayNames.value = selectedRegionDisplayNames.value - code
                submitError.value = null
            },
        )
        // The error text is shown only while the map holds the "regionCodes" key.
        fieldErrors.value["regionCodes"]?.let { error ->
            Text(error, color = TriptzColors.like, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }
        // The callback receives the full new list, which replaces the old one rather than merging
        // with it.
        GuideOptionMultiSelectField(
            title = "服务语言",
            selectedCodes = selectedLanguageCodes.value,
            options = languageOptions.value,
            inputFieldTag = "guide-application-language",
            onSelectedCodesChange = { codes ->
                selectedLanguageCodes.value = codes
                submitError.value = null
                fieldErrors.clearFieldErrors("languageCodes")
            },
        )
        fieldErrors.value["languageCodes"]?.let { error ->
            Text(error, color = TriptzColors.like, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        }
    }
}
