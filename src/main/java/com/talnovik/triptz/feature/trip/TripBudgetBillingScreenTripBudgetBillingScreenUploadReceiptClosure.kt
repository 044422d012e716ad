/*
 * Uploads a receipt file the user picked for a trip, then reloads all budget and billing state.
 * The Uri is turned into a file name, MIME type and bytes inside runCatching, so a failure to read
 * the file is reported the same way as a failed upload. On success, every shared MutableState
 * holder is passed to refreshBudgetBilling with forceRefresh set to true, which covers receipts,
 * bills, budget lines, members and payer fields. isSaving is raised before this sequence and
 * cleared after it, and errorMessage is reset at the start so that an earlier error does not
 * linger.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Two TripRepository references are held: repository performs the upload, and tripRepository is
 * handed to the refresh.
 */
internal class TripBudgetBillingScreenTripBudgetBillingScreenUploadReceiptClosure(
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
    private val uri: Uri,
    private val repository: TripRepository,
    private val trip: TripSummary,
    private val tripRepository: TripRepository,
    private val scope: CoroutineScope,
    private val budgetLines: MutableState<List<TripBudgetLinePreview>>,
    private val bills: MutableState<List<TripBillPreview>>,
    private val pendingDeletedReceiptIds: MutableState<Set<String>>,
    private val receipts: MutableState<List<TripReceiptPreview>>,
    private val availableMembers: MutableState<List<TravelTripMemberItem>>,
    private val editingBill: MutableState<TripBillPreview?>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val payerUserId: MutableState<String?>,
    private val payerDisplayName: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val lastPaymentMethodCode: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    // Uploads the picked receipt file, then reloads the budget and billing data on success.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isSaving.value = true
        errorMessage.value = null
        runCatching {
            // Reading the picked content happens here, so any exception while opening or reading
            // the Uri lands in onFailure.
            val payload = context.toTripReceiptUploadPayload(uri)
            // The final literal is a fixed description string sent along with every uploaded
            // receipt.
            repository.uploadMyTripReceiptFile(
                trip.id,
                payload.fileName,
                payload.mimeType,
                payload.bytes,
                "行程账单凭证"
            )
        }.onSuccess {
            // The refresh runs only after a successful upload. It is given the same errorMessage
            // holder, so it can set its own error after this closure cleared it.
            refreshBudgetBilling(
                tripRepository = tripRepository,
                trip = trip,
                scope = scope,
                budgetLines = budgetLines,
                bills = bills,
                pendingDeletedReceiptIds = pendingDeletedReceiptIds,
                receipts = receipts,
                availableMembers = availableMembers,
                editingBill = editingBill,
                resolvedCurrentUserId = resolvedCurrentUserId,
                payerUserId = payerUserId,
                payerDisplayName = payerDisplayName,
                isLoading = isLoading,
                errorMessage = errorMessage,
                lastPaymentMethodCode = lastPaymentMethodCode,
                forceRefresh = true
            )
        }.onFailure {
            // The literal is the fallback text that toUserMessage uses when the exception supplies
            // no better message.
            errorMessage.value = it.toUserMessage("上传凭证失败")
        }
        // This reset is reached after either branch, because runCatching keeps the exception from
        // propagating.
        isSaving.value = false
    }
}
