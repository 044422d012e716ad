/*
 * Generic accessors over Compose State and MutableState holders: each reader returns state.value
 * and each writer assigns it, so callers reach the root's holders only through these named
 * functions. Because every function is generic in T, the compiler only checks that the value
 * matches the holder's own type. Nothing here ties a name to one particular holder. Writing
 * through MutableState.value goes through Compose's snapshot system, so composables that read the
 * same holder recompose after a write.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the root's state holders, under the names the shell's parts call them by.

internal fun <T> setWarmupFinished(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> readSavedHomeRegion(state: State<T>): T = state.value
internal fun <T> readPendingAutoLocateJob(state: State<T>): T = state.value
internal fun <T> writePendingAutoLocateJob(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> readHasDiscoveryWarmup(state: State<T>): T = state.value
internal fun <T> readLastDiscoveryWarmupRegionCode(state: State<T>): T = state.value
internal fun <T> setPermissionPending(state: MutableState<T>, value: T) { state.value = value }
/**
 * Despite the is- prefix, this returns whatever T the holder carries, not necessarily a Boolean.
 */
internal fun <T> isHomeForegroundStarted(state: State<T>): T = state.value
internal fun <T> setHomeForegroundStarted(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setLocationPermissionGranted(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSavedHomeRegion(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setHomeLaunchWarmupComplete(state: MutableState<T>, value: T) { state.value = value }
/**
 * Performs exactly the same assignment as setHomeLaunchWarmupComplete.
 */
internal fun <T> writeHomeLaunchWarmupComplete(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPushNotificationsEnabled(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setNotificationPermissionBlocked(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPushResumeCount(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getPushResumeCount(state: State<T>): T = state.value
internal fun <T> setDialogActionState(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getDialogActionState(state: State<T>): T = state.value
internal fun <T> getLastUpdateCheck(state: State<T>): T = state.value
internal fun <T> getUpdateCheckResult(state: State<T>): T = state.value
/**
 * Unlike the generic writers, these two are extensions fixed to Boolean holders and are called on
 * the holder itself, as in state.setPermissionGranted(true).
 */
internal fun MutableState<Boolean>.setPermissionGranted(granted: Boolean) { value = granted }
internal fun MutableState<Boolean>.setSettingsGuidanceShown(shown: Boolean) { value = shown }
internal fun <T> triptzRootSetPublishErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> triptzRootSetShowPublishOverlay(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> triptzRootShowPublishOverlay(state: State<T>): T = state.value
internal fun <T> triptzRootSetShowLoginOverlay(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> triptzRootPendingAuthRecoveryAction(state: State<T>): T = state.value
internal fun <T> triptzRootSetPendingAuthRecoveryAction(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> triptzRootLatestSelectedTab(state: State<T>): T = state.value
