/*
 * Unit tests for route helpers that run without an activity. They cover the itinerary tree and day
 * order, inserting a stop into the editor's list, the editor's back handling, keeping editor days
 * after a stop update, splitting stops into road-request batches, offering external map apps, and
 * road planning through a fake TiandituWebService. State is handed to the helpers as
 * mutableStateOf holders; the helpers change these in place and the assertions read them back.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.mutableStateOf
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapLaunchStatus
import com.talnovik.triptz.core.map.external.ExternalMapLauncher
import com.talnovik.triptz.core.map.external.ExternalMapProvider
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.core.map.RouteRoadPlanningOptions
import com.talnovik.triptz.core.map.tianditu.TiandituDrivingRouteRequest
import com.talnovik.triptz.core.map.tianditu.TiandituDrivingRouteResult
import com.talnovik.triptz.core.map.tianditu.TiandituRouteTransportMode
import com.talnovik.triptz.core.map.tianditu.TiandituServicePoint
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import kotlinx.coroutines.runBlocking
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.ui.app.routeEditorPlaceholder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Itinerary ordering, the editor's insert and back rules, road batches and external navigation. */
class RouteRulesTest {
    /**
     * Passes id as the first two positional arguments and empty strings as the next four, so only
     * parent, start time and sort vary between stops.
     */
    private fun stop(id: String, parentId: String? = null, time: String? = null, sort: Int = 0) =
        RouteLocationPreview(id, id, "", "", "", "", parentId = parentId, startTime = time, sort = sort)

    @Test
    fun itineraryNestsChildrenOrdersByTimeAndMarksOrphans() {
        // b starts later than a, so a comes first and a1 nests under it. x names a parent that is
        // not in the list, so it stays at the top level, comes last, and is flagged as having an
        // incomplete planning order.
        val tree = buildRouteLocationTree(
            listOf(stop("b", time = "14:00"), stop("a", time = "09:00"), stop("a1", parentId = "a"), stop("x", parentId = "gone")),
        )
        assertEquals(listOf("a", "b", "x"), tree.map { it.id })
        assertEquals(listOf("a1"), tree.first().children.map { it.id })
        assertTrue(tree.last().planningOrderIncomplete)

        // Days given out of order come back sorted by their sort value: d1 (1) before d2 (2).
        val days = listOf(RouteDayPreview("d2", "", "", sort = 2), RouteDayPreview("d1", "", "", sort = 1)).routeDaysInStableOrder()
        assertEquals(listOf("d1", "d2"), days.map { it.id })
    }

    @Test
    fun insertingPlacesTheStopAmongItsSiblingsAndRenumbers() {
        fun loc(id: String, sort: Int) = TravelRouteEditorLocation(id = id, groupId = "d1", name = id, sort = sort)
        val existing = listOf(loc("a", 1), loc("b", 2))
        // The new stop's own sort of 9 is ignored. Inserted after a, the list is renumbered so
        // that sorting gives a, n, b; with insertFirst, n comes before a.
        val after = insertRouteLocation(existing, RouteInsertTarget("d1", afterId = "a"), loc("n", 9))
        assertEquals(listOf("a", "n", "b"), after.sortedBy { it.sort }.map { it.id })
        val first = insertRouteLocation(existing, RouteInsertTarget("d1", insertFirst = true), loc("n", 9))
        assertEquals(listOf("n", "a", "b"), first.sortedBy { it.sort }.map { it.id })
    }

    @Test
    fun backClosesThePickerThenAsksBeforeDroppingEdits() {
        var left = false
        val picker = mutableStateOf(true)
        val dirty = mutableStateOf(true)
        val confirm = mutableStateOf(false)
        val target = mutableStateOf<RouteInsertTarget?>(RouteInsertTarget("d1"))
        // First back, with the picker open, only closes the picker and clears the insert target.
        // Second back, with unsaved edits, raises the confirm flag without leaving. Once the edits
        // are marked clean, a third back calls the leave callback.
        requestBack({ left = true }, picker, target, dirty, confirm)
        assertEquals(false, picker.value)
        assertNull(target.value)
        requestBack({ left = true }, picker, target, dirty, confirm)
        assertTrue(confirm.value && !left)
        dirty.value = false
        requestBack({ left = true }, picker, target, dirty, confirm)
        assertTrue(left)
    }

    @Test
    fun savingAStopKeepsADayAddedInTheEditor() {
        val stop = TravelRouteEditorLocation(id = "a", groupId = "d1", name = "西湖", sort = 1)
        val firstDay = TravelRouteEditorGroup("d1", "第1天", 1)
        val editor = mutableStateOf<TravelRouteEditor?>(TravelRouteEditor(TravelRouteEditorDetail("杭州"), listOf(firstDay), listOf(stop)))
        val groups = mutableStateOf(listOf(firstDay, TravelRouteEditorGroup("d2", "第2天", 2)))
        // The snapshot starts from the placeholder route for id r1.
        val route = "r1".routeEditorPlaceholder()
        val snapshot = mutableStateOf(route)
        // Renames stop a with closeSheet set. The snapshot must still list d2 afterwards, even
        // though d2 exists only in the groups state and not in the editor's group list.
        applyLocationUpdate(
            editor, groups, snapshot, mutableStateOf(false), mutableStateOf("a"), mutableStateOf(null), mutableStateOf(listOf(stop)),
            route, mutableStateOf(emptyList()), mutableStateOf(emptyList()), stop.copy(name = "断桥"), closeSheet = true,
        )
        assertEquals(listOf("d1", "d2"), snapshot.value.days.map { it.id })
    }

    @Test
    fun roadBatchesOverlapOneStop() {
        val stops = (0 until 45).map { TiandituServicePoint(it.toDouble(), 0.0, RouteCoordinateReference.Wgs84) }
        // 45 stops give batches of 20, 20 and 7, because each batch after the first starts with
        // the previous batch's last stop. The second batch runs from stops[19] to stops[38], and
        // the third from stops[38] to stops[44].
        assertEquals(listOf(20, 20, 7), routeRoadRequestBatches(stops).map { it.size })
        assertEquals(stops[19], routeRoadRequestBatches(stops)[1].first())
    }

    @Test
    fun navigationOffersInstalledMapAppsOrExplainsWhyNot() {
        // Reports only Amap as installed and treats every launch as successful.
        val launcher = object : ExternalMapLauncher {
            override fun isInstalled(provider: ExternalMapProvider) = provider == ExternalMapProvider.Amap
            override fun launch(uri: ExternalMapUri) = ExternalMapLaunchResult(uri.provider, ExternalMapLaunchStatus.Launched)
        }
        val feedback = mutableStateOf("")
        val pending = mutableStateOf<RouteNavigationRequest?>(null)
        val place = stop("灵隐寺").copy(longitude = 120.1011, latitude = 30.2417, coordinateReference = "wgs84")

        // With coordinates, the pending request offers only the installed provider. A stop without
        // coordinates sets no request and puts the missing-coordinate message into feedback.
        prepareExternalNavigation(RouteMapRuntimeConfig(), feedback, launcher, pending, place)
        assertEquals(listOf(ExternalMapProvider.Amap), pending.value?.options?.map { it.provider })

        pending.value = null
        prepareExternalNavigation(RouteMapRuntimeConfig(), feedback, launcher, pending, stop("无坐标"))
        assertNull(pending.value)
        assertEquals("该地点缺少坐标，暂无法导航", feedback.value)
    }

    @Test
    fun roadLineFollowsTheServiceRouteAndRejectsOneThatMissesAStop() = runBlocking {
        fun p(lon: Double, lat: Double) = TiandituServicePoint(lon, lat, RouteCoordinateReference.Tianditu)
        val stops = listOf(p(120.1011, 30.2417), p(120.1223, 30.2291))
        // road is a var that the fake service reads on each call, so the second plan call gets a
        // different route.
        var road = listOf(stops[0], p(120.11, 30.236), stops[1])
        val service = object : TiandituWebService {
            override suspend fun search(apiKey: String, request: com.talnovik.triptz.core.map.tianditu.TiandituSearchRequest) = error("unused")
            override suspend fun reverseGeocode(apiKey: String, point: TiandituServicePoint) = error("unused")
            override suspend fun drivingRoute(apiKey: String, request: TiandituDrivingRouteRequest) = TiandituDrivingRouteResult(road, null, null)
        }
        // The three-point road passes through both stops, so the resulting line keeps all three
        // points.
        val line = RouteRoadPlanner(service).plan("key", stops, TiandituRouteTransportMode.Walking, RouteRoadPlanningOptions())
        assertEquals(3, line.size)

        // This road ends far from the second stop, so plan must throw; runCatching turns the throw
        // into a failure result.
        road = listOf(stops[0], p(120.20, 30.30))
        assertTrue(runCatching { RouteRoadPlanner(service).plan("key", stops, TiandituRouteTransportMode.Driving, RouteRoadPlanningOptions()) }.isFailure)
    }
}
