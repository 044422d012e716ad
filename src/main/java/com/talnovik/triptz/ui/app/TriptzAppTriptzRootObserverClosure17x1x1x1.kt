/*
 * Wraps the foreground-resume update check as a suspend function object taking a CoroutineScope,
 * so it fits wherever a suspend (CoroutineScope) -> Unit block is expected. Each constructor value
 * is held for the object's lifetime and forwarded to checkForAppUpdate on every invoke. The
 * MutableState holders passed in are the ones that call writes, so the dialog state sees its
 * results.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateRepository
import kotlinx.coroutines.CoroutineScope

// The update check that a foreground resume starts.
internal class TriptzAppTriptzRootObserverClosure17x1x1x1(
    private val appUpdateRepository: AppUpdateRepository,
    private val context: Context,
    private val nowMillis: () -> Long,
    private val lastUpdateCheckAtMillis: MutableState<Long?>,
    private val dismissedAppUpdateVersionCode: MutableState<Int?>,
    private val updateCheckResult: MutableState<AppUpdateCheckResult?>,
    private val dialogActionState: MutableState<AppUpdateDialogActionState>,
    private val appUpdateDownloader: AppUpdateDownloader,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; checkForAppUpdate receives only the captured values.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        checkForAppUpdate(
            appUpdateRepository,
            context,
            nowMillis,
            lastUpdateCheckAtMillis,
            dismissedAppUpdateVersionCode,
            updateCheckResult,
            dialogActionState,
            appUpdateDownloader,
        )
    }
}
