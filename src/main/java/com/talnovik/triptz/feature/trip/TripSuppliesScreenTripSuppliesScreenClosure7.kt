package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the supplies screen scaffold: status banner, filter tabs, supply list or templates,
 * and the create, edit and delete dialogs.
 */
internal class TripSuppliesScreenTripSuppliesScreenClosure7(
    private val tripRepository: TripRepository?,
    private val filterCounts: Map<TripSupplyFilterOption, Int>,
    private val selectedCategoryTabCode: MutableState<String?>,
    private val templatesForDisplay: List<TripSupplyTemplatePreview>,
    private val suppliesForDisplay: List<TripSupplyPreview>,
    private val categoryTabs: List<TripSupplyCategoryTab>,
    private val suppliesInSelectedCategory: List<TripSupplyPreview>,
    private val trip: TripSummary,
    private val editingSupply: MutableState<TripSupplyPreview?>,
    private val showCreateForm: MutableState<Boolean>,
    private val selectedAssigneeUserId: MutableState<String>,
    private val supplies: MutableState<List<TripSupplyPreview>?>,
    private val templates: MutableState<List<TripSupplyTemplatePreview>>,
    private val scope: CoroutineScope,
    private val newSupplyName: MutableState<String>,
    private val newSupplyCategoryCode: MutableState<String>,
    private val newSupplyQuantity: MutableState<Int>,
    private val pendingDeleteSupply: MutableState<TripSupplyPreview?>,
    private val resetCreateForm: (Boolean) -> Unit,
    private val errorMessage: MutableState<String?>,
    private val showsTemplates: MutableState<Boolean>,
    private val selectedFilter: MutableState<TripSupplyFilterOption>,
    private val selectedTemplateId: MutableState<String>,
    private val initialLoadError: MutableState<String?>,
    private val confirmingSupplyId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val savingSupply: MutableState<Boolean>,
    private val memberOptions: List<TripSupplyMemberOption>,
    private val allSuppliesForDisplay: List<TripSupplyPreview>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    // The casts on remembered listeners hold because each slot is only ever written with a lambda
    // of the matching type in the branch just above it.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scaffoldScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C*606@26262L107,610@26399L30,599@25927L517:TripSuppliesScreen.kt#etpk5s"
        )
        // Bit 0 of changed is set when a parameter may have changed. When only bit 4 is set and
        // the composer allows skipping, the whole body is skipped and the previous output kept.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace section only runs while a Compose trace is being recorded. It must be matched
        // by traceEventEnd at the end of invoke.
        if (isTraceInProgress()) {
            traceEventStart(
                1472409720,
                changed,
                -1,
                "com.talnovik.triptz.feature.trip.TripSuppliesScreen.<anonymous> (TripSuppliesScreen.kt:487)"
            )
        }
        // False only while a repository exists and its first supply list has not arrived yet.
        val suppliesLoaded =
            !(tripRepository != null && readSupplies(supplies) == null)
        // Each start/endReplaceGroup pair must stay balanced on every path, including branches
        // skipped at runtime. Otherwise the composer's slot table gets out of step.
        composer.startReplaceGroup(-947846679)
        sourceInformation(composer, "489@21190L202")
        val errorText = readErrorMessage(errorMessage)
        // The banner needs non-blank text and either the templates view or a finished first load.
        // Before the first list arrives, errors are left to the list's own initial-error view, so
        // the same failure does not show twice.
        if (errorText != null && !errorText.isBlank() &&
            (readShowsTemplates(showsTemplates) || suppliesLoaded)
        ) {
            // The fallback text is used only if errorMessage turns null between this check and the
            // second read. The 390 flags tell the banner that its title and modifier are fixed.
            TripInlineStatusBanner(
                "物资同步未完成",
                readErrorMessage(errorMessage) ?: "物资同步失败，请重试",
                Modifier.testTag("trip-supplies-error-banner"),
                composer,
                390,
                0,
            )
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-947836708)
        sourceInformation(composer, "499@21583L124,496@21446L276")
        if (!readShowsTemplates(showsTemplates)) {
            val currentFilter = readSelectedFilter(selectedFilter)
            val counts = filterCounts
            composer.startReplaceGroup(-947831401)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            // The key is the state holder, not its value. The listener is only recreated when
            // selectedCategoryTabCode itself is swapped for another MutableState.
            val filterKeyChanged = composer.changed(selectedCategoryTabCode)
            var onSelectFilter = composer.rememberedValue()
            if (filterKeyChanged || onSelectFilter === Composer.Empty) {
                // Picking a filter also clears the category tab. Without this, a tab chosen under
                // the old filter could leave the list empty.
                val listener: (TripSupplyFilterOption) -> Unit = { tmpFilter ->
                    writeSelectedFilter(selectedFilter, tmpFilter)
                    writeSelectedCategoryTabCode(
                        selectedCategoryTabCode,
                        null
                    )
                }
                onSelectFilter = listener
                composer.updateRememberedValue(onSelectFilter)
            }
            composer.endReplaceGroup()
            TripSupplyFilterTabs(
                currentFilter,
                counts,
                onSelectFilter as (TripSupplyFilterOption) -> Unit,
                composer,
                0,
            )
        }
        composer.endReplaceGroup()
        // Templates and the supply list are mutually exclusive. Each branch opens its own replace
        // group, so switching views discards the other branch's remembered listeners.
        if (readShowsTemplates(showsTemplates)) {
            composer.startReplaceGroup(682177629)
            sourceInformation(composer, "509@21943L27,506@21775L210")
            val templateList = templatesForDisplay
            val templateId = readSelectedTemplateId(selectedTemplateId)
            composer.startReplaceGroup(-947819978)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            var onSelectTemplate = composer.rememberedValue()
            // This remember has no keys, so the listener is built once per group and keeps the
            // selectedTemplateId captured on first composition.
            if (onSelectTemplate === Composer.Empty) {
                val listener: (String) -> Unit = { tmpTemplateId ->
                    writeSelectedTemplateId(
                        selectedTemplateId,
                        tmpTemplateId
                    )
                }
                onSelectTemplate = listener
                composer.updateRememberedValue(onSelectTemplate)
            }
            composer.endReplaceGroup()
            TripSupplyTemplateContent(
                templateList,
                templateId,
                onSelectTemplate as (String) -> Unit,
                composer,
                0x180,
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(682447360)
            sourceInformation(
                composer,
                "515@22176L32,522@22592L56,523@22686L134,527@22856L61,528@22950L56,529@23041L61,530@23137L37,512@22015L1231"
            )
            val selectedCategoryTabCodeForUi =
                readSelectedCategoryTabCode(selectedCategoryTabCode)
            // remoteCount is the size of suppliesForDisplay, the list before category selection.
            // It can therefore be larger than the category list passed next to it.
            val remoteCount = suppliesForDisplay.size
            val filterForList = readSelectedFilter(selectedFilter)
            val filterForEmptyState = readSelectedFilter(selectedFilter)
            // The list shows its loading placeholder only while the first load is still pending
            // and no initial error has been recorded. Once initialLoadError is set, the error view
            // takes over from the placeholder.
            val awaitingFirstLoad = !suppliesLoaded && readInitialLoadError(
                initialLoadError,
            ) == null
            val loadError = readInitialLoadError(initialLoadError)
            val confirmingId = readConfirmingSupplyId(confirmingSupplyId)
            val tabs = categoryTabs

            composer.startReplaceGroup(-947812517)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val categoryKeyChanged = composer.changed(selectedCategoryTabCode)
            var onSelectCategory = composer.rememberedValue()
            if (categoryKeyChanged || onSelectCategory === Composer.Empty) {
                val listener: (String?) -> Unit = { code ->
                    writeSelectedCategoryTabCode(
                        selectedCategoryTabCode,
                        code
                    )
                }
                onSelectCategory = listener
                composer.updateRememberedValue(onSelectCategory)
            }
            composer.endReplaceGroup()
            val suppliesForSelectedCategory = suppliesInSelectedCategory

            composer.startReplaceGroup(-947799181)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            // Retry, confirm and save-template listeners are rebuilt whenever any captured state
            // holder or instance changes identity. Otherwise a remembered lambda would keep
            // writing to stale MutableState objects or an old repository or scope.
            val retryKeyChanged = composer.changedInstance(tripRepository) or
                composer.changedInstance(trip) or
                composer.changed(editingSupply) or
                composer.changed(showCreateForm) or
                composer.changed(selectedAssigneeUserId) or
                composer.changed(supplies) or
                composer.changed(templates) or
                composer.changedInstance(scope)
            var onRetryLoad = composer.rememberedValue()
            if (retryKeyChanged || onRetryLoad === Composer.Empty) {
                // A tap while a load is running is ignored, so repeated taps cannot start
                // overlapping refreshes. The final true is passed on to refreshSupplies as shown.
                val listener: () -> Unit = {
                    if (!readIsLoading(isLoading)) {
                        refreshSupplies(tripRepository, trip, scope, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, errorMessage, initialLoadError, true)
                    }
                }
                composer.updateRememberedValue(listener)
                onRetryLoad = listener
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-947796095)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val clearKeyChanged = composer.changed(selectedCategoryTabCode)
            var onClearFilter = composer.rememberedValue()
            if (clearKeyChanged || onClearFilter === Composer.Empty) {
                // Clearing resets both the filter (to All) and the category tab, matching what
                // onSelectFilter does when a new filter is picked.
                val listener: () -> Unit = {
                    writeSelectedFilter(selectedFilter, TripSupplyFilterOption.All)
                    writeSelectedCategoryTabCode(
                        selectedCategoryTabCode,
                        null
                    )
                }
                onClearFilter = listener
                composer.updateRememberedValue(onClearFilter)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-947790728)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val confirmKeyChanged = composer.changedInstance(tripRepository) or
                composer.changedInstance(scope) or
                composer.changedInstance(trip) or
                composer.changed(editingSupply) or
                composer.changed(showCreateForm) or
                composer.changed(selectedAssigneeUserId) or
                composer.changed(supplies) or
                composer.changed(templates)
            var onSetReady = composer.rememberedValue()
            if (confirmKeyChanged || onSetReady === Composer.Empty) {
                val listener: (String, Boolean) -> Unit = { id, ready ->
                    confirmSupply(tripRepository, scope, confirmingSupplyId, errorMessage, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, initialLoadError, id, ready)
                }
                onSetReady = listener
                composer.updateRememberedValue(onSetReady)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-947787725)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val editKeyChanged = composer.changed(editingSupply) or
                composer.changed(newSupplyName) or
                composer.changed(newSupplyCategoryCode) or
                composer.changed(newSupplyQuantity) or
                composer.changed(selectedAssigneeUserId)
            var onEditSupply = composer.rememberedValue()
            if (editKeyChanged || onEditSupply === Composer.Empty) {
                // Edits are refused while a save is running, so the form fields cannot be
                // overwritten under an in-flight save.
                val listener: (TripSupplyPreview) -> Unit = { preview ->
                    if (!readSavingSupply(
                            savingSupply,
                        )
                    ) {
                        startEditSupply(editingSupply, newSupplyName, newSupplyCategoryCode, newSupplyQuantity, selectedAssigneeUserId, preview)
                    }
                }
                onEditSupply = listener
                composer.updateRememberedValue(onEditSupply)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-947784808)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val deleteKeyChanged = composer.changed(pendingDeleteSupply)
            var onDeleteSupply = composer.rememberedValue()
            if (deleteKeyChanged || onDeleteSupply === Composer.Empty) {
                // A delete request only marks the supply as pending. The delete itself waits for
                // the confirm dialog further below.
                val listener: (TripSupplyPreview) -> Unit = { preview ->
                    if (!readSavingSupply(
                            savingSupply,
                        )
                    ) {
                        writePendingDeleteSupply(
                            pendingDeleteSupply,
                            preview,
                        )
                    }
                }
                onDeleteSupply = listener
                composer.updateRememberedValue(onDeleteSupply)
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-947781760)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val saveTemplateKeyChanged = composer.changedInstance(tripRepository) or
                composer.changedInstance(scope) or
                composer.changedInstance(trip) or
                composer.changed(editingSupply) or
                composer.changed(showCreateForm) or
                composer.changed(selectedAssigneeUserId) or
                composer.changed(supplies) or
                composer.changed(templates)
            var onSaveTemplate = composer.rememberedValue()
            if (saveTemplateKeyChanged || onSaveTemplate === Composer.Empty) {
                // Saving a template is likewise blocked while savingSupply is true. saveTemplate
                // receives savingSupply so it can set that flag itself.
                val listener: () -> Unit = {
                    if (!readSavingSupply(
                            savingSupply,
                        )
                    ) {
                        saveTemplate(tripRepository, scope, savingSupply, errorMessage, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, initialLoadError)
                    }
                }
                onSaveTemplate = listener
                composer.updateRememberedValue(onSaveTemplate)
            }
            composer.endReplaceGroup()

            TripSupplyListContent(
                tabs,
                selectedCategoryTabCodeForUi,
                onSelectCategory as (String?) -> Unit,
                suppliesForSelectedCategory,
                remoteCount,
                filterForList,
                filterForEmptyState,
                awaitingFirstLoad,
                loadError,
                onRetryLoad as () -> Unit,
                onClearFilter as () -> Unit,
                confirmingId,
                onSetReady as (String, Boolean) -> Unit,
                onEditSupply as (TripSupplyPreview) -> Unit,
                onDeleteSupply as (TripSupplyPreview) -> Unit,
                onSaveTemplate as () -> Unit,
                composer,
                0,
                0,
            )
            composer.endReplaceGroup()
        }
        composer.startReplaceGroup(-947776396)
        sourceInformation(composer, "539@23423L105,543@23544L985,536@23300L1229")
        // The create dialog shows whenever showCreateForm is true, and the edit dialog whenever
        // editingSupply is non-null. Nothing here stops both from appearing at once.
        if (readShowCreateForm(showCreateForm)) {
            val saving = readSavingSupply(savingSupply)
            composer.startReplaceGroup(-947772540)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val dismissKeyChanged = composer.changed(showCreateForm) or composer.changed(resetCreateForm)
            var onDismissCreate = composer.rememberedValue()
            if (dismissKeyChanged || onDismissCreate === Composer.Empty) {
                // Dismissing hides the form before resetting it, so the dialog leaves on the next
                // frame with cleared fields.
                val listener: () -> Unit = {
                    writeShowCreateForm(showCreateForm, false)
                    resetCreateForm(false)
                }
                onDismissCreate = listener
                composer.updateRememberedValue(onDismissCreate)
            }
            composer.endReplaceGroup()
            TripSupplyEditorDialog(
                "新增物资",
                saving,
                onDismissCreate as () -> Unit,
                rememberComposableLambda(
                    -811136315,
                    true,
                    TripSuppliesScreenTripSuppliesScreenClosure7x11(
                        newSupplyName,
                        newSupplyCategoryCode,
                        newSupplyQuantity,
                        selectedAssigneeUserId,
                        memberOptions,
                        tripRepository,
                        scope,
                        trip,
                        allSuppliesForDisplay,
                        resetCreateForm,
                        showCreateForm,
                        editingSupply,
                        supplies,
                        templates,
                        savingSupply,
                        errorMessage,
                        selectedTemplateId,
                        isLoading,
                        initialLoadError,
                    ),
                    composer,
                    54
                ),
                composer,
                0xc06
            )
        }
        composer.endReplaceGroup()
        val editingTarget = readEditingSupply(editingSupply)
        composer.startReplaceGroup(-947734829)
        sourceInformation(composer, "*569@24705L103,573@24824L1034,566@24582L1276")
        if (editingTarget != null) {
            val saving = readSavingSupply(savingSupply)
            composer.startReplaceGroup(1110050113)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val dismissKeyChanged = composer.changed(editingSupply) or composer.changed(resetCreateForm)
            var onDismissEdit = composer.rememberedValue()
            if (dismissKeyChanged || onDismissEdit === Composer.Empty) {
                // Closing the edit dialog clears editingSupply first, which removes this dialog,
                // then resets the shared form fields that startEditSupply filled in.
                val listener: () -> Unit = {
                    writeEditingSupply(editingSupply, null)
                    resetCreateForm(false)
                }
                onDismissEdit = listener
                composer.updateRememberedValue(onDismissEdit)
            }
            composer.endReplaceGroup()
            TripSupplyEditorDialog(
                "编辑物资",
                saving,
                onDismissEdit as () -> Unit,
                rememberComposableLambda(
                    -1686227008,
                    true,
                    TripSuppliesScreenTripSuppliesScreenClosure7x12x2(
                        newSupplyName,
                        newSupplyCategoryCode,
                        newSupplyQuantity,
                        selectedAssigneeUserId,
                        memberOptions,
                        tripRepository,
                        editingSupply,
                        scope,
                        trip,
                        resetCreateForm,
                        showCreateForm,
                        supplies,
                        templates,
                        savingSupply,
                        errorMessage,
                        selectedTemplateId,
                        isLoading,
                        initialLoadError,
                    ),
                    composer,
                    54
                ),
                composer,
                0xc06
            )
        }
        composer.endReplaceGroup()
        // The delete dialog stays up for as long as pendingDeleteSupply holds a supply. Both
        // confirm and dismiss clear it.
        val target = readPendingDeleteSupply(pendingDeleteSupply)
        if (target != null) {
            val message = "确定删除「" + target.name + "」吗？删除后无法恢复。"
            composer.startReplaceGroup(1110099941)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            // target is part of the keys, so after the pending supply is swapped the confirm
            // listener deletes the newly shown supply and not the one it first captured.
            val confirmKeyChanged = composer.changed(pendingDeleteSupply) or
                composer.changedInstance(tripRepository) or
                composer.changed(supplies) or
                composer.changedInstance(scope) or
                composer.changedInstance(trip) or
                composer.changed(editingSupply) or
                composer.changed(showCreateForm) or
                composer.changed(selectedAssigneeUserId) or
                composer.changed(templates) or
                composer.changedInstance(target)
            var onConfirmDelete = composer.rememberedValue()
            if (confirmKeyChanged || onConfirmDelete === Composer.Empty) {
                // The pending entry is cleared before deleteSupply starts, so the dialog closes at
                // once. Clearing it is not tied to whether the delete succeeds.
                val listener: () -> Unit = {
                    writePendingDeleteSupply(pendingDeleteSupply, null)
                    deleteSupply(
                        tripRepository,
                        scope,
                        supplies,
                        errorMessage,
                        savingSupply,
                        trip,
                        editingSupply,
                        showCreateForm,
                        selectedAssigneeUserId,
                        templates,
                        selectedTemplateId,
                        isLoading,
                        initialLoadError,
                        target,
                    )
                }
                onConfirmDelete = listener
                composer.updateRememberedValue(onConfirmDelete)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(1110104248)
            sourceInformation(composer, "CC(remember):TripSuppliesScreen.kt#9igjgp")
            val dismissKeyChanged = composer.changed(pendingDeleteSupply)
            var onDismissDelete = composer.rememberedValue()
            if (dismissKeyChanged || onDismissDelete === Composer.Empty) {
                val listener: () -> Unit = {
                    writePendingDeleteSupply(
                        pendingDeleteSupply,
                        null
                    )
                }
                onDismissDelete = listener
                composer.updateRememberedValue(onDismissDelete)
            }
            composer.endReplaceGroup()
            // The third line of text is the dialog's explanation. The two nulls and the two flags
            // after "删除" are passed through to TripConfirmDialog as they stand, along with the
            // test tag used to find the dialog.
            TripConfirmDialog(
                "删除物资",
                message,
                "删除后当前物资清单和准备状态会立即更新，如仍需要该物资需重新添加。",
                "删除",
                null,
                null,
                true,
                false,
                "trip-supply-delete-dialog",
                onConfirmDelete as () -> Unit,
                onDismissDelete as () -> Unit,
                composer,
                102239622,
                0,
                0xb0,
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
