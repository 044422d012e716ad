/*
 * Renders the app-update prompt as a modal dialog. It shows a header, release notes, a status
 * block and a button row, all driven by one `AppUpdateCheckResult` and the current
 * `AppUpdateDialogActionState`. The caller owns the state and the two callbacks; this code only
 * derives flags from them. It blocks dismissal while an update is forced or a download or install
 * is in progress. `unsupportedMessage` decides both whether a warning is shown and whether the
 * update button is enabled, so those two stay consistent.
 */
package com.talnovik.triptz.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

import java.util.Locale

/**
 * Computes `isBusy` and `dismissible` once and passes them down, so the dialog window, the status
 * block and the buttons all agree on when the user may leave or act.
 */
@Composable
fun AppUpdateDialog(
    update: AppUpdateCheckResult,
    forceUpdate: Boolean,
    actionState: AppUpdateDialogActionState,
    onDismiss: () -> Unit,
    onUpdateNow: () -> Unit
) {
    // A forced update swallows the back gesture.
    BackHandler(enabled = forceUpdate) {}

    // Only the `Downloading` and `Installing` states count as busy; `Failed` and any other state
    // leave the buttons usable.
    val isBusy = actionState is AppUpdateDialogActionState.Downloading ||
        actionState is AppUpdateDialogActionState.Installing
    // A forced or busy dialog cannot be dismissed by any route; for example, with forceUpdate
    // false and a download running, dismissible is false.
    val dismissible = !forceUpdate && !isBusy

    // `onDismissRequest` repeats the `dismissible` check on top of `DialogProperties`, so
    // `onDismiss` is never invoked by the window while dismissal is blocked.
    Dialog(
        onDismissRequest = {
            if (dismissible) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("app-update-dialog"),
            shape = RoundedCornerShape(24.dp),
            color = TriptzColors.backgroundPrimary,
            tonalElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Header(result = update, forceUpdate = forceUpdate)
                ReleaseNotes(update.releaseNotes)
                AppUpdateStatusBlock(result = update, state = actionState)
                // "Later" is wired straight to `onDismiss` without the `dismissible` check.
                // `ActionRow` supplies that guard itself by hiding the button when forced and
                // disabling it when busy.
                ActionRow(
                    distributionType = update.distributionType,
                    forceUpdate = forceUpdate,
                    isBusy = isBusy,
                    hasFailed = actionState is AppUpdateDialogActionState.Failed,
                    onLater = onDismiss,
                    onUpdateNow = onUpdateNow
                )
            }
        }
    }
}

/**
 * Switches the icon background, icon tint and title wording on `forceUpdate`, so a required update
 * looks different from an optional one.
 */
@Composable
private fun Header(
    result: AppUpdateCheckResult,
    forceUpdate: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (forceUpdate) Color(0xFFFFF7ED) else TriptzColors.brandGreenTint),
            contentAlignment = Alignment.Center
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Download,
                contentDescription = null,
                tint = if (forceUpdate) TriptzColors.favorite else TriptzColors.brandGreenDark
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (forceUpdate) "需要更新后继续使用" else "发现新版本",
                style = MaterialTheme.typography.titleMedium,
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null or blank `latestVersionName` falls back to a generic label instead of leaving
            // an empty gap in the sentence.
            val versionName = result.latestVersionName?.takeIf { it.isNotBlank() } ?: "新版本"
            Text(
                text = "走起 $versionName 已准备好",
                modifier = Modifier.testTag("app-update-version"),
                style = MaterialTheme.typography.bodySmall,
                color = TriptzColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Trims the notes first, so null, empty and whitespace-only input all show the same default text.
 */
@Composable
private fun ReleaseNotes(releaseNotes: String?) {
    val notes = releaseNotes?.trim()?.takeIf { it.isNotEmpty() }
        ?: "这次更新包含体验优化与问题修复。"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundSecondary)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "更新内容",
            style = MaterialTheme.typography.labelLarge,
            color = TriptzColors.textPrimary
        )
        Text(
            text = notes,
            modifier = Modifier.testTag("app-update-release-notes"),
            style = MaterialTheme.typography.bodyMedium,
            color = TriptzColors.textSecondary
        )
    }
}

/**
 * `unsupported` takes priority over the action state: an unsupported channel always shows the
 * warning, even during a download or after a failure. The `when` has no else branch, so any state
 * not matched here renders nothing.
 */
@Composable
private fun AppUpdateStatusBlock(
    result: AppUpdateCheckResult,
    state: AppUpdateDialogActionState
) {
    val unsupported = unsupportedMessage(result.distributionType)
    when {
        unsupported != null -> InlineMessage(
            message = unsupported,
            tone = InlineMessageTone.Warning,
            testTag = "app-update-unsupported"
        )

        state is AppUpdateDialogActionState.Downloading -> DownloadProgress(state.progress)
        state is AppUpdateDialogActionState.Installing -> InlineMessage(
            message = "安装程序已打开，请按系统提示完成更新。",
            tone = InlineMessageTone.Success,
            testTag = "app-update-installing"
        )

        state is AppUpdateDialogActionState.Failed -> InlineMessage(
            message = state.message,
            tone = InlineMessageTone.Error,
            testTag = "app-update-error"
        )
    }
}

/**
 * With `fraction` null, the progress is treated as unknown. The label shows bytes loaded instead
 * of a percentage, and the bar stays at 0.
 */
@Composable
private fun DownloadProgress(progress: AppUpdateDownloadProgress) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundSecondary)
            .padding(14.dp)
            .testTag("app-update-downloading"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "正在下载",
                style = MaterialTheme.typography.labelLarge,
                color = TriptzColors.textPrimary
            )
            // The percentage is truncated, not rounded; a fraction of 0.456 becomes 45.6 and then
            // "45%".
            Text(
                text = progress.fraction?.let { "${(it * 100).toInt()}%" }
                    ?: "已下载 ${formatBytes(progress.loadedBytes)}",
                modifier = Modifier.testTag("app-update-progress-percent"),
                style = MaterialTheme.typography.labelLarge,
                color = TriptzColors.brandGreenDark
            )
        }
        LinearProgressIndicator(
            progress = { progress.fraction ?: 0f },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = TriptzColors.brandGreen,
            trackColor = TriptzColors.borderLight
        )
        // Without `totalBytes`, only the loaded amount is formatted, followed by a placeholder for
        // the size.
        Text(
            text = progress.totalBytes?.let {
                "${formatBytes(progress.loadedBytes)} / ${formatBytes(it)}"
            } ?: "${formatBytes(progress.loadedBytes)} / 文件大小计算中",
            modifier = Modifier.testTag("app-update-progress-bytes"),
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary
        )
    }
}

/**
 * Each tone maps to a background, tint and icon triple, which is destructured so the row layout
 * stays shared. The caller passes the test tag, so tests can tell the messages apart.
 */
@Composable
private fun InlineMessage(
    message: String,
    tone: InlineMessageTone,
    testTag: String
) {
    val (background, tint, icon) = when (tone) {
        InlineMessageTone.Success -> Triple(
            TriptzColors.brandGreenTint,
            TriptzColors.brandGreenDark,
            TriptzIconSource.Brand(TriptzBrandIcons.Check)
        )

        // Uses the same literal background colour as the forced-update header icon box.
        InlineMessageTone.Warning -> Triple(
            Color(0xFFFFF7ED),
            TriptzColors.favorite,
            TriptzIconSource.Material(Icons.Outlined.Storefront)
        )

        InlineMessageTone.Error -> Triple(
            Color(0xFFFEE2E2),
            TriptzColors.danger,
            TriptzIconSource.Brand(TriptzBrandIcons.Error)
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .padding(12.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TriptzIcon(source = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textPrimary
        )
    }
}

/**
 * The update button is disabled while busy or when the channel is unsupported. After a failure
 * `isBusy` is false, so the button stays enabled as a retry unless the channel is unsupported.
 */
@Composable
private fun ActionRow(
    distributionType: AppUpdateDistributionType?,
    forceUpdate: Boolean,
    isBusy: Boolean,
    hasFailed: Boolean,
    onLater: () -> Unit,
    onUpdateNow: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A forced update offers no way to postpone, so the "Later" button is left out entirely
        // rather than disabled.
        if (!forceUpdate) {
            TextButton(
                onClick = onLater,
                modifier = Modifier
                    .weight(1f)
                    .testTag("app-update-later"),
                enabled = !isBusy
            ) {
                Text("稍后")
            }
        }

        val updateEnabled = !isBusy && unsupportedMessage(distributionType) == null
        Button(
            onClick = onUpdateNow,
            modifier = Modifier
                .weight(1f)
                .testTag(if (hasFailed) "app-update-retry" else "app-update-now"),
            enabled = updateEnabled,
            colors = ButtonDefaults.buttonColors(containerColor = TriptzColors.brandGreen)
        ) {
            Text(actionText(distributionType, hasFailed))
        }
    }
}

/**
 * Returns a message only for a null type, `Unknown` and `AppStore`. Every other distribution type
 * returns null, which means supported to both the status block and the button row.
 */
private fun unsupportedMessage(distributionType: AppUpdateDistributionType?): String? {
    return when (distributionType) {
        null, AppUpdateDistributionType.Unknown -> {
            "当前更新渠道暂不支持，请稍后重试或联系走起客服。"
        }
        AppUpdateDistributionType.AppStore -> {
            "当前版本来自 App Store 渠道，Android 暂不处理该更新。"
        }
        else -> null
    }
}

/**
 * Failure takes precedence over the channel: a failed `Market` update shows the retry label, not
 * the store label.
 */
private fun actionText(
    distributionType: AppUpdateDistributionType?,
    hasFailed: Boolean
): String {
    if (hasFailed) return "重试"
    return if (distributionType == AppUpdateDistributionType.Market) {
        "前往应用商店"
    } else {
        "立即更新"
    }
}

/**
 * Values under 1024 print as bytes, with negatives clamped to 0, so -5 prints as "0 B". Larger
 * values are divided by 1024 until below 1024 or the last unit is reached; 1536 becomes 1.5 and
 * prints "1.5 KB".
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble()
    // Starting at -1 is valid here: the early return guarantees bytes is at least 1024, so the
    // loop runs at least once and the index is at least 0.
    var index = -1
    // The `lastIndex` bound caps the unit at GB; 2048 GB stays in GB and prints "2048.0 GB".
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    // `Locale.ROOT` keeps the decimal separator a dot whatever the device locale is.
    return String.format(Locale.ROOT, "%.1f %s", value, units[index])
}
