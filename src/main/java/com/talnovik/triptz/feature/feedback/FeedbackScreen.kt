/*
 * Builds a full-screen feedback form in Jetpack Compose. FeedbackScreen loads the selectable
 * feedback types from a FeedbackRepository, uses a fixed list when none are available, and
 * validates the form state again on every recomposition. The form, message, submitted and
 * submitting flags each live in a MutableState holder owned by FeedbackScreen. The holders
 * themselves go to the FeedbackScreenFeedbackScreenClosure functions that fill the section cards,
 * the message area and the submit coroutine, while FeedbackScreen reads them through delegates.
 * The layout stacks a fixed top bar, a weighted scrolling column of cards, and a submit dock that
 * stays below it. The remaining composables are styled building blocks: private ones serve this
 * file, and internal ones are visible across the module.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

/**
 * Corner radii shared by the screen, from the outer hero panel (26dp) down to tiles, banners and
 * the submit button (18dp), so nested shapes step down in roundness.
 */
private val feedbackScreenShape = RoundedCornerShape(26.dp)
private val feedbackCardShape = RoundedCornerShape(24.dp)
private val feedbackControlShape = RoundedCornerShape(18.dp)

// Shown until the server-provided types have loaded.
private val fallbackFeedbackTypes = listOf(
    FeedbackTypeOption(code = "bug", name = "故障问题"),
    FeedbackTypeOption(code = "experience", name = "体验建议"),
    FeedbackTypeOption(code = "content", name = "内容纠错"),
    FeedbackTypeOption(code = "feature", name = "功能需求"),
)

/**
 * Hosts the whole feedback flow. Every input is nullable: a null repository skips type loading and
 * keeps submit disabled, and null device fields show the fallback text in the device section.
 * onDismiss is only wired to the top bar's close button.
 */
@Composable
fun FeedbackScreen(
    repository: FeedbackRepository?,
    appVersion: String?,
    deviceModel: String?,
    osVersion: String?,
    clientTraceId: String?,
    onDismiss: () -> Unit,
) {
    // The scope is tied to this composable, so a submit coroutine launched from it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var types by remember { mutableStateOf<List<FeedbackTypeOption>>(emptyList()) }
    // The MutableState objects are kept as holders, not only as delegated vars, because the
    // holders themselves are passed to the content and submit functions, which receive them and
    // can write into them. This function reads formState and submitted through read-only
    // delegates.
    val formStateHolder = remember { mutableStateOf(FeedbackFormState()) }
    val formState by formStateHolder
    var isLoading by remember { mutableStateOf(false) }
    val isSubmittingHolder = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingHolder
    val submittedHolder = remember { mutableStateOf(false) }
    val submitted by submittedHolder
    val messageHolder = remember { mutableStateOf<String?>(null) }
    var message by messageHolder

    // Recomputed on every recomposition from the current formState. Its canSubmit decides whether
    // the dock is enabled, while the three error fields are filtered below before display.
    val validation = validateFeedbackForm(formState)
    // Errors stay hidden until the user has started filling in the form.
    val typeError = validation.typeError.takeIf {
        // Example: with the type unset, content "app crashes" and contact blank, the type error
        // shows, but the contact error does not. With everything blank, no error shows at all,
        // although submit stays disabled unless validation.canSubmit allows it.
        formState.content.isNotBlank() || formState.contactValue.isNotBlank()
    }
    val contentError = validation.contentError.takeIf { formState.content.isNotBlank() }
    val contactError = validation.contactError.takeIf { formState.contactValue.isNotBlank() }

    // Keyed on the repository instance, so types load once per repository and reload if a
    // different one is passed. A null repository returns early, leaving isLoading false and the
    // fallback list in use.
    LaunchedEffect(repository) {
        if (repository == null) return@LaunchedEffect
        isLoading = true
        // On failure, types keeps its previous value (empty on first load), so the fallback list
        // stays visible and an error message is set for the banner.
        runCatching { repository.getTypes() }
            .onSuccess { types = it }
            .onFailure { message = "反馈类型加载失败，请稍后重试" }
        // Runs after either outcome, so the loading flag cannot stay stuck and keep the submit
        // dock disabled.
        isLoading = false
    }

    // An empty server list is treated like no list, so the fallback types are also shown when the
    // call succeeds with zero entries.
    val displayedTypes = if (types.isEmpty()) fallbackFeedbackTypes else types

    // imePadding on the outer surface shrinks the whole column when the keyboard opens, which
    // keeps the submit dock visible above it.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("feedback-screen"),
        color = TriptzColors.backgroundSecondary,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            FeedbackTopBar(onDismiss = onDismiss)

            // weight(1f) gives the scrolling area all the height left between the top bar and the
            // dock. Without it, the scroll column would take unbounded height and push the dock
            // off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                FeedbackHeroPanel()

                // Each card receives its body as a ColumnScope lambda that forwards this scope
                // into the function returned by the matching closure call, together with the state
                // holders that body needs.
                FeedbackSectionCard(
                    title = "反馈类型",
                    subtitle = "选择最接近的一类，便于我们分流处理",
                    content = { FeedbackScreenFeedbackScreenClosure2x1x1x1(
                        displayedTypes,
                        typeError,
                        formStateHolder,
                        submittedHolder,
                        messageHolder,
                    )(this) },
                )

                FeedbackSectionCard(
                    title = "问题描述",
                    subtitle = "反馈越具体，我们定位得越快",
                    content = { FeedbackScreenFeedbackScreenClosure2x1x1x2(
                        contentError,
                        formStateHolder,
                        submittedHolder,
                        messageHolder,
                    )(this) },
                )

                FeedbackSectionCard(
                    title = "联系与环境",
                    subtitle = "联系方式选填，设备信息会随反馈一起提交",
                    content = { FeedbackScreenFeedbackScreenClosure2x1x1x3(
                        contactError,
                        appVersion,
                        deviceModel,
                        osVersion,
                        formStateHolder,
                        submittedHolder,
                        messageHolder,
                    )(this) },
                )

                // The banner area is present only while message is non-null, fading in and out.
                // Its content function receives the message and submitted holders.
                AnimatedVisibility(
                    visible = message != null,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = { FeedbackScreenFeedbackScreenClosure2x1x1x4(messageHolder, submittedHolder)(this) },
                )
            }

            // The dock is enabled only when a repository exists, validation passes, types are not
            // loading, no submit is running, and nothing has been submitted yet. Once submitted is
            // true the button stays disabled for the life of this state.
            FeedbackSubmitDock(
                submitted = submitted,
                isSubmitting = isSubmitting,
                enabled = repository != null && validation.canSubmit && !isLoading && !isSubmitting && !submitted,
                onSubmit = {
                    if (repository == null) return@FeedbackSubmitDock
                    isSubmitting = true
                    scope.launch(
                        block = FeedbackScreenFeedbackScreenClosure2x1x2x1x1(
                            repository,
                            appVersion,
                            deviceModel,
                            osVersion,
                            clientTraceId,
                            formStateHolder,
                            messageHolder,
                            submittedHolder,
                            isSubmittingHolder,
                        ),
                    )
                },
            )
        }
    }
}

@Composable
private fun FeedbackTopBar(onDismiss: () -> Unit) {
    // The background is applied before statusBarsPadding, so the bar's colour also fills the area
    // behind the status bar while the text sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary)
            .statusBarsPadding()
            .padding(start = 20.dp, top = 16.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "意见反馈",
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = "把使用中的卡点直接告诉我们",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The weighted spacer pushes the close button to the far end regardless of how wide the
        // title text is.
        Spacer(Modifier.weight(1f))
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.testTag("feedback-close"),
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Close,
                contentDescription = "关闭",
                tint = TriptzColors.textSecondary,
            )
        }
    }
}

@Composable
private fun FeedbackHeroPanel() {
    // The transparent surface only supplies the rounded shape that clips the gradient; the Box
    // background is the visible fill.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = feedbackScreenShape,
        color = Color.Transparent,
    ) {
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            TriptzColors.brandGreenDark,
                            TriptzColors.brandGreen,
                            TriptzColors.brandGreenLight,
                        ),
                    ),
                )
                .padding(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(22.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        TriptzBrandIcon(
                            icon = TriptzBrandIcons.Ai,
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = Color.White,
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = "把反馈变成产品修复",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "好的反馈通常包含场景、操作和结果，我们会据此排查。",
                            color = Color.White.copy(alpha = 0.9f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FeedbackHintPill("页面位置")
                    FeedbackHintPill("操作步骤")
                    FeedbackHintPill("期望结果")
                }
            }
        }
    }
}

/**
 * Wraps arbitrary content in a rounded card under a bold title and an optional subtitle. content
 * runs inside the padded inner column, so its children get 12dp spacing below the heading block.
 */
@Composable
private fun FeedbackSectionCard(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = feedbackCardShape,
        color = TriptzColors.backgroundPrimary,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    text = title,
                    color = TriptzColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The subtitle line is omitted entirely when null, so the heading block shrinks to
                // just the title.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = TriptzColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            content()
        }
    }
}

/**
 * Lays options out two per row in list order. Example: five types give rows of 2, 2 and 1; an
 * empty list renders no rows. A tile is marked selected when its code equals selectedCode, so null
 * selects none, and options sharing a code would all highlight together.
 */
@Composable
internal fun FeedbackTypeGrid(
    types: List<FeedbackTypeOption>,
    selectedCode: String?,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        types.chunked(2).forEach { chunk ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { option ->
                    FeedbackTypeTile(
                        option = option,
                        selected = selectedCode == option.code,
                        onClick = { onSelect(option.code) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // A lone last tile is paired with an equal-weight spacer so it keeps half the row
                // width instead of stretching across it.
                if (chunk.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FeedbackTypeTile(
    option: FeedbackTypeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection changes the fill, border, check dot and font weight, but the row height and layout
    // stay the same, so tiles do not shift when tapped.
    val background = if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundSecondary
    val borderColor = if (selected) {
        TriptzColors.brandGreen.copy(alpha = 0.64f)
    } else {
        TriptzColors.borderLight
    }
    // clickable comes before padding, so the tap target covers the whole tile including its
    // padding, and heightIn keeps every tile at least 52dp tall even with short labels.
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .background(background, feedbackControlShape)
            .border(1.dp, borderColor, feedbackControlShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An 18dp box with 9dp corners is a circle: white with a border when unselected, filled
        // green with a white check when selected.
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    if (selected) TriptzColors.brandGreen else Color.White,
                    RoundedCornerShape(9.dp),
                )
                .border(1.dp, borderColor, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }
        Text(
            text = option.name,
            color = TriptzColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Each line passes through orFallback, so a missing or blank value is shown as the fallback text,
 * never as an empty row.
 */
@Composable
internal fun FeedbackDeviceContextRow(
    appVersion: String?,
    deviceModel: String?,
    osVersion: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundSecondary, feedbackControlShape)
            .border(1.dp, TriptzColors.borderLight, feedbackControlShape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "提交环境",
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        FeedbackDeviceInfoLine(label = "版本", value = appVersion.orFallback())
        FeedbackDeviceInfoLine(label = "设备", value = deviceModel.orFallback())
        FeedbackDeviceInfoLine(label = "系统", value = osVersion.orFallback())
    }
}

@Composable
private fun FeedbackDeviceInfoLine(label: String, value: String) {
    // Weights 0.28 and 1 split the row about 22% for the label and 78% for the value (0.28/1.28
    // and 1/1.28), so labels line up in a fixed column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(0.28f),
            color = TriptzColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun FeedbackSubmitDock(
    submitted: Boolean,
    isSubmitting: Boolean,
    enabled: Boolean,
    onSubmit: () -> Unit,
) {
    Surface(
        color = TriptzColors.backgroundPrimary,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // When enabled is false, the container switches to borderLight. The button label comes
            // from a content function given the submitting and submitted flags.
            Button(
                onClick = onSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("feedback-submit"),
                enabled = enabled,
                shape = feedbackControlShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = TriptzColors.brandGreen,
                    disabledContainerColor = TriptzColors.borderLight,
                ),
                content = { FeedbackScreenFeedbackSubmitDockClosure1x1x1(isSubmitting, submitted)(this) },
            )
            Text(
                text = "提交后我们会记录设备环境，便于排查问题。",
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun FeedbackMessageBanner(text: String, success: Boolean) {
    // Success uses theme colours and a check icon; otherwise fixed literal colours and an error
    // icon are used. The accent drives the icon, the text and a 22% alpha border.
    val background = if (success) TriptzColors.brandGreenTint else Color(0xFFFFF7ED)
    val accent = if (success) TriptzColors.brandGreenDark else Color(0xFFC2410C)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, feedbackControlShape)
            .border(1.dp, accent.copy(alpha = 0.22f), feedbackControlShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TriptzBrandIcon(
            icon = if (success) TriptzBrandIcons.Check else TriptzBrandIcons.Error,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = accent,
        )
        Text(
            text = text,
            color = accent,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun FeedbackHintPill(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color.White.copy(alpha = 0.78f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = TriptzColors.brandGreenDark,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shared styling for inline validation messages in the theme's danger colour.
 */
@Composable
internal fun FeedbackErrorText(text: String) {
    Text(
        text = text,
        color = TriptzColors.danger,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Example: null, "" and "  " all map to the fallback label, while "14" is returned unchanged.
 */
private fun String?.orFallback(): String = this?.takeIf { it.isNotBlank() } ?: "未获取"
