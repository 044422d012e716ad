package com.talnovik.triptz.feature.guide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.UUID
import kotlinx.coroutines.launch

/** One withdrawal account: name (and whether it is the default), masked number and status. */
@Composable
internal fun GuideCenterAccountRow(
    preview: GuideWalletAccountPreview,
    onClick: () -> Unit,
) {
    GuideCenterDisclosureRow(
        title = preview.accountName + if (preview.isDefault) " · 默认" else "",
        detail = preview.maskedAccountIdentifier,
        value = preview.status,
        testTag = "guide-center-account-" + preview.id,
        onClick = onClick,
    )
}

/** Wallet: balance, the WeChat service-account binding, withdrawal accounts, withdrawals and recent ledgers. */
@Composable
internal fun GuideCenterWalletScreen(
    guideRepository: GuideRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<GuideCenterPreview?>(null) }
    val wallet = remember { mutableStateOf<GuideWalletSummary?>(null) }
    val withdrawals = remember { mutableStateOf<List<GuideWithdrawalRequest>>(emptyList()) }
    val wechatBinding = remember { mutableStateOf<GuideWechatBindingStatus?>(null) }
    val wechatQrCode = remember { mutableStateOf<GuideWechatBindingQrCode?>(null) }
    val activeAccount = remember { mutableStateOf<GuideWithdrawalAccount?>(null) }
    val activeWithdrawal = remember { mutableStateOf<GuideWithdrawalRequest?>(null) }
    val activeWithdrawalDetail = remember { mutableStateOf<GuideWithdrawalDetail?>(null) }
    val sheet = remember { mutableStateOf<GuideCenterSheet?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    LaunchedEffect(guideRepository, reloadKey.value) {
        isLoading.value = true
        runCatching {
            val profile = guideRepository.getMyGuideProfile() ?: error("向导资料不存在")
            val summary = guideRepository.getMyGuideWallet()
            withdrawals.value = guideRepository.getMyGuideWithdrawals().items
            wechatBinding.value = guideRepository.getMyGuideWechatBindingStatus()
            wallet.value = summary
            preview.value = buildGuideCenterPreview(profile, summary, emptyList())
        }.onSuccess { errorMessage.value = null }
            .onFailure { error -> errorMessage.value = error.toUserMessage("钱包加载失败") }
        isLoading.value = false
    }
    val reload: () -> Unit = {
        sheet.value = null
        reloadKey.value++
    }
    val accounts = wallet.value?.accounts.orEmpty()
    BackHandler(onBack = onBack)
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-center-wallet")) {
        GuideCenterPage("钱包与提现", "提现账户 ${accounts.size} 个", "guide-center-wallet-header", onBack) {
            if (errorMessage.value != null) {
                GuideSurfaceCard { with(GuideCenterScreensGuideCenterWalletScreenClosure4x2x1(errorMessage)) { invoke() } }
            }
            preview.value?.let { loaded ->
                GuideTopSheetSurface(title = "钱包余额", modifier = Modifier.testTag("guide-center-wallet-balance")) {
                    loaded.metrics.filter { it.title == "可提现" || it.title == "待结算" }.forEach { metric ->
                        GuideInfoRow(label = metric.title, value = metric.value)
                    }
                    GuidePrimaryButton(
                        "发起提现", "guide-wallet-withdraw-open", { sheet.value = GuideCenterSheet.Withdrawal },
                        Modifier.fillMaxWidth(), accounts.any { it.status == 1 } && !isLoading.value,
                    )
                }
                GuideTopSheetSurface(title = "服务号绑定") {
                    with(
                        GuideCenterScreensGuideCenterWalletScreenClosure4x2x2(
                            wechatBinding.value, guideRepository, scope, wechatQrCode, sheet, isLoading, errorMessage, wechatBinding,
                        ),
                    ) { invoke() }
                }
                GuideTopSheetSurface(title = "提现账户") {
                    GuideCenterScreensGuideCenterWalletScreenClosure4x2x3(wallet.value, loaded.accounts, activeAccount, sheet)(this)
                }
                GuideTopSheetSurface(title = "提现记录") {
                    GuideCenterScreensGuideCenterWalletScreenClosure4x2x4(
                        withdrawals.value, withdrawals.value.map { it.toGuideWithdrawalPreview() }, guideRepository, scope,
                        activeWithdrawal, activeWithdrawalDetail, sheet, errorMessage,
                    )(this)
                }
                GuideTopSheetSurface(title = "近期流水") { GuideCenterScreensGuideCenterEarningsScreenClosure3x2(loaded.ledgers)(this) }
            }
        }
    }
    when (sheet.value) {
        GuideCenterSheet.Account -> activeAccount.value?.let { account ->
            GuideCenterAccountSheet(account, guideRepository, onDismiss = { sheet.value = null }, onChanged = reload, errorMessage = errorMessage)
        }
        GuideCenterSheet.WechatBinding -> AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = { Text("关注服务号", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("guide-wallet-wechat-binding")) {
                    wechatQrCode.value?.let { qrCode ->
                        Text("用微信扫码关注服务号：${qrCode.qrCodeUrl}")
                        Text("二维码有效期至 ${qrCode.expiresAtUtc.take(16).replace('T', ' ')}")
                    }
                    wechatBinding.value?.let { binding ->
                        GuideInfoRow("绑定状态", if (binding.isBound) "已绑定" else "待关注")
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                guideRepository.refreshMyGuideWechatBinding()
                                guideRepository.getMyGuideWechatBindingStatus()
                            }.onSuccess {
                                wechatBinding.value = it
                                reload()
                            }.onFailure { error -> errorMessage.value = error.toUserMessage("服务号绑定操作失败") }
                        }
                    },
                    modifier = Modifier.testTag("guide-wallet-wechat-binding-refresh"),
                ) { Text("已关注，刷新状态") }
            },
            dismissButton = { TextButton(onClick = { sheet.value = null }) { Text("关闭") } },
        )
        GuideCenterSheet.Withdrawal -> GuideWithdrawalSheet(
            accounts = accounts.filter { it.status == 1 },
            onDismiss = { sheet.value = null },
            onSubmit = { request, submitError ->
                scope.launch {
                    runCatching { guideRepository.createMyGuideWithdrawal(request) }
                        .onSuccess { reload() }
                        .onFailure { error -> submitError.value = error.toUserMessage("提现申请提交失败") }
                }
            },
        )
        GuideCenterSheet.WithdrawalDetail -> activeWithdrawalDetail.value?.let { detail ->
            AlertDialog(
                onDismissRequest = { sheet.value = null },
                title = { Text("提现详情", fontWeight = FontWeight.Bold) },
                text = {
                    Column(modifier = Modifier.testTag("guide-wallet-withdrawal-detail")) {
                        GuideInfoRow("提现单号", detail.withdrawalNo)
                        GuideInfoRow("提现金额", formatGuideAmount(detail.currency, detail.amount))
                        GuideInfoRow("到账账户", "${detail.accountName} ${detail.maskedAccountIdentifier}")
                        GuideInfoRow("状态", guideWithdrawalStatusText(detail.status))
                        GuideInfoRow("申请时间", detail.createdAt.take(16).replace('T', ' '))
                        detail.remark?.let { GuideInfoRow("备注", it) }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { sheet.value = null }, modifier = Modifier.testTag("guide-wallet-withdrawal-detail-close")) { Text("关闭") }
                },
            )
        }
        else -> Unit
    }
}

/** One account's actions: make it the default, enable or disable it, delete it. */
@Composable
private fun GuideCenterAccountSheet(
    account: GuideWithdrawalAccount,
    guideRepository: GuideRepository,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val runAction: (suspend (GuideRepository) -> Unit) -> Unit = { action ->
        scope.launch {
            runCatching { action(guideRepository) }
                .onSuccess { onChanged() }
                .onFailure { error ->
                    errorMessage.value = error.toUserMessage("账户操作失败")
                    onDismiss()
                }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(account.accountName, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("guide-wallet-account-sheet")) {
                GuideInfoRow("账户", account.maskedAccountIdentifier)
                GuideInfoRow("状态", if (account.status == 1) "已启用" else "已停用")
                if (!account.isDefault) {
                    GuideSecondaryButton("设为默认", "guide-wallet-account-default", { runAction(GuideCenterScreensGuideCenterAccountSheetClosure1x1x1x1x1(account)) })
                }
                GuideSecondaryButton(
                    if (account.status == 1) "停用账户" else "启用账户", "guide-wallet-account-status",
                    { runAction(GuideCenterScreensGuideCenterAccountSheetClosure1x1x2x1x1(account)) },
                )
                GuideSecondaryButton("删除账户", "guide-wallet-account-delete", { runAction { it.deleteMyGuideWithdrawalAccount(account.id) } })
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** A new withdrawal: the amount and the enabled account it goes to, the default one first. */
@Composable
private fun GuideWithdrawalSheet(
    accounts: List<GuideWithdrawalAccount>,
    onDismiss: () -> Unit,
    onSubmit: (CreateGuideWithdrawalRequest, androidx.compose.runtime.MutableState<String?>) -> Unit,
) {
    val accountId = remember { mutableStateOf((accounts.firstOrNull { it.isDefault } ?: accounts.firstOrNull())?.id.orEmpty()) }
    val amount = remember { mutableStateOf("") }
    val submitError = remember { mutableStateOf<String?>(null) }
    // One request id per sheet, so a repeated tap does not withdraw twice.
    val clientRequestId = remember { UUID.randomUUID().toString() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发起提现", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("guide-wallet-withdraw")) {
                GuideOptionSingleSelectField(
                    title = "到账账户",
                    selectedValue = accountId.value,
                    options = accounts.map { GuideSupportOption(it.id, "${it.accountName} ${it.maskedAccountIdentifier}") },
                    testTag = "guide-wallet-withdraw-account",
                    onSelectedValueChange = { accountId.value = it },
                )
                OutlinedTextField(
                    amount.value, { amount.value = it }, label = { Text("提现金额") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("guide-wallet-withdraw-amount"),
                )
                submitError.value?.let { Text(it, color = TriptzColors.like) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val value = amount.value.trim().toDoubleOrNull()
                    when {
                        accountId.value.isBlank() -> submitError.value = "请选择到账账户"
                        value == null || value <= 0 -> submitError.value = "请填写有效提现金额"
                        else -> {
                            submitError.value = null
                            onSubmit(CreateGuideWithdrawalRequest(accountId.value, value, null, clientRequestId), submitError)
                        }
                    }
                },
                modifier = Modifier.testTag("guide-wallet-withdraw-submit"),
            ) { Text("提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
