/*
 * Tests trip budgets and bills against BackendStub at several levels. The save functions are
 * called directly with mutableStateOf holders, TripBudgetBillingScreen is driven by test tags, and
 * backend split and receipt rules are read through toUserMessage. Pure screen helpers are checked
 * on their own. The session lives in the shared container, so switching users means signing in
 * again, and a trip is created by whoever is signed in and read back as a TripSummary for the
 * screen.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The budget and bills screen against the backend stand-in, and the rules it rests on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripBudgetBillingTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The key store and base URL are set before AppContainer is built, so every repository call
     * reaches this BackendStub.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val trips get() = container.tripRepository

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun signIn(phone: String): String = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        result.user.id
    }

    /**
     * Creates a trip as the signed-in user and reads it back with forceRefresh. The call to
     * single() assumes that user has no other trips.
     */
    private fun ownerTrip(): TripSummary = runBlocking {
        trips.createMyTrip(CreateTravelTripRequest(name = "川西小环线", startDate = "2026-05-18", endDate = "2026-05-23", joinPolicy = 1))
        trips.getMyTrips(forceRefresh = true).items.single().toTripSummary()
    }

    /**
     * initialBills chooses whether the screen opens on the bills. The back and settlement
     * callbacks do nothing, since no test leaves the screen.
     */
    private fun show(trip: TripSummary, userId: String, initialBills: Boolean) = rule.setContent {
        TriptzTheme { TripBudgetBillingScreen(trip, initialBills, trips, userId, null, null, onBack = {}, onOpenSettlement = {}) }
    }

    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun totalBudgetAndBudgetLineAreSaved() = runBlocking {
        val userId = signIn("13800000001")
        val trip = ownerTrip()
        val isSaving = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val page = mutableStateOf(TripBudgetBillingPage.TotalBudgetEditor)
        // saveTotalBudget is given a scope to work in. Wrapping it in coroutineScope waits for
        // that work, so the backend total of 3000 and the return to the Budget page can be
        // asserted immediately.
        coroutineScope { saveTotalBudget(trips, this, trip, mutableStateOf("3000"), mutableStateOf<Double?>(null), isSaving, error, page) }
        assertEquals(3000.0, trips.getMyTrips(forceRefresh = true).items.single().totalBudget)
        assertEquals(TripBudgetBillingPage.Budget, page.value)

        val lines = mutableStateOf<List<TripBudgetLinePreview>>(emptyList())
        val showDialog = mutableStateOf(true)
        // Wraps saveBudgetLine's long list of state holders so that only the scope and amount
        // vary. The subject is food, the threshold 80, the remark padded with spaces, no line is
        // being edited, and the given user id is the current one.
        fun save(scope: CoroutineScope, amount: String) = saveBudgetLine(
            emptyList(), trips, scope, mutableStateOf("food"), error, mutableStateOf<TripBudgetLinePreview?>(null),
            mutableStateOf(amount), mutableStateOf("80"), mutableStateOf(" 早餐另算 "), lines, mutableStateOf<String?>(null),
            showDialog, isSaving, trip, mutableStateOf<List<TripBillPreview>>(emptyList()), mutableStateOf<Set<String>>(emptySet()),
            mutableStateOf<List<TripReceiptPreview>>(emptyList()), mutableStateOf<List<TravelTripMemberItem>>(emptyList()),
            mutableStateOf<TripBillPreview?>(null), mutableStateOf<String?>(userId), mutableStateOf<String?>(null),
            mutableStateOf<String?>(null), mutableStateOf(false), mutableStateOf(""),
        )
        // A missing amount is refused before anything is sent.
        save(this, "")
        assertEquals("请输入正确的预算金额", error.value)
        // A valid amount goes through, and coroutineScope waits for the request before the line
        // list is read.
        coroutineScope { save(this, "800") }
        val line = lines.value.single()
        // The saved line comes back with the subject code mapped to its label, the amount 800, the
        // threshold text 80 as a float, the remark trimmed, and sort 1 as the first line. The
        // dialog is closed afterwards.
        assertEquals(listOf("food", "餐饮", 800.0, 80f, "早餐另算", 1), listOf(line.subjectCode, line.subject, line.budgetAmount, line.threshold, line.remark, line.sort))
        assertFalse(showDialog.value)
    }

    @Test
    fun billWithAverageSplitIsSavedAcrossMembers() {
        // Both phones sign in once so that both users exist. The member's id is kept for the payer
        // tag, and the owner, signed in last, creates the trip.
        val memberId = signIn("13800000002")
        val ownerId = signIn("13800000001")
        val trip = ownerTrip()
        signIn("13800000002")
        // The member joins by the trip's share code, then the owner signs back in, so the screen
        // runs as the owner.
        runBlocking { trips.joinMyTrip(trip.shareCode) }
        signIn("13800000001")

        // The receipt count shows once the first load (members included) has landed.
        runBlocking { trips.uploadMyTripReceiptFile(trip.id, "taxi.pdf", "application/pdf", byteArrayOf(1), "行程账单凭证") }
        // The screen is shown only after the upload, so its first load already counts one file.
        show(trip, ownerId, initialBills = true)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("凭证库 1 个文件").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("trip-bill-open-editor").performClick()
        waitForTag("trip-bill-payer-$memberId")
        // The member is picked as payer through the row's semantics click action, so the owner
        // records a bill the member paid.
        rule.onNodeWithTag("trip-bill-payer-$memberId").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag("trip-bill-amount").performTextInput("100.01")
        rule.onNodeWithTag("trip-bill-submit").performSemanticsAction(SemanticsActions.OnClick)

        // Polls the backend until the submitted bill exists, since the screen saves
        // asynchronously.
        rule.waitUntil(10_000) { runBlocking { trips.getMyTripExpenseBills(trip.id, forceRefresh = true) }.isNotEmpty() }
        val bill = runBlocking { trips.getMyTripExpenseBills(trip.id, forceRefresh = true) }.single()
        assertEquals(listOf(100.01, TravelTripBillSplitModes.Average, memberId), listOf(bill.amount, bill.splitMode, bill.payerUserId))
        // Averaging 100.01 over two members leaves one cent over. The owner's share is expected as
        // 50.01 and the member's as 50.0, which sum back to the bill.
        assertEquals(mapOf(ownerId to 50.01, memberId to 50.0), bill.participants.associate { it.userId to it.shareAmount })
        waitForTag("trip-bill-row-${bill.id}")
        // The member paid, though only the owner has used the bills: the row names them.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("用户0002 支付", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun backendSplitRulesAndReceiptReferences() = runBlocking {
        val userId = signIn("13800000001")
        val trip = ownerTrip()
        // Builds a 100 cash food bill paid by the signed-in user. Participants are converted by
        // tripBillParticipantRequests for the given mode, so the backend receives only the figure
        // that mode reads.
        fun request(mode: Int, drafts: List<TripBillParticipantDraft>, receipts: List<String>? = null) = CreateTravelTripExpenseBillRequest(
            occurredAtUtc = "2026-05-18T04:00:00Z", amount = 100.0, subjectCode = "food", paymentMethodCode = "cash",
            payerUserId = userId, splitMode = mode, participants = tripBillParticipantRequests(mode, drafts), receiptFileIds = receipts,
        )
        // A manual split must add up to the bill; a ratio split needs every ratio.
        assertEquals("分摊金额合计与账单金额不一致", runCatching {
            // A single participant's 90 on a bill of 100 does not add up, so creation fails with
            // the mismatch message.
            trips.createMyTripExpenseBill(trip.id, request(TravelTripBillSplitModes.Manual, listOf(TripBillParticipantDraft(userId, "我", shareAmount = "90"))))
        }.exceptionOrNull()!!.toUserMessage("x"))
        assertEquals("请填写每位成员的比例", runCatching {
            trips.createMyTripExpenseBill(trip.id, request(TravelTripBillSplitModes.Ratio, listOf(TripBillParticipantDraft(userId, "我"))))
        }.exceptionOrNull()!!.toUserMessage("x"))
        // A receipt attached to a bill cannot be deleted until the bill lets go of it.
        val fileId = trips.uploadMyTripReceiptFile(trip.id, "a.png", "image/png", byteArrayOf(7), "行程账单凭证")
        // A headcount split needs no extra figure, so this bill saves and now references the
        // uploaded file.
        trips.createMyTripExpenseBill(trip.id, request(TravelTripBillSplitModes.Headcount, listOf(TripBillParticipantDraft(userId, "我")), listOf(fileId)))
        assertEquals("凭证已被账单引用，请先从账单中移除", runCatching { trips.deleteMyTripReceiptFile(trip.id, fileId) }.exceptionOrNull()!!.toUserMessage("x"))
        // Read back, the bill still lists the file, so the refused delete left the reference
        // intact.
        assertEquals(listOf(fileId), trips.getMyTripExpenseBills(trip.id, forceRefresh = true).single().toTripBillPreview().receiptFileIds)
    }

    @Test
    fun screenRules() {
        val member = TravelTripMemberItem("m1", "u1", "138", "阿青", role = 1, permissionLevel = 3, status = 2)
        val bill = TripBillPreview("b1", "food", "餐饮", "2026-05-18T04:00:00Z", "阿青", "u2", "", 10.0, "cash", 1, "均摊", 0, emptyList(), "u3", emptyList(), null)
        // The signed-in id wins; else the only member; else the only bill author; else nobody.
        assertEquals("me", resolveTripBudgetBillingCurrentUserId("me", listOf(bill), listOf(member)))
        // A blank signed-in id counts as none, so the only member, u1, is chosen.
        assertEquals("u1", resolveTripBudgetBillingCurrentUserId(" ", listOf(bill), listOf(member)))
        // With no members, the author of the only bill, u3, is used.
        assertEquals("u3", resolveTripBudgetBillingCurrentUserId(null, listOf(bill), emptyList()))
        // Two members and no bills leave no single candidate, so nobody is resolved.
        assertNull(resolveTripBudgetBillingCurrentUserId(null, emptyList(), listOf(member, member.copy(userId = "u9"))))
        // Only deletions the server still lists stay pending.
        assertEquals(setOf("r2"), pendingTripReceiptDeletionIdsAfterReadback(setOf("r1", "r2"), listOf("r2", "r3")))
        // The author or the payer may edit a bill, matched by id or by name.
        assertTrue(isEditableBy(bill, "u3", "", ""))
        assertTrue(isEditableBy(bill, "u2", "", ""))
        assertTrue(isEditableBy(bill.copy(createdBy = "阿青"), null, "", "阿青"))
        // u1 matches neither the author's nor the payer's id, and with these names no name match
        // applies, so editing is refused.
        assertFalse(isEditableBy(bill, "u1", "someone", "阿青"))
        // Each participant carries only the figure its split mode reads.
        val draft = TripBillParticipantDraft("u1", "阿青", ratio = "2", headcount = "3", shareAmount = "40")
        // Mode 2 keeps only the ratio, mode 3 only the headcount as an integer, and mode 4 only
        // the share amount; the draft's other figures are sent as null.
        assertEquals(listOf(2.0, null, null), tripBillParticipantRequests(2, listOf(draft)).single().let { listOf(it.ratio, it.headcount, it.shareAmount) })
        assertEquals(listOf(null, 3, null), tripBillParticipantRequests(3, listOf(draft)).single().let { listOf(it.ratio, it.headcount, it.shareAmount) })
        assertEquals(listOf(null, null, 40.0), tripBillParticipantRequests(4, listOf(draft)).single().let { listOf(it.ratio, it.headcount, it.shareAmount) })
        // Categories taken by other lines are not offered again; the edited line keeps its own.
        val lines = listOf("l1" to "food", "l2" to "stay")
        // With no line being edited, both taken categories are withheld. Editing l1 offers food
        // again.
        assertFalse(availableTripBudgetCategoryOptionPairs(lines, null).any { it.first == "food" || it.first == "stay" })
        assertTrue(availableTripBudgetCategoryOptionPairs(lines, "l1").any { it.first == "food" })
    }
}
