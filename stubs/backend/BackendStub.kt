// Stands in for the app's backend: an in-process HTTP server on 127.0.0.1 with in-memory state.
package com.talnovik.triptz.stubs.backend

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * `BackendStub().start().use { backend -> ... backend.baseUrl ... }`. Each feature's endpoints
 * live in their own class with a `register(router)`; handlers run one at a time under [lock], so
 * the feature state needs no locking of its own, and the Kotlin API below takes the same lock.
 */
class BackendStub(
    private val clock: Clock = Clock.systemUTC(),
    private val log: (String) -> Unit = { println("[backend] $it") },
) : AutoCloseable {
    private val lock = Any()
    private val documents = AppDocumentEndpoints(clock)
    private val auth = AuthEndpoints(documents, clock, log)
    private val updates = AppUpdateEndpoints { baseUrl }
    private val payments = PaymentEndpoints(clock) { baseUrl }
    private val routes: RouteEndpoints = RouteEndpoints { id -> HomeEndpoints().openRouteListItem(id) }
    private val safety = SafetyEndpoints({ id -> auth.userById(id) ?: messages.peer(id) }, clock, log)
    private val guides = GuideEndpoints(clock).also { it.openConversation = { id, memberIds, peerName, label -> messages.openConversation(id, memberIds, peerName, label) } }
    private val feedback = FeedbackEndpoints(clock)
    private val imHub = ImHub({ token -> synchronized(lock) { auth.userFor(token) } }, log)
    private val messages = MessageEndpoints(clock, imHub::push)
    private val home = HomeEndpoints(routes::sharedRouteDetail, routes::interactions)
    private val trips: TripEndpoints = TripEndpoints(clock) { id -> tripPlan.workbenchCounts(id) + tripBudget.workbenchCounts(id) + tripLedger.workbenchCounts(id) }
    private val tripBudget: TripBudgetEndpoints = TripBudgetEndpoints(clock, auth::userById)
    private val tripPlan: TripPlanEndpoints = TripPlanEndpoints(clock, auth::userById)
    private val tripLedger: TripLedgerEndpoints = TripLedgerEndpoints(clock, trips::ledgerMembers, home::tripReferenceContents, routes::tripReferenceRoutes, guides::tripReferenceBookings, tripBudget::ledgerBills) { idField, id ->
        when (idField) { "cmsContentId" -> home.publishedReferenceContent(id); "travelRouteId" -> routes.publishedReferenceRoute(id); else -> null }
    }
    private val router = Router(lock, log, auth::userFor).also { router ->
        auth.register(router)
        documents.register(router)
        RegionEndpoints().register(router)
        home.register(router)
        routes.register(router)
        RuntimeConfigEndpoints({ routeMapApiKey }, { routeMapOnOpenFreeMap }).register(router)
        trips.register(router)
        tripPlan.register(router)
        tripBudget.register(router)
        tripLedger.register(router)
        updates.register(router)
        safety.register(router)
        guides.register(router)
        ProfileEndpoints(clock).register(router)
        feedback.register(router)
        messages.register(router)
        payments.register(router)
        val membership = MembershipEndpoints(payments).also { it.register(router) }
        OrderEndpoints(payments, guides, membership, clock).register(router)
    }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:PORT/", once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "BackendStub is not started" }.address.port}/"

    /** Starts on [port]; 0 picks a free one. */
    fun start(port: Int = 0): BackendStub = apply {
        check(server == null) { "BackendStub is already started" }
        val threads = Executors.newCachedThreadPool { task -> Thread(task, "backend-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange -> router.handle(exchange) }
            createContext("/hubs/im") { exchange -> imHub.handle(exchange) }
            setExecutor(threads)
            start()
        }
        executor = threads
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The Tianditu key the runtime config hands out; while null the route map stays off. */
    @Volatile
    var routeMapApiKey: String? = null

    /** When set, the runtime config hands out MapLibre over OpenFreeMap instead of Tianditu. */
    @Volatile
    var routeMapOnOpenFreeMap: Boolean = false

    /** The last SMS login code sent to [phoneNumber] and not yet used. */
    fun lastSmsCode(phoneNumber: String): String? = synchronized(lock) { auth.lastSmsCode(phoneNumber) }

    /** Lifetime of access tokens issued from now on (2 hours unless set). */
    var accessTokenLifetime: Duration
        get() = synchronized(lock) { auth.accessTokenLifetime }
        set(value) = synchronized(lock) { auth.accessTokenLifetime = value }

    /** Makes every access token issued so far expired; refresh tokens stay valid. */
    fun expireAccessTokens() = synchronized(lock) { auth.expireAccessTokens() }

    /**
     * Publishes a release newer than every earlier one. A [UpdateDistribution.Package] release is
     * downloadable from this stub as [packageBytes], announced with their SHA-256, size and [signatureSha1] (unless named,
     * the SHA-1 of the bytes, as the package has no certificate); a client
     * below [minSupportedVersionCode] is told to update.
     */
    fun publishUpdate(
        versionCode: Int,
        versionName: String,
        releaseNotes: String = "修复已知问题，提升使用体验。",
        distribution: UpdateDistribution = UpdateDistribution.Package,
        minSupportedVersionCode: Int? = null,
        packageBytes: ByteArray = "triptz stub package $versionName ($versionCode)\n".encodeToByteArray(),
        signatureSha1: String? = null,
    ): PublishedUpdate = synchronized(lock) {
        updates.publish(versionCode, versionName, releaseNotes, distribution, minSupportedVersionCode, packageBytes, signatureSha1)
    }

    /** The account-deletion SMS code last sent to the user with [phoneNumber], until it is used. */
    fun lastDeletionSmsCode(phoneNumber: String): String? = synchronized(lock) { safety.deletionSmsCode(auth.userByPhone(phoneNumber).id) }

    /** Whether the user with [phoneNumber] has asked for the account to be deleted. */
    fun isDeletionRequested(phoneNumber: String): Boolean = synchronized(lock) { safety.isDeletionRequested(auth.userByPhone(phoneNumber).id) }

    /** The safety reports filed so far. */
    fun safetyReports(): List<FiledReport> = synchronized(lock) { safety.reports() }
    /** Adds a system notice for the user with [phoneNumber]. */
    fun notify(phoneNumber: String, title: String, content: String) = synchronized(lock) {
        messages.notify(auth.userByPhone(phoneNumber), title, content)
    }

    /** The chat peer of the user with [phoneNumber] writes [text] in their first conversation. */
    fun peerSays(phoneNumber: String, text: String) = synchronized(lock) { messages.peerSays(auth.userByPhone(phoneNumber), text) }

    /** The other person in the conversation a user last opened writes [text] there; false when none was opened. */
    fun peerSaysInOpenConversation(text: String): Boolean = synchronized(lock) { messages.peerSaysInOpenConversation(text) }

    /** The feedback texts users have sent, oldest first. */
    fun feedbackContents(): List<String> = synchronized(lock) { feedback.submissions.map { it.content } }

    /** Publishes a new revision of the app document [key] and returns its revision id. */
    fun reviseDocument(key: String, bodyHtml: String): String = synchronized(lock) { documents.revise(key, bodyHtml) }

    /** Marks guide booking [bookingNo] paid, as the payment callback would. */
    fun markGuideBookingPaid(bookingNo: String) = synchronized(lock) { guides.markBookingPaid(bookingNo) }

    /** Completes paid guide booking [bookingNo], as the guide finishing the service would. */
    fun completeGuideBooking(bookingNo: String) = synchronized(lock) { guides.completeBooking(bookingNo) }

    /** The file names of the photos sent with guide booking [bookingNo]'s review. */
    fun guideReviewAttachmentNames(bookingNo: String): List<String> = synchronized(lock) { guides.reviewAttachmentNames(bookingNo) }

    /** Approves the guide application of [phoneNumber], making them the provider of directory guide [slug]. */
    fun approveGuideApplication(phoneNumber: String, slug: String) =
        synchronized(lock) { guides.approveGuideApplication(auth.userByPhone(phoneNumber).id, slug) }
    /** Marks the pay-link order [orderNo] paid, as its provider would; only tests call this. */
    fun markPaid(orderNo: String) = synchronized(lock) { payments.markPaid(orderNo) }
}
