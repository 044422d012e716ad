/*
 * Runs the Guide tab: a filtered list of open guides with a stack of destination screens drawn
 * over it. The list reloads whenever the keyword, region, tag, price or retry counter changes; the
 * filter values are derived each composition from chip indexes and the region inputs. Destinations
 * are pushed by open and popped by their back callbacks or by the shell's back handler. Only the
 * top destination is drawn, and its presence hides the tab bar through the parent callbacks. Guide
 * links and login continuations arrive as pendingRecoveryAction and become a pushed destination
 * once the detail loads.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.auth.AuthRecoveryAction
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.home.HomeRegionSource
import com.talnovik.triptz.feature.home.HomeSavedRegion
import com.talnovik.triptz.feature.home.defaultHomeSavedRegion
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.payment.OrderPaymentDestination
import com.talnovik.triptz.feature.payment.OrderPaymentFlow
import com.talnovik.triptz.feature.region.AdministrativeRegionPickerSheet
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlin.coroutines.cancellation.CancellationException

/** Hourly price bands of the discovery filter; null bounds are open. */
internal data class GuidePriceFilter(val label: String, val minHourlyRate: Double?, val maxHourlyRate: Double?)

/**
 * Chip order matters: selectedPriceIndex indexes this list, and 0 is the unbounded default.
 * Neighbouring bands share 300.0 and 600.0 as their edges.
 */
internal val guidePriceFilters = listOf(
    GuidePriceFilter("不限价格", null, null),
    GuidePriceFilter("300元以下", null, 300.0),
    GuidePriceFilter("300-600元", 300.0, 600.0),
    GuidePriceFilter("600元以上", 600.0, null),
)

/**
 * The Guide tab: discovery (keyword, tag chips, region, price) over the open guide list, and a
 * stack of guide destinations (detail, booking, payment, conversation) opened over it.
 */
@Composable
fun GuideScreen(
    repository: GuideRepository,
    regionRepository: RegionRepository,
    initialRegion: HomeSavedRegion?,
    autoLocatedRegion: ResolvedCity?,
    paymentRepository: PaylinkRepository,
    imRepository: ImRepository,
    safetyRepository: SafetyRepository,
    isLoggedIn: Boolean,
    pendingRecoveryAction: AuthRecoveryAction.Guide?,
    initialDestination: GuideInitialDestination?,
    onRequestLogin: (AuthRecoveryAction) -> Unit,
    onOpenMessageCenter: (String?, String?) -> Unit,
    onRecoveryActionHandled: (AuthRecoveryAction.Guide) -> Unit,
    onSecondaryScreenPresentedChange: (Boolean) -> Unit,
    onDetailTabBarHiddenChange: (Boolean) -> Unit,
    contentBottomPadding: Dp,
    onBusinessBackHandlerChange: ((() -> Boolean)?) -> Unit,
    onHomeRegionSelected: (HomeSavedRegion) -> Unit,
) {
    /**
     * The destination stack. Its last element is drawn over the list, and an empty stack means
     * only the list shows.
     */
    val destinations = remember { mutableStateOf<List<GuideDestination>>(emptyList()) }
    val keywordInput = remember { mutableStateOf("") }
    /**
     * Only the submitted keyword drives loading; typing updates keywordInput alone until search is
     * pressed.
     */
    val keyword = remember { mutableStateOf("") }
    /**
     * Starts from peekOpenGuideTags, or an empty list when that returns null, and is replaced once
     * getOpenGuideTags succeeds.
     */
    val tags = remember { mutableStateOf(repository.peekOpenGuideTags().orEmpty()) }
    val selectedFilterIndex = remember { mutableIntStateOf(0) }
    val selectedPriceIndex = remember { mutableIntStateOf(0) }
    /**
     * null means not loaded yet or failed; an empty list means the query matched no guide.
     */
    val guides = remember { mutableStateOf<List<GuidePreview>?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    /**
     * Incremented by Retry. Any value above zero also asks getOpenGuides to force a refresh, for
     * this load and every later one.
     */
    val reloadNonce = remember { mutableIntStateOf(0) }
    val showRegionPicker = remember { mutableStateOf(false) }
    /**
     * The explicit region comes first, then the auto-located city marked AutoLocated, then the
     * default region.
     */
    val region = initialRegion
        ?: autoLocatedRegion?.let { HomeSavedRegion(it.code, it.name, it.fullName, HomeRegionSource.AutoLocated) }
        ?: defaultHomeSavedRegion()
    /**
     * A blank code becomes null, which sends no region filter and hides the picker's shortcut.
     */
    val regionCode = region.code.ifBlank { null }
    /**
     * Chip 0 carries no tag: index 0 reads getOrNull(-1) and yields null, and index 1 maps to the
     * first tag. An index past the end after the tags change also yields null.
     */
    val tagCode = tags.value.getOrNull(selectedFilterIndex.intValue - 1)?.tagCode
    val priceFilter = guidePriceFilters[selectedPriceIndex.intValue]

    /**
     * Builds a new list rather than mutating the old one, so the state change triggers
     * recomposition.
     */
    fun open(destination: GuideDestination) {
        destinations.value = destinations.value + destination
    }
    /**
     * The back handler below is registered only once, so it reads the current stack through this
     * updated state instead of a stale capture.
     */
    val latestDestinations = rememberUpdatedState(destinations.value)
    DisposableEffect(Unit) {
        onBusinessBackHandlerChange {
            // Back first closes the top guide destination; on the list it is left to the shell.
            if (latestDestinations.value.isEmpty()) {
                false
            } else {
                destinations.value = destinations.value.dropLast(1)
                true
            }
        }
        // Passes null to the shell when this screen leaves composition.
        onDispose { onBusinessBackHandlerChange(null) }
    }
    val isSecondaryPresented = destinations.value.isNotEmpty()
    /**
     * Runs whenever the stack switches between empty and non-empty, and reports the same flag to
     * both parent callbacks.
     */
    LaunchedEffect(isSecondaryPresented) {
        onSecondaryScreenPresentedChange(isSecondaryPresented)
        onDetailTabBarHiddenChange(isSecondaryPresented)
    }

    /**
     * A failed tag fetch is ignored, and the initial tags remain.
     */
    LaunchedEffect(Unit) {
        runCatching { repository.getOpenGuideTags() }.onSuccess { tags.value = it }
    }
    /**
     * Any change of these keys cancels the running load and starts a new one.
     */
    LaunchedEffect(keyword.value, regionCode, tagCode, priceFilter, reloadNonce.intValue) {
        // Only the error is cleared here; the previous list stays visible while the new page
        // loads.
        errorMessage.value = null
        runCatching {
            repository.getOpenGuides(
                keyword = keyword.value.ifBlank { null },
                regionCode = regionCode,
                tagCode = tagCode,
                minHourlyRate = priceFilter.minHourlyRate,
                maxHourlyRate = priceFilter.maxHourlyRate,
                forceRefresh = reloadNonce.intValue > 0,
            )
        }.onSuccess { page ->
            val previews = page.items.map { it.toGuidePreview() }
            guides.value = previews
            // The UI test shell opens the first guide straight in the requested destination.
            val first = previews.firstOrNull()
            // This runs after every successful load while the stack is empty. It does nothing when
            // the page has no guides or initialDestination is null.
            if (first != null && destinations.value.isEmpty()) {
                when (initialDestination) {
                    GuideInitialDestination.Detail -> open(GuideDestination.Detail(first))
                    GuideInitialDestination.BookingQuote -> open(GuideDestination.Booking(first))
                    GuideInitialDestination.Conversation -> open(GuideDestination.Conversation(first))
                    else -> Unit
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // A load cancelled by a key change is rethrown just above, so it never wipes the list
            // or shows an error.
            guides.value = null
            errorMessage.value = error.toUserMessage("向导列表加载失败")
        }
    }
    // A guide link or a login continuation opens its guide once; the shell then clears it.
    LaunchedEffect(pendingRecoveryAction) {
        // A null action ends the effect without reporting anything as handled.
        val action = pendingRecoveryAction ?: return@LaunchedEffect
        runCatching { repository.getOpenGuideDetail(action.slug) }
            .onSuccess { detail ->
                val guide = detail.toGuidePreview(detail.toOpenGuideListItem().toGuidePreview())
                when (action) {
                    is AuthRecoveryAction.GuidePublicDetail -> open(GuideDestination.Detail(guide))
                    is AuthRecoveryAction.GuideBookingComposer -> open(
                        GuideDestination.Booking(guide, action.preferredStartAtUtc, action.preferredDurationHours),
                    )
                    is AuthRecoveryAction.GuideConsultation -> open(GuideDestination.Conversation(guide))
                }
            }
            .onFailure { error -> errorMessage.value = error.toUserMessage("向导资料加载失败") }
        // Reported after success and failure alike, so an action whose guide fails to load is
        // still cleared.
        onRecoveryActionHandled(action)
    }

    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-screen")) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Text("向导", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { showRegionPicker.value = true }, modifier = Modifier.testTag("guide-region")) {
                    Text(region.name)
                }
            }
            // The trailing button and the keyboard's search action both submit the trimmed input.
            OutlinedTextField(
                value = keywordInput.value,
                onValueChange = { keywordInput.value = it },
                placeholder = { Text("搜索向导、城市或玩法") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyword.value = keywordInput.value.trim() }),
                trailingIcon = {
                    TextButton(
                        onClick = { keyword.value = keywordInput.value.trim() },
                        modifier = Modifier.testTag("guide-search-submit"),
                    ) { Text("搜索") }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("guide-search-input"),
            )
            // Labels come from guideDiscoveryFilterLabels; the selected index feeds tagCode with
            // the offset of one described above.
            GuideFilterChipRow(guideDiscoveryFilterLabels(tags.value), selectedFilterIndex.intValue, "guide-filter") {
                selectedFilterIndex.intValue = it
            }
            GuideFilterChipRow(guidePriceFilters.map { it.label }, selectedPriceIndex.intValue, "guide-price") {
                selectedPriceIndex.intValue = it
            }
            val list = guides.value
            // The error text replaces the list only when there is no list. An error while a list
            // is loaded leaves that list showing.
            when {
                errorMessage.value != null && list == null -> Column(modifier = Modifier.padding(16.dp)) {
                    Text(errorMessage.value.orEmpty(), color = TriptzColors.danger, modifier = Modifier.testTag("guide-list-error"))
                    // Bumping the counter re-runs the load effect even when no filter changed.
                    TextButton(onClick = { reloadNonce.intValue += 1 }) { Text("重试") }
                }
                list == null -> Text("正在加载向导…", modifier = Modifier.padding(16.dp).testTag("guide-list-loading"))
                list.isEmpty() -> Text(
                    "暂无符合条件的向导",
                    color = TriptzColors.textSecondary,
                    modifier = Modifier.padding(16.dp).testTag("guide-list-empty"),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("guide-list"),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = contentBottomPadding),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Guide ids key the lazy items, so they must be unique within a page.
                    items(list, key = { it.id }) { guide ->
                        GuideDiscoveryCard(guide) { open(GuideDestination.Detail(guide)) }
                    }
                }
            }
        }

        // Only the top destination is composed, so lower ones lose their remembered state and
        // start fresh when shown again. A Payment step replaces itself with the next payment
        // destination, or pops when that is null. A Conversation creates its consultation only for
        // logged-in users.
        when (val destination = destinations.value.lastOrNull()) {
            null -> Unit
            is GuideDestination.Detail -> GuidePublicDetailScreen(
                guide = destination.guide,
                repository = repository,
                safetyRepository = safetyRepository,
                isLoggedIn = isLoggedIn,
                onBack = { destinations.value = destinations.value.dropLast(1) },
                onOpenConversation = { guide ->
                    if (isLoggedIn) {
                        // Signed-out users go to login with a consultation continuation instead of
                        // the conversation.
                        open(GuideDestination.Conversation(guide))
                    } else {
                        onRequestLogin(AuthRecoveryAction.GuideConsultation(guide.slug, guide.id, guide.displayName))
                    }
                },
                onOpenBooking = { guide, window ->
                    open(GuideDestination.Booking(guide, window?.startAtUtc, window?.hourCount))
                },
            )
            is GuideDestination.Booking -> GuideBookingComposerScreen(
                guide = destination.guide,
                preferredStartAtUtc = destination.preferredStartAtUtc,
                preferredDurationHours = destination.preferredDurationHours,
                repository = repository,
                paymentRepository = paymentRepository,
                isLoggedIn = isLoggedIn,
                onBack = { destinations.value = destinations.value.dropLast(1) },
                onLoginRequired = onRequestLogin,
                onOpenConversation = {
                    if (isLoggedIn) {
                        open(GuideDestination.Conversation(destination.guide))
                    } else {
                        val guide = destination.guide
                        onRequestLogin(AuthRecoveryAction.GuideConsultation(guide.slug, guide.id, guide.displayName))
                    }
                },
                onCheckoutCreated = { open(GuideDestination.Payment(destination.guide, OrderPaymentDestination.Cashier(it))) },
            )
            // The booking's payment order goes through the cashier; leaving it returns to the composer.
            is GuideDestination.Payment -> OrderPaymentFlow(
                repository = paymentRepository,
                destination = destination.destination,
                onDestinationChange = { next ->
                    destinations.value = destinations.value.dropLast(1) +
                        listOfNotNull(next?.let { GuideDestination.Payment(destination.guide, it) })
                },
                onBackToOrders = { onRequestLogin(AuthRecoveryAction.MyOrders) },
            )
            is GuideDestination.Conversation -> GuideConversationScreen(
                guide = destination.guide,
                repository = repository,
                createConsultationOnLoad = isLoggedIn,
                onBack = { destinations.value = destinations.value.dropLast(1) },
                onOpenChat = { onOpenMessageCenter(null, it) },
            )
            else -> Unit
        }

        // The picked path's last option becomes the saved region, with source Manual. Its fullName
        // falls back to the path's joined name when blank, and an empty path returns early and
        // leaves the sheet open.
        if (showRegionPicker.value) {
            AdministrativeRegionPickerSheet(
                selectedRegionCode = regionCode,
                selectedRegionFullName = region.fullName,
                optionAccessibilityPrefix = "guide-region",
                loadOptions = { parentCode, optionKeyword, level ->
                    regionRepository.getOpenRegionOptions(parentCode, optionKeyword, level)
                },
                loadDiscoveryOptions = { discoveryKeyword -> regionRepository.getOpenRegionDiscoveryOptions(discoveryKeyword) },
                loadPopularOptions = { regionRepository.getOpenPopularRegions() },
                onSelect = { path ->
                    val option = path.lastOrNull() ?: return@AdministrativeRegionPickerSheet
                    showRegionPicker.value = false
                    onHomeRegionSelected(
                        HomeSavedRegion(
                            code = option.code,
                            name = option.label,
                            fullName = option.fullName?.takeIf { it.isNotBlank() } ?: path.toAdministrativeRegionFullName(),
                            source = HomeRegionSource.Manual,
                        ),
                    )
                },
                onDismiss = { showRegionPicker.value = false },
                shortcutLabel = "查看全国".takeIf { regionCode != null },
                onShortcut = {
                    showRegionPicker.value = false
                    onHomeRegionSelected(defaultHomeSavedRegion().copy(source = HomeRegionSource.Manual))
                },
            )
        }
    }
}

/** The list item a detail-only guide (from a link) starts from, so the list mapper fills the gaps. */
private fun OpenGuideDetail.toOpenGuideListItem(): OpenGuideListItem =
    OpenGuideListItem(
        id = id,
        slug = slug,
        displayName = displayName,
        serviceRegionCodes = serviceRegionCodes,
        bio = bio,
        currency = currency,
        baseHourlyRate = baseHourlyRate,
        rating = rating,
        compositeRating = compositeRating,
        reviewCount = reviewCount,
        servedCount = servedCount,
        tags = tags,
        packages = packages,
        avatarUrl = avatarUrl,
    )

@Composable
private fun GuideFilterChipRow(labels: List<String>, selectedIndex: Int, tagPrefix: String, onSelect: (Int) -> Unit) {
    // Chips are selected by position and tagged as prefix-index; the 999.dp radius clips each one
    // into a pill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Text(
                label,
                color = if (selected) TriptzColors.backgroundPrimary else TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (selected) TriptzColors.brandGreen else TriptzColors.backgroundTertiary)
                    .clickable { onSelect(index) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("$tagPrefix-$index"),
            )
        }
    }
}

@Composable
private fun GuideDiscoveryCard(guide: GuidePreview, onClick: () -> Unit) {
    // The card is tagged by slug, and it shows only the first three tags and two lines of bio.
    GuideSurfaceCard(modifier = Modifier.clickable(onClick = onClick).testTag("guide-card-${guide.slug}")) {
        Row {
            Text(guide.displayName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(guide.priceText, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "${guide.regionName} · 评分 ${guide.ratingText} · ${guide.reviewCountText}",
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { guide.tags.take(3).forEach { GuideTagChip(it) } }
        if (guide.bio.isNotBlank()) {
            Text(guide.bio, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
    }
}
