/*
 * Composes the first step of the guide application form: a header and three text inputs bound to
 * the displayName, bio and phone states. Each input's change handler stores the typed text in its
 * state, clears the form-wide submitError and calls clearFieldErrors with that field's key, so a
 * stale message goes away on the next edit. Each input's error text is looked up in fieldErrors by
 * that same key.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x1(
    private val displayName: androidx.compose.runtime.MutableState<String>,
    private val bio: androidx.compose.runtime.MutableState<String>,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val submitError: androidx.compose.runtime.MutableState<String?>,
    private val fieldErrors: androidx.compose.runtime.MutableState<Map<String, String>>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        // The trailing "1/3" marks this as the first of three steps.
        GuideSectionTitleRow(
            title = "申请基本信息",
            meta = "先完成准入审核，接单设置稍后补充",
            trailing = "1/3"
        )
        // The key "displayName" must match in both the error lookup and the clearFieldErrors call,
        // or an error would show but never clear.
        GuideApplicationInputField(
            label = "向导名称",
            value = displayName.value,
            onValueChange = {
                displayName.value = it
                submitError.value = null
                fieldErrors.clearFieldErrors("displayName")
            },
            testTag = "guide-application-display-name",
            error = fieldErrors.value["displayName"]
        )
        GuideApplicationInputField(
            label = "向导介绍",
            value = bio.value,
            onValueChange = {
                bio.value = it
                submitError.value = null
                fieldErrors.clearFieldErrors("bio")
            },
            testTag = "guide-application-bio",
            minHeight = 108.dp,
            singleLine = false,
            error = fieldErrors.value["bio"]
        )
        GuideApplicationInputField(
            label = "联系电话",
            value = phone.value,
            onValueChange = {
                phone.value = it
                submitError.value = null
                fieldErrors.clearFieldErrors("phone")
            },
            testTag = "guide-application-phone",
            error = fieldErrors.value["phone"]
        )
    }
}
