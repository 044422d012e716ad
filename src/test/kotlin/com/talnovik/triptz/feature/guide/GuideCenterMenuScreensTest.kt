/*
 * Screen tests for the guide centre, each in its own class built on GuideCenterScreenSetup, which
 * supplies the rule, backend, container and the tap, type and waitFor helpers, as well as the
 * sign-in and booking helpers. Each test drives one workbench menu through the UI and then checks
 * the result through the repositories or through a buyer booking. A qualification is applied for
 * with a certificate picked from the system picker. A package is created and then edited, and is
 * then booked. A package created through the repository is priced in a buyer's booking quote. A
 * wallet balance from a completed booking is withdrawn from, and the bound account is made
 * default, deactivated and deleted.
 */
package com.talnovik.triptz.feature.guide

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 资质与标签: the guide applies for a qualification with a certificate from the picker. */
@RunWith(RobolectricTestRunner::class)
class GuideCenterQualificationsTest : GuideCenterScreenSetup() {
    @Test
    fun guideAppliesForAQualificationWithEvidence() {
        openCentreAsGuide("13800000021", "guide-workbench-qualifications")
        tap("guide-center-qualification-definition-photographer")
        tap("guide-center-qualification-evidence")
        rule.waitForIdle()
        // Pulls started-for-result intents until it finds ACTION_GET_CONTENT. The sequence ends at
        // the first null, and first() then throws if no picker was started.
        val picker = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // A throwaway file with three bytes is enough content for an upload.
        val certificate = File.createTempFile("certificate", ".pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(certificate)))
        waitFor(hasText("已上传 1 个文件"))
        tap("guide-center-qualification-submit")
        waitFor(hasText("审核中"))
        // single() makes the test fail unless exactly one application exists for this guide.
        val application = runBlocking { container.guideRepository.getMyGuideQualifications() }.applications.single()
        assertEquals("认证摄影师", application.definitionName)
        assertEquals(1, application.evidenceFiles.size)
    }
}

/** 服务与定价: a package made and then edited in the centre is on the public detail and can be booked. */
@RunWith(RobolectricTestRunner::class)
class GuideCenterPackagesTest : GuideCenterScreenSetup() {
    @Test
    fun packageMadeAndEditedInTheCentreIsBookedByABuyer() {
        openCentreAsGuide("13800000022", "guide-workbench-packages")
        tap("guide-center-packages-save")
        // Submitting with no service type chosen must show the validation message and create
        // nothing.
        tap("guide-center-package-submit")
        waitFor(hasText("请选择服务类型"))
        tap("guide-center-package-template-trigger")
        tap("guide-center-package-template-option-template-booking")
        tap("guide-center-package-unit-trigger")
        tap("guide-center-package-unit-option-hour")
        type("guide-center-package-price", "80")
        tap("guide-center-package-submit")
        waitFor(hasText("服务包已新增"))
        // The id is read from the repository, because the row's tag is built from it.
        val created = runBlocking { container.guideRepository.getMyGuidePackages() }.single { it.templateId == "template-booking" }
        tap("guide-center-package-${created.id}")
        type("guide-center-package-price", "90")
        tap("guide-center-package-submit")
        waitFor(hasText("服务包已更新"))
        // The list now shows the edited price of 90 per hour, not the first price of 80.
        waitFor(hasText("¥90/小时"))

        // A different phone books the guide with two units of the package, so 2 × ¥90 gives the
        // packageAmount of 180.
        val booking = paidBooking("13800000023", listOf(GuideBookingPackageSelectionRequest(created.id, 2.0)))
        assertEquals("预约协助", booking.packages.single().packageName)
        assertEquals(180.0, booking.packageAmount, 0.0)
    }
}

/** 服务与定价 → 预约: a package made in the centre is offered on a buyer's booking composer and priced in its quote. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GuideCenterPackageQuoteTest : GuideCenterScreenSetup() {
    @Test
    fun packageMadeInTheCentreIsPickedAndQuoted() {
        approvedGuide("13800000026")
        // Creates the package through the repository rather than the centre UI, at ¥80 per hour.
        val id = runBlocking { container.guideRepository.createMyGuidePackage(CreateGuideServicePackageRequest("template-booking", 80.0, "hour", 1.0, 4.0, 1.0)) }
        signIn("13800000027")
        // The guide is found by slug in the open list and converted to the preview type the
        // composer needs.
        val guide = runBlocking { container.guideRepository.getOpenGuides() }.items.single { it.slug == "lin-westlake" }.toGuidePreview()
        rule.setContent {
            val start = "${LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)}T01:00:00Z"
            // The composer is shown on its own, starting two days ahead at 01:00Z for two hours.
            TriptzTheme { GuideBookingComposerScreen(guide, start, 2, container.guideRepository, container.paymentRepository, true, {}, {}, {}, {}) }
        }
        waitFor(hasTestTag("guide-booking-quote-total") and hasText("¥400"))
        tap("guide-booking-compose-package-$id-increase")
        // One increase adds ¥80, the package's price once, taking the quote from ¥400 to ¥480.
        waitFor(hasTestTag("guide-booking-quote-total") and hasText("¥480"))
    }
}

/** 钱包与提现: bind the WeChat service account, withdraw from the balance, then manage the account. */
@RunWith(RobolectricTestRunner::class)
class GuideCenterWalletTest : GuideCenterScreenSetup() {
    @Test
    fun guideBindsWithdrawsAndManagesTheAccount() {
        // Another user's paid booking is completed first, and the wallet then shows a balance of
        // ¥400.
        backend.completeGuideBooking(paidBooking("13800000024").bookingNo)
        openCentreAsGuide("13800000025", "guide-workbench-wallet")
        waitFor(hasText("¥400"))
        tap("guide-wallet-wechat-binding-open")
        tap("guide-wallet-wechat-binding-refresh")
        waitFor(hasText("已关注并自动绑定"))
        // single() fails unless the WeChat binding produced exactly one account.
        val account = runBlocking { container.guideRepository.getMyGuideWallet() }.accounts.single()
        tap("guide-center-account-${account.id}")
        tap("guide-wallet-account-default")
        waitFor(hasText("微信零钱 · 默认"))

        tap("guide-wallet-withdraw-open")
        type("guide-wallet-withdraw-amount", "150")
        tap("guide-wallet-withdraw-submit")
        // Withdrawing 150 from 400 leaves a balance of ¥250.
        waitFor(hasText("¥250"))
        val withdrawal = runBlocking { container.guideRepository.getMyGuideWithdrawals() }.items.single()
        tap("guide-center-withdrawal-${withdrawal.id}")
        waitFor(hasTestTag("guide-wallet-withdrawal-detail"))
        // The withdrawal detail shows the account's masked identifier as the repository reports
        // it.
        waitFor(hasText("微信零钱 ${account.maskedAccountIdentifier}"))
        tap("guide-wallet-withdrawal-detail-close")

        tap("guide-center-account-${account.id}")
        tap("guide-wallet-account-status")
        // The status action deactivates the account before it is deleted; after deletion the list
        // shows 暂无账户.
        waitFor(hasText("已停用"))
        tap("guide-center-account-${account.id}")
        tap("guide-wallet-account-delete")
        waitFor(hasText("暂无账户"))
    }
}
