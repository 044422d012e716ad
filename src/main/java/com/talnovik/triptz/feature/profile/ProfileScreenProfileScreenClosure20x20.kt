/*
 * Renders the profile settings drawer inside an animated visibility block and turns each drawer
 * action into writes on MutableState flags held by the caller. Actions that open a full screen
 * (profile editor, feedback, account deletion, blocked users) first clear the drawer flag.
 * Document, customer service and logout set only their own flag and leave the drawer flag
 * untouched.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.feature.appdocuments.AppDocumentLink
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig

/**
 * Holds references to state holders owned by the caller, so values written here are seen wherever
 * those same holders are read.
 */
internal class ProfileScreenProfileScreenClosure20x20(
    private val showsProfileEditor: MutableState<Boolean>,
    private val complianceConfig: AppComplianceRuntimeConfig?,
    private val profileDetail: MutableState<MyProfileDetail?>,
    private val showsSettingsDrawer: MutableState<Boolean>,
    private val presentedDocument: MutableState<AppDocumentLink?>,
    private val showsFeedbackScreen: MutableState<Boolean>,
    private val showsCustomerServiceDialog: MutableState<Boolean>,
    private val showsAccountDeletion: MutableState<Boolean>,
    private val showsBlockedUsers: MutableState<Boolean>,
    private val showsLogoutConfirmation: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Each callback is wrapped in remember so one lambda instance is reused across
        // recompositions. The lambdas read the holders and not their values, so they always write
        // current state.
        ProfileSettingsDrawer(
            profile = profileDetail.value,
            onBackClick = remember {
                {
                    showsSettingsDrawer.value = false
                }
            },
            onProfileEditClick = remember(showsProfileEditor) {
                {
                    // Both flags change inside the same click handler, so the drawer closes in the
                    // same event that opens the editor.
                    showsSettingsDrawer.value = false
                    showsProfileEditor.value = true
                }
            },
            onDocumentClick = remember {
                { document: AppDocumentLink ->
                    presentedDocument.value = document
                }
            },
            onFeedbackClick = remember {
                {
                    showsSettingsDrawer.value = false
                    showsFeedbackScreen.value = true
                }
            },
            onCustomerSupportClick = remember {
                {
                    // Unlike the screen-opening actions, this leaves showsSettingsDrawer true, so
                    // the drawer stays open while the dialog flag is set.
                    showsCustomerServiceDialog.value = true
                }
            },
            onDeleteAccountClick = remember {
                {
                    showsSettingsDrawer.value = false
                    showsAccountDeletion.value = true
                }
            },
            onBlockedUsersClick = remember {
                {
                    showsSettingsDrawer.value = false
                    showsBlockedUsers.value = true
                }
            },
            complianceConfig = complianceConfig,
            onLogoutClick = remember {
                {
                    showsLogoutConfirmation.value = true
                }
            },
        )
    }
}
