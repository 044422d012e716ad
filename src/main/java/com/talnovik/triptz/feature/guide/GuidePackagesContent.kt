/*
 * Renders the guide center's service-package section in Compose from constructor-supplied lists
 * and caller-owned state holders. It stacks, in order, optional error and notice cards, an
 * identity card summarising the package count, a sheet listing package preview cards, and an add
 * button. Tapping a preview (only when editing is allowed) or the add button writes to
 * editingPackage and then sheet. The caller reads those values to open the package editor, with a
 * null package meaning a new one.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * The MutableState fields are read during composition, so a write to any of them from elsewhere
 * recomposes this content. editingPackage and sheet are also written here.
 */
internal class GuidePackagesContent(
    private val baseRateText: String,
    private val packagePreviews: List<GuidePackagePreview>,
    private val activeProfile: GuideProfileDetail?,
    private val canEditPackages: Boolean,
    private val errorMessage: MutableState<String?>,
    private val packageEditorNotice: MutableState<String?>,
    private val activePackages: List<GuideServicePackageDetail>,
    private val editingPackage: MutableState<GuideServicePackageDetail?>,
    private val sheet: MutableState<GuideCenterSheet?>,
) {
    @Composable
    operator fun invoke() {
          // The error card appears only for a non-null, non-blank message. An empty or
          // whitespace-only message shows nothing.
          if (!(errorMessage.value
              .isNullOrBlank())
          ) {
            GuideSurfaceCard {
                    Text(
                      text = errorMessage.value ?: "",
                      color = TriptzColors.Primary,
                      style = MaterialTheme.typography.bodySmall,
                      fontWeight = FontWeight.Bold
                    )
            }
          }
          if (!(packageEditorNotice.value
              .isNullOrBlank())
          ) {
            GuideSurfaceCard {
                    Text(
                      text = packageEditorNotice.value ?: "",
                      color = TriptzColors.TextSecondary,
                      style = MaterialTheme.typography.bodySmall,
                      fontWeight = FontWeight.Bold
                    )
            }
          }
          // The count comes from packagePreviews, not activePackages. For example, 3 previews give
          // the destination label "已配置 3 个", and 0 previews give "待配置".
          GuideCenterIdentityCard(
            fallbackName = baseRateText,
            bio = "服务包用于旅拍、修图、预约协助等附加服务。",
            avatarText = "当前服务包 " + packagePreviews.size + " 个",
            destinationLabel = if (packagePreviews.isEmpty()) "待配置" else "已配置 " + packagePreviews.size + " 个",
            badgeText = "",
            avatarSource = activeProfile.toGuideCenterAvatarSource()
          )
          GuideTopSheetSurface(
            title = "可加服务包"
          ) {
                  // The empty-state row checks activePackages while the list below iterates
                  // packagePreviews, so both can show if the two lists differ in size.
                  if (activePackages.isEmpty()) {
                    GuideInfoRow(
                      label = "暂无服务包",
                      value = "可通过下方按钮新增附加服务"
                    )
                  }
                  packagePreviews.forEachIndexed { index, preview ->
                    Box(
                      modifier = Modifier
                        .then(
                          if (canEditPackages) {
                            // Open the editor for the package matching this preview
                            Modifier.clickable {
                              // The match is by id, taking the first hit. If no active package has
                              // this preview's id, editingPackage becomes null, the same value the
                              // add button uses.
                              editingPackage.value = activePackages.firstOrNull { p1 ->
                                    p1.id == preview.id
                                  }
                              sheet.value = GuideCenterSheet.PackageEditor
                            }
                          } else {
                            Modifier
                          }
                        )
                        .testTag("guide-center-package-" + preview.id)
                    ) {
                      GuidePackageCard(
                        item = preview
                      )
                    }
                    // Dividers go only between items. With 3 previews, dividers follow the first
                    // two, giving 2 in total.
                    if (index != packagePreviews.lastIndex) {
                      GuideThinDivider()
                    }
                  }
          }
          // Setting editingPackage to null before opening the editor marks the session as a new
          // package. The button is disabled under the same flag that makes previews non-clickable.
          GuidePrimaryButton(
            text = "新增服务包",
            testTag = "guide-center-packages-save",
            enabled = canEditPackages,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
              editingPackage.value = null
              sheet.value = GuideCenterSheet.PackageEditor
            }
          )
      }
}
