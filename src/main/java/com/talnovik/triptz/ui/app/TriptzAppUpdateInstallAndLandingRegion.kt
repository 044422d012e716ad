/*
 * Carries out the update dialog's update-now action and commits a shared landing region for the
 * Home and Guide tabs. triptzRootHandleUpdateNow chooses by distribution type: a market link is
 * opened externally, a package goes through triptzRootVerifyAndInstallPackage, and every other
 * type fails at once. The package path moves the dialog state from the policy's started state
 * through Downloading to Installing or Failed, and it deletes the file whenever a check fails.
 * commitSharedLandingRegion persists a changed region, settles the auto-locate bookkeeping for
 * manual picks, and warms the discovery feeds when the landing code needs it.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeLaunchStateStore
import com.talnovik.triptz.feature.home.HomeRegionSource
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.shouldWarmupLandingFeeds
import com.talnovik.triptz.feature.update.AppUpdateActionStatePolicy
import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDistributionType
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateInstaller
import com.talnovik.triptz.feature.update.AppUpdatePackageVerificationInputResult
import com.talnovik.triptz.feature.update.AppUpdateVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every outcome is reported only through updateDialogStateHolder; nothing is returned. The early
 * exits for missing services or data set Failed themselves, a null from the policy returns
 * silently, and anything thrown inside the coroutine ends in Failed through onFailure.
 */
private fun triptzRootVerifyAndInstallPackage(
    updateDownloader: AppUpdateDownloader?,
    updateInstaller: AppUpdateInstaller?,
    scope: CoroutineScope,
    updateDialogStateHolder: MutableState<AppUpdateDialogActionState>,
    context: Context,
    updateInfo: AppUpdateCheckResult,
) {
    // A blank or whitespace-only URL is treated the same as no URL.
    val downloadUrl = updateInfo.downloadUrl?.trim()?.takeIf { it.isNotEmpty() }
    val versionCode = updateInfo.latestVersionCode
    // Missing services are reported before a missing URL or version, so that message wins when
    // both apply.
    if (updateDownloader == null || updateInstaller == null) {
        updateDialogStateHolder.value = AppUpdateDialogActionState.Failed("更新服务暂不可用，请稍后重试")
        return
    }
    if (downloadUrl == null || versionCode == null) {
        updateDialogStateHolder.value = AppUpdateDialogActionState.Failed("安装包地址暂不可用，请稍后重试")
        return
    }
    // A null result leaves the current dialog state untouched and starts nothing; this guards
    // against starting a second install while one is already running.
    val startedState = AppUpdateActionStatePolicy.beginPackageInstall(
        currentState = updateDialogStateHolder.value,
        fileSize = updateInfo.fileSize,
    ) ?: return
    // Written before the coroutine launches, so the dialog changes as soon as the button is
    // tapped.
    updateDialogStateHolder.value = startedState
    // Runs on the scope passed in, which in TriptzRoot is the composition's remembered scope, so
    // the work belongs to that scope's lifetime.
    scope.launch {
        runCatching {
            // Each progress callback replaces the whole dialog state with a new Downloading value.
            val packageFile = updateDownloader.downloadPackage(
                downloadUrl = downloadUrl,
                versionCode = versionCode,
                expectedFileSize = updateInfo.fileSize,
            ) { progress ->
                updateDialogStateHolder.value = AppUpdateDialogActionState.Downloading(
                    if (progress.totalBytes == null && updateInfo.fileSize != null) {
                        // When the downloader reports no total but the check result knows the
                        // size, the known size is filled in. Example: 3 MB read with totalBytes
                        // null and fileSize 12 MB becomes a progress of 3 out of 12 MB.
                        progress.copy(totalBytes = updateInfo.fileSize)
                    } else {
                        progress
                    }
                )
            }
            // Verification inputs are checked only after the download, so a missing hash or
            // signature still costs one download before the failure.
            when (val verificationInput = AppUpdateVerifier.requirePackageVerificationInputs(
                sha256 = updateInfo.sha256,
                signatureSha1 = updateInfo.signatureSha1,
            )) {
                is AppUpdatePackageVerificationInputResult.Missing -> {
                    // Deletion is wrapped so a failed delete cannot replace the verification
                    // message that is thrown next.
                    runCatching { packageFile.delete() }
                    // Thrown so that onFailure turns it into the Failed state, like the other
                    // checks.
                    throw IllegalStateException(verificationInput.message)
                }
                is AppUpdatePackageVerificationInputResult.Valid -> {
                    // Hash check comes before the signature check, and any failure deletes the
                    // file so a bad download is never reused for the install.
                    if (!AppUpdateVerifier.verifySha256(packageFile, verificationInput.sha256)) {
                        runCatching { packageFile.delete() }
                        throw IllegalStateException("安装包完整性校验未通过，请重新下载")
                    }
                    // A null signature means it could not be read from the file, which counts as a
                    // mismatch, so the package is deleted and never installed.
                    val actualSignatureSha1 = AppUpdateVerifier.readApkSignatureSha1(context, packageFile)
                    if (
                        actualSignatureSha1 == null ||
                        actualSignatureSha1 != AppUpdateVerifier.normalizeSha1(verificationInput.signatureSha1)
                    ) {
                        runCatching { packageFile.delete() }
                        throw IllegalStateException("安装包签名校验未通过，请重新下载")
                    }
                    // Reached only after both the hash and the signature match. The file is not
                    // deleted on this path, because the installer needs it.
                    updateInstaller.installPackage(packageFile)
                }
            }
        }.onSuccess {
            // Installing is set only after installPackage returns without throwing; every thrown
            // error, including the verification ones above, ends in Failed.
            updateDialogStateHolder.value = AppUpdateDialogActionState.Installing
        }.onFailure { error ->
            updateDialogStateHolder.value = AppUpdateDialogActionState.Failed(
                error.toUserMessage("更新失败，请重试") ?: "更新失败，请重试"
            )
        }
    }
}

/**
 * TriptzRoot calls this from the dialog's onUpdateNow with the update being shown. Except for the
 * package path, the dialog state changes only on failure; a successful market open leaves the
 * state as it was.
 */
internal fun triptzRootHandleUpdateNow(
    updateInstaller: AppUpdateInstaller?,
    updateDownloader: AppUpdateDownloader?,
    scope: CoroutineScope,
    updateDialogStateHolder: MutableState<AppUpdateDialogActionState>,
    context: Context,
    updateInfo: AppUpdateCheckResult,
) {
    when (updateInfo.distributionType) {
        AppUpdateDistributionType.Market -> {
            // A null installer counts as not opened, so the user still gets a failure message.
            val openedMarket = updateInstaller?.openMarketLink(
                updateInfo.marketUrl,
                updateInfo.downloadUrl,
            ) == true
            if (!openedMarket) {
                updateDialogStateHolder.value = AppUpdateDialogActionState.Failed("未找到可打开的应用商店链接，请稍后重试")
            }
        }
        AppUpdateDistributionType.AppStore -> {
            // This channel is never handled on Android; the dialog always ends in Failed.
            updateDialogStateHolder.value = AppUpdateDialogActionState.Failed("当前版本来自 App Store 渠道，Android 暂不处理该更新")
        }
        AppUpdateDistributionType.Package -> {
            triptzRootVerifyAndInstallPackage(
                updateDownloader = updateDownloader,
                updateInstaller = updateInstaller,
                scope = scope,
                updateDialogStateHolder = updateDialogStateHolder,
                context = context,
                updateInfo = updateInfo,
            )
        }
        else -> {
            // Any other distribution type ends in Failed without a download.
            updateDialogStateHolder.value = AppUpdateDialogActionState.Failed("当前更新渠道暂不支持，请稍后重试或联系悠途客服")
        }
    }
}

/**
 * TriptzRoot calls this from the auto-locate prompt's confirm, passing the located city as a
 * region. Example: the holder has region A and the user confirms city B. B is persisted, and if
 * warmup already ran for A, the feeds warm for B only when shouldWarmupLandingFeeds reports the
 * change from A to B as needing it.
 */
internal suspend fun commitSharedLandingRegion(
    savedHomeRegion: MutableState<HomeSavedRegion?>,
    homeLaunchStateStore: HomeLaunchStateStore,
    autoLocatedRegion: MutableState<ResolvedCity?>,
    declinedAutoLocateCityCode: MutableState<String?>,
    pendingAutoLocateCity: MutableState<ResolvedCity?>,
    hasDiscoveryLandingWarmup: MutableState<Boolean>,
    lastDiscoveryWarmupRegionCode: MutableState<String?>,
    homeRepository: HomeRepository,
    guideRepository: GuideRepository,
    region: HomeSavedRegion,
) {
    // Persist only on change to avoid a store write when the same region is committed again.
    if (savedHomeRegion.value != region) {
        // The holder is passed along with the region, and landingCode below reads the holder
        // first, so the warmup code follows whatever was persisted.
        persistSavedHomeRegion(homeLaunchStateStore = homeLaunchStateStore, currentSavedHomeRegion = savedHomeRegion, savedRegion = region)
    }
    // Auto-locate bookkeeping changes only for a manual pick. Committing a located region skips
    // this block.
    if (region.source == HomeRegionSource.Manual) {
        val resolvedCity = autoLocatedRegion.value
        // For a manual pick that differs from the resolved city, the landing code keeps pointing
        // at the resolved city rather than the chosen region.
        if (resolvedCity != null && resolvedCity.code != region.code) {
            // Records the located city as declined, the same value the switch prompt's dismiss
            // writes in TriptzRoot.
            declinedAutoLocateCityCode.value = resolvedCity.code
        }
        // A cached shared landing city for the same code is cleared, so it is not reused once the
        // user has chosen this region by hand.
        if (pendingAutoLocateCity.value?.code == region.code) {
            // pendingAutoLocateCity drives the switch-city prompt in TriptzRoot, so clearing it
            // removes a prompt offering the region just chosen.
            pendingAutoLocateCity.value = null
        }
    }
    // Falls back to the argument if the holder is still null after persisting.
    val landingCode = (savedHomeRegion.value ?: region).code
    // Skip the warmup when it already ran and the landing feeds need no refresh for this code.
    if (
        hasDiscoveryLandingWarmup.value &&
        !shouldWarmupLandingFeeds(
            currentWarmupRegionCode = lastDiscoveryWarmupRegionCode.value,
            nextRegionCode = landingCode,
        )
    ) {
        // Example: warmup already ran for code X, X is committed again, and
        // shouldWarmupLandingFeeds returns false, so nothing is warmed. While
        // hasDiscoveryLandingWarmup is still false, the warmup runs whatever the codes are.
        return
    }
    // The two holders go in as discoveryReadyCityCode and discoveryReady, the same pair that the
    // skip check above reads.
    warmupDiscoveryLanding(
        homeRepository = homeRepository,
        guideRepository = guideRepository,
        discoveryReadyCityCode = lastDiscoveryWarmupRegionCode,
        discoveryReady = hasDiscoveryLandingWarmup,
        cityCode = landingCode,
    )
}
