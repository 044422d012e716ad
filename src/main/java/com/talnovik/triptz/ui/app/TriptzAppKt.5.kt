package com.talnovik.triptz.ui.app

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.auth.AuthRepository
import com.talnovik.triptz.feature.config.AppComplianceRuntimeConfig
import com.talnovik.triptz.feature.config.AppRuntimeConfigRepository
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.ProfileWarmupCoordinator
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateInstaller
import com.talnovik.triptz.feature.update.AppUpdateRepository
import com.talnovik.triptz.ui.navigation.AppTab
import kotlinx.coroutines.Deferred

/**
 * Writes to a state make its readers recompose on a later frame, not during this call. Code that
 * reads the state right after still sees the new value through the snapshot. An empty string is
 * stored like any other value.
 */
private fun setRootString80(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Behaves the same as the other root string setters. Only the state passed in decides which field
 * changes.
 */
private fun setRootString83(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes only the given state. Other root strings are left untouched.
 */
private fun setRootString86(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes only the given state. An empty string is stored as is and does not clear the state.
 */
private fun setRootString90(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writes only the given state. There is no trimming or validation.
 */
private fun setRootString93(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Null clears the route map config. Readers of this state must fall back on their own default
 * while it is null.
 */
private fun setRouteMapConfig118(
    routeMapConfigState: MutableState<RouteMapRuntimeConfig?>,
    value: RouteMapRuntimeConfig?,
) {
    routeMapConfigState.value = value
}

/**
 * Null clears the compliance config. Every reader must treat null as "not loaded yet" rather than
 * as an empty config.
 */
private fun setComplianceConfig124(
    complianceConfigState: MutableState<AppComplianceRuntimeConfig?>,
    value: AppComplianceRuntimeConfig?,
) {
    complianceConfigState.value = value
}

/**
 * Null drops any earlier update check result. Whatever was shown from the old result disappears
 * when readers recompose.
 */
private fun setUpdateResult127(
    updateResultState: MutableState<AppUpdateCheckResult?>,
    value: AppUpdateCheckResult?,
) {
    updateResultState.value = value
}

/**
 * Stores the value as given. No bounds are checked, so negative or out-of-range counts reach
 * readers unchanged.
 */
private fun setInteger130(
    intState: MutableState<Int>,
    value: Int,
) {
    intState.value = value
}

/**
 * Replaces the whole dialog action state in one write. Readers never see a mix of the old and new
 * state.
 */
private fun setUpdateDialogState133(
    dialogState: MutableState<AppUpdateDialogActionState>,
    value: AppUpdateDialogActionState,
) {
    dialogState.value = value
}

/**
 * Null is allowed and clears the stored value. The state has no "unset" marker other than null, so
 * zero is kept as a real value.
 */
private fun setLong136(
    longState: MutableState<Long?>,
    value: Long?,
) {
    longState.value = value
}

/**
 * Null clears the resolved home city. Readers must handle null as "not resolved", not as an error.
 */
private fun setResolvedCity139(
    resolvedHomeCityState: MutableState<ResolvedCity?>,
    value: ResolvedCity?,
) {
    resolvedHomeCityState.value = value
}

/**
 * Same contract as setLong142's twin above: null clears, any other Long, including zero or a
 * negative number, is stored as is.
 */
private fun setLong142(
    longState: MutableState<Long?>,
    value: Long?,
) {
    longState.value = value
}

/**
 * Stores the pending Deferred itself, not its result. Readers must await it to get the city, and
 * that result may still be null. Null here means no lookup is in flight, which is a different case
 * from a finished lookup that found no city.
 */
private fun setDeferredCity145(
    deferredCityState: MutableState<Deferred<ResolvedCity?>?>,
    value: Deferred<ResolvedCity?>?,
) {
    deferredCityState.value = value
}

/**
 * Same effect as setResolvedCity139: both write the given state. Which one is used only matters
 * for the state that is passed in.
 */
private fun setResolvedCity148(
    resolvedHomeCityState: MutableState<ResolvedCity?>,
    value: ResolvedCity?,
) {
    resolvedHomeCityState.value = value
}

/**
 * Writes the given string as is. Any cleanup of the text is up to the caller.
 */
private fun setRootString151(
    stringState: MutableState<String>,
    value: String,
) {
    stringState.value = value
}

/**
 * Writes the given string as is, the same contract as setRootString151.
 */
private fun setRootString160(
    stringState: MutableState<String>,
    value: String,
) {
    stringState.value = value
}

/**
 * Writing a different variant recomposes the readers of this state. Writing the same variant is
 * harmless, and callers need not check first.
 */
private fun setSplashVariant163(
    splashVariantState: MutableState<LaunchSplashVariant>,
    value: LaunchSplashVariant,
) {
    splashVariantState.value = value
}

/**
 * Reading value here, during composition, subscribes the current scope to this state, so a tab
 * change recomposes whoever called this. Reading it outside composition only returns a snapshot
 * and tracks nothing.
 */
private fun readTab164(
    tabState: State<AppTab>,
): AppTab = tabState.value

/**
 * Declared to return RuntimeException but never returns, because it always throws the given
 * Throwable unchanged. Callers can write "throw rethrow(t)" so Kotlin treats the call as
 * terminating, without wrapping checked exceptions or losing the original type and stack trace.
 */
private fun rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}
