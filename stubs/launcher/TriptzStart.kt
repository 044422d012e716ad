// The host's launcher, standing in for a device: starts the backend, map-service and keystore stand-ins, launches
// the app's activity on Robolectric and performs a person's steps on it, the way a hand would.
package com.talnovik.triptz.stubs.launcher

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.stubs.openfreemap.OpenFreeMapStub
import com.talnovik.triptz.stubs.tianditu.TiandituStub
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import org.junit.Rule
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Run by `start.sh` (`mvn test -Dtest=TriptzStart -Dtriptz.steps=<file> [-Dtriptz.deepLink=<url>]`);
 * the name keeps it out of surefire's default includes, so `mvn test` never runs it.
 * `-Dtriptz.activity=<class>` launches another activity than the app's MainActivity;
 * `-Dtriptz.map=openfreemap` has the runtime config hand out MapLibre over OpenFreeMap instead of Tianditu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TriptzStart {
    // Coroutines that the screens start resume on the main thread, as on a device, not on the
    // thread that completed the work (the test default is an unconfined dispatcher).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    private val lastBackendLog = AtomicLong(System.nanoTime())
    private lateinit var backend: BackendStub
    private lateinit var controller: ActivityController<Activity>
    private var answeredPermissions: Any? = null
    private var publishedUpdates = 0

    @Test
    fun start() {
        try {
            val lines = Steps.read(File(System.getProperty(StepsProperty) ?: throw StepError("-D$StepsProperty=<steps file> is not set")))
            backend = BackendStub(log = { message ->
                lastBackendLog.set(System.nanoTime())
                println("[backend] $message")
            }).start()
            // The map services' stand-ins, where the app's Tianditu and OpenFreeMap settings point.
            val tianditu = TiandituStub().start().also { System.setProperty(AppContainer.TiandituApiBaseUrlProperty, it.baseUrl) }
            backend.routeMapApiKey = tianditu.apiKey
            backend.routeMapOnOpenFreeMap = when (val map = System.getProperty(MapProperty)?.takeIf { it.isNotBlank() } ?: "tianditu") {
                "tianditu" -> false
                "openfreemap" -> true
                else -> throw StepError("-D$MapProperty=$map: the map is tianditu or openfreemap")
            }
            val tiles = OpenFreeMapStub().start().also { System.setProperty(AppContainer.OpenFreeMapBaseUrlProperty, it.baseUrl) }
            try {
                run(lines)
            } finally {
                backend.close()
                tianditu.close()
                tiles.close()
                System.clearProperty(AppContainer.ApiBaseUrlProperty)
                System.clearProperty(AppContainer.TiandituApiBaseUrlProperty)
                System.clearProperty(AppContainer.OpenFreeMapBaseUrlProperty)
            }
        } catch (error: StepError) {
            println("[start] error: ${error.message}")
            if (error.usage) println(Steps.Usage)
            throw AssertionError(error.message, null).apply { stackTrace = emptyArray() }
        } catch (error: Throwable) {
            println("[start] stopped: $error")
            throw error
        }
    }

    private fun run(lines: List<Line>) {
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        // The device runs on China time, as the app's users' phones do.
        TimeZone.setDefault(TimeZone.getTimeZone(DeviceZone))
        AndroidKeyStoreStandIn.install()
        val activityClass = activityClass()
        val deepLink = System.getProperty(DeepLinkProperty)?.takeIf { it.isNotBlank() }
        println("[start] backend at ${backend.baseUrl}; launching ${activityClass.name}" + (deepLink?.let { " with $it" } ?: ""))
        val intent = if (deepLink != null) viewIntent(deepLink) else launcherIntent()
        intent.setClassName(ApplicationProvider.getApplicationContext(), activityClass.name)
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.Authority)
        settle()
        show("launched")
        lines.forEachIndexed { index, line ->
            if (controller.get().isFinishing) {
                throw StepError("line ${line.number}: the app has closed; '${line.text}' cannot run")
            }
            println("[start] step ${index + 1}/${lines.size} (line ${line.number}): ${line.text}")
            // A permission dialog that no step answers (notifications, asked for after sign-in) covers the app on a
            // device: the person declines it before going on, and the app may ask for another permission again.
            if (shadowOf(controller.get()).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.ACCESS_FINE_LOCATION) == false) {
                answerPermissions(granted = false)
            }
            try {
                perform(line.step)
            } catch (error: StepError) {
                throw StepError("line ${line.number}: ${error.message}")
            }
            if (line.step !is Step.Show) settle()
            show(line.text)
        }
        println("[start] done")
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(): Class<Activity> {
        val name = System.getProperty(ActivityProperty) ?: MainActivity
        val found = try {
            Class.forName(name)
        } catch (_: ClassNotFoundException) {
            throw StepError("$name is not in the build yet")
        }
        if (!Activity::class.java.isAssignableFrom(found)) throw StepError("$name is not an Activity")
        return found as Class<Activity>
    }

    private fun perform(step: Step) {
        when (step) {
            is Step.Tap -> {
                val matcher = when (val target = step.target) {
                    is Target.Tag -> hasTestTag(target.tag)
                    is Target.Label -> hasText(target.text) or hasContentDescription(target.text)
                }
                tap(find(matcher, step.target.toString()))
            }
            is Step.Type -> type(step.target, step.text)
            is Step.Sms -> {
                // The login code while one is unused, else the account-deletion code of that user.
                val code = backend.lastSmsCode(step.phone) ?: runCatching { backend.lastDeletionSmsCode(step.phone) }.getOrNull()
                    ?: throw StepError("the backend has sent no SMS code to ${step.phone} (tap the send-code button first)")
                println("[start] SMS code for ${step.phone}: $code")
                type(step.target, code)
            }
            Step.Back -> {
                // As on a device, back goes to the top window: an open dialog takes it, else the activity.
                val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
                val activity = controller.get()
                when {
                    dialog is ComponentDialog -> dialog.onBackPressedDispatcher.onBackPressed()
                    dialog != null -> dialog.onBackPressed()
                    activity is ComponentActivity -> activity.onBackPressedDispatcher.onBackPressed()
                    else -> activity.onBackPressed()
                }
            }
            is Step.Open -> controller.newIntent(viewIntent(step.url).setClassName(controller.get(), controller.get().javaClass.name))
            is Step.Wait -> {
                val end = System.nanoTime() + (step.seconds * 1e9).toLong()
                while (System.nanoTime() < end) pass()
            }
            Step.Show -> {}
            is Step.Pick -> pick(step.files)
            is Step.Clip -> {
                // The person switches to another app, copies there, and comes back.
                controller.pause().stop()
                val clipboard = controller.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("text", step.text))
                controller.restart().resume()
            }
            is Step.Locate -> locate(step.latitude, step.longitude)
            is Step.Peer -> if (!backend.peerSaysInOpenConversation(step.text)) throw StepError("no conversation has been opened in the app")
            Step.Relaunch -> relaunch()
            is Step.ApproveGuide -> try {
                backend.approveGuideApplication(step.phone, step.guideSlug)
            } catch (error: Exception) {
                throw StepError("the platform cannot approve a guide application of ${step.phone} as ${step.guideSlug}: $error")
            }
            Step.PublishUpdate -> {
                publishedUpdates++
                val update = backend.publishUpdate(100 + publishedUpdates, "2.$publishedUpdates.0")
                println("[start] the platform published ${update.versionName} (${update.versionCode}), ${update.fileSize} bytes, sha256 ${update.sha256}, signature sha1 ${update.signatureSha1}")
            }
            is Step.ReviseDocument -> try {
                println("[start] the platform revised ${step.key}: " + backend.reviseDocument(step.key, "<h1>${step.key}</h1><p>本文档已更新，请阅读后重新同意。</p>"))
            } catch (error: IllegalArgumentException) {
                throw StepError("the backend has no app document ${step.key}")
            }
            Step.ExpireTokens -> backend.expireAccessTokens()
        }
    }

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Answers the picker (a document or content chooser) that the app launched last with [files]. */
    private fun pick(files: List<File>) {
        val activity = controller.get()
        val shadow = shadowOf(activity)
        // The newest launch first; a permission request is no picker (locate answers those).
        var request = shadow.nextStartedActivityForResult
        while (request != null && request.intent.action == ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            request = shadow.nextStartedActivityForResult
        }
        if (request == null) throw StepError("the app has launched no picker")
        val picker = request.intent
        // The picker's type filter is never checked, so any file is accepted, while a device's
        // picker lists only the files that match it.
        val several = picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        if (files.size > 1 && !several) throw StepError("this picker takes one file")
        val resolver = shadowOf(activity.contentResolver)
        val uris = files.map { file ->
            PickedFiles.add(file).also { uri -> resolver.registerInputStreamSupplier(uri) { FileInputStream(file) } }
        }
        println("[start] picker ${picker.action} (${picker.type}) answered with " + files.joinToString { "${it.name} (${PickedFiles.mimeType(it)})" })
        // The result carries no FLAG_GRANT_READ_URI_PERMISSION, while a device's picker grants the
        // app read access to the URIs it returns.
        val result = Intent().setData(uris.first())
        if (several) {
            result.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
    }

    /** The device grants the location permission (answering a pending request) and reports the position. */
    private fun locate(latitude: Double, longitude: Double) {
        val application = ApplicationProvider.getApplicationContext<android.app.Application>()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Fine and coarse location are both granted at once, before the app's pending request is
        // answered and whatever it asked for, while on a device the person may grant only
        // approximate location.
        shadowOf(application).grantPermissions(*permissions)
        val locations = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            locations.setProviderEnabled(provider, true)
            locations.simulateLocation(
                provider,
                Location(provider).apply {
                    this.latitude = latitude
                    this.longitude = longitude
                    accuracy = 10f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
        }
        answerPermissions(granted = true)
    }

    /** Answers the app's last permission request, unless answered already, the way the system's dialog returns it. */
    private fun answerPermissions(granted: Boolean) {
        val shadow = shadowOf(controller.get())
        val request = shadow.lastRequestedPermission
        if (request != null && request !== answeredPermissions) {
            answeredPermissions = request
            println("[start] " + (if (granted) "allowed " else "declined ") + request.requestedPermissions.joinToString())
            val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            // Through the activity's result dispatch, which also ends the request in flight (one at a time on Android).
            shadow.internalCallDispatchActivityResult(
                "@android:requestPermissions:",
                request.requestCode,
                Activity.RESULT_OK,
                Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
            )
        }
    }

    /**
     * The process ends (the activity goes without finishing, the application's container with it)
     * and the launcher icon starts the app again on the data it stored.
     */
    private fun relaunch() {
        val activityClass = controller.get().javaClass
        controller.pause().stop().destroy()
        settle()
        val application = ApplicationProvider.getApplicationContext<android.app.Application>()
        if (application is TriptzApplication) {
            TriptzApplication::class.java.getDeclaredField("cachedAppContainer").apply { isAccessible = true }.set(application, null)
        }
        controller = Robolectric.buildActivity(activityClass, launcherIntent().setClassName(application, activityClass.name)).setup()
    }

    private fun viewIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /** False for a disabled node, which a finger's tap does nothing to. */
    private fun tap(node: SemanticsNode): Boolean {
        if (node.config.contains(SemanticsProperties.Disabled)) {
            println("[start] note: the node is disabled; the tap does nothing")
            return false
        }
        // Scrolling a node into view never settles on some scrolling columns; a node with a click
        // action is tapped through it, wherever it sits.
        val click = node.config.getOrNull(SemanticsActions.OnClick)?.action
        // The click action runs without any touch at the node's position, so a node covered by
        // another node or window still gets it, and handlers that read pointer input instead of
        // OnClick do not run, while a finger on a device would hit whatever lies on top.
        if (click != null) click() else rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }, useUnmergedTree = true).performClick()
        return true
    }

    /**
     * Taps the field (the tagged one or the one inside the tagged node, or the one with that label),
     * then replaces its text as the keyboard would.
     */
    private fun type(target: Target, text: String) {
        val field = when (target) {
            is Target.Tag -> find(hasSetTextAction() and (hasTestTag(target.tag) or hasAnyAncestor(hasTestTag(target.tag))), "text field #${target.tag}")
            is Target.Label -> find(hasSetTextAction() and (hasText(target.text) or hasContentDescription(target.text)), "text field $target")
        }
        // The whole value is replaced in one call, so no key events or keyboard actions take
        // place, while a device's keyboard sends the text through its input connection.
        if (tap(field)) field.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text))
    }

    /**
     * The merged tree first, then the unmerged one; of several matches, a visible and clickable one.
     * A node not there yet is waited for a while, as a person waits for a screen to come up.
     */
    private fun find(matcher: SemanticsMatcher, what: String): SemanticsNode {
        val deadline = System.nanoTime() + FindTimeout.toNanos()
        while (true) {
            for (unmerged in listOf(false, true)) {
                val nodes = roots(unmerged).flatMap { descendants(it) }.filter { matcher.matches(it) }
                if (nodes.isEmpty()) continue
                val best = nodes.minBy { (if (visible(it)) 0 else 2) + (if (clickable(it)) 0 else 1) }
                if (nodes.size > 1) println("[start] note: ${nodes.size} nodes match $what; using: ${Screen.describe(best)}")
                return best
            }
            if (System.nanoTime() > deadline) throw StepError("no node with $what on the screen after ${FindTimeout.seconds}s")
            pass()
        }
    }

    private fun descendants(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { descendants(it) }

    /**
     * The root node of each window's Compose tree, read as it is: the test rule's own reads first
     * wait for Compose to be idle, which a focused text field in a dialog never lets it be (its
     * cursor keeps asking for frames), so they would stop the run.
     */
    private fun roots(unmerged: Boolean = false): List<SemanticsNode> {
        val environment = rule.javaClass.getDeclaredField("environment").apply { isAccessible = true }.get(rule)
        val registry = environment.javaClass.getMethod("getComposeRootRegistry\$ui_test_release").invoke(environment)
        return (registry.javaClass.getMethod("getRegisteredComposeRoots").invoke(registry) as Set<*>).filterIsInstance<RootForTest>().map {
            if (unmerged) it.semanticsOwner.unmergedRootSemanticsNode else it.semanticsOwner.rootSemanticsNode
        }
    }

    private fun visible(node: SemanticsNode) = node.boundsInRoot.width > 0f && node.boundsInRoot.height > 0f

    private fun clickable(node: SemanticsNode) = node.config.contains(SemanticsActions.OnClick)

    /**
     * Lets time pass until the screen has been still for a few polls, the backend has been quiet and
     * no coroutine worker or HTTP thread is running; bounded, then the screen is shown as it is.
     */
    private fun settle() {
        val deadline = System.nanoTime() + SettleTimeout.toNanos()
        var last: String? = null
        var still = 0
        while (true) {
            pass()
            val screen = Screen.render(roots())
            val quiet = System.nanoTime() - lastBackendLog.get() > QuietTime.toNanos() && busyThreads().isEmpty()
            still = if (screen == last && quiet) still + 1 else 0
            if (still >= StillPolls) return
            last = screen
            if (System.nanoTime() > deadline) {
                val busy = busyThreads()
                println("[start] note: still not settled after ${SettleTimeout.seconds}s" + if (busy.isEmpty()) "" else " (busy: ${busy.joinToString()})")
                return
            }
        }
    }

    /** One tick of a device's time: real time passes, and the main looper and Compose's clock follow it. */
    private fun pass() {
        Thread.sleep(Tick.toMillis())
        rule.mainClock.advanceTimeBy(Tick.toMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Tick)
    }

    /** Threads of coroutine dispatchers and OkHttp that are running rather than parked in their pools. */
    private fun busyThreads(): List<String> = Thread.getAllStackTraces().keys
        .filter { it.state == Thread.State.RUNNABLE && it != Thread.currentThread() }
        .map { it.name }
        .filter { (it.startsWith("DefaultDispatcher-worker") || it.startsWith("OkHttp")) && "WebSocket" !in it }

    private fun show(title: String) {
        val activity = controller.get()
        println("[start] screen after: $title" + if (activity.isFinishing) " (the activity has finished)" else "")
        println(Screen.render(roots()))
    }

    private companion object {
        const val StepsProperty = "triptz.steps"
        const val DeepLinkProperty = "triptz.deepLink"
        const val ActivityProperty = "triptz.activity"
        const val MapProperty = "triptz.map"
        const val MainActivity = "com.talnovik.triptz.ui.app.MainActivity"
        const val DeviceZone = "Asia/Shanghai"
        val Tick: Duration = Duration.ofMillis(100)
        val QuietTime: Duration = Duration.ofMillis(300)
        const val StillPolls = 3
        val SettleTimeout: Duration = Duration.ofSeconds(15)
        val FindTimeout: Duration = Duration.ofSeconds(5)
    }
}
