/*
 * Turns flat route data into ordered trees and flattened lists for display. buildRouteLocationTree
 * links locations by parentId and orders siblings through routeLocationsSortedByStartTime. The
 * list helpers reorder days and nested locations, and the map helpers pick one day or all days,
 * then flatten each tree with the parent first.
 */
package com.talnovik.triptz.feature.route

/**
 * Builds the itinerary tree from a flat location list.
 * Locations whose parent is missing become roots, and locations that are never reached from a root
 * (for example because of parent cycles) are appended at the end; both are marked as having an
 * incomplete planning order.
 */
public fun buildRouteLocationTree(locations: List<RouteLocationPreview>): List<RouteLocationPreview> {
    if (locations.isEmpty()) return emptyList()
    
    // 首先建立ID到索引和位置的映射，以便于查找
    val indexedLocations = locations.mapIndexed { index, location ->
        IndexedRouteLocation(index, location)
    }
    
    // If two locations share an id, the later one wins here, while both still appear as children
    // of their parent id.
    val locationById = indexedLocations.associateBy { it.location.id }
    val childrenByParent = mutableMapOf<String, MutableList<IndexedRouteLocation>>()
    
    indexedLocations.forEach { indexed ->
        val parentId = indexed.location.parentId
        if (parentId != null) {
            childrenByParent.getOrPut(parentId) { mutableListOf() }.add(indexed)
        }
    }
    
    // Holds list positions, not ids, so locations with duplicate ids are each built once.
    val visitedIds = mutableSetOf<Int>()
    val result = mutableListOf<RouteLocationPreview>()
    
    // 辅助函数用于按顺序和时间排序
    fun List<IndexedRouteLocation>.sorted(): List<IndexedRouteLocation> = 
        routeLocationsSortedByStartTime(this, { it.location.startTime }, { it.location.sort })
    
    // 每个位置只构建一次，防止环形引用导致无限递归
    fun buildTreeNode(indexed: IndexedRouteLocation, incompleteOrder: Boolean): RouteLocationPreview? {
        // A node already placed elsewhere yields null and mapNotNull drops it, so a child is kept
        // only under the first node that reaches it.
        if (!visitedIds.add(indexed.index)) {
            return null // 已经被访问过
        }
        
        val location = indexed.location
        val parentExists = location.parentId == null || locationById[location.parentId] != null
        
        // 获取并排序子节点
        val childrenList = childrenByParent[location.id].orEmpty().sorted()
        // The incomplete flag is inherited: once any ancestor is flagged or orphaned, every
        // descendant is flagged too.
        val recurseChildren = childrenList.mapNotNull { buildTreeNode(it, incompleteOrder || !parentExists || location.planningOrderIncomplete) }
        
        return location.copy(
            children = recurseChildren,
            planningOrderIncomplete = location.planningOrderIncomplete || incompleteOrder || !parentExists,
        )
    }
    
    // 构建根节点
    val roots = indexedLocations.filter { it.location.parentId == null || locationById[it.location.parentId] == null }.sorted()
    // Example: A (no parent), B (parent A) and C (parent X, absent) give roots A and C; C is
    // flagged and B sits under A.
    roots.forEach { root -> 
        buildTreeNode(root, false)?.let { result.add(it) }
    }
    
    // 添加剩余的、未被添加的节点（处理环形结构等边缘情况）
    indexedLocations.filter { it.index !in visitedIds }.sorted().forEach { item -> 
        buildTreeNode(item, true)?.let { result.add(it) }
    }
    
    return result
}

/**
 * Only the listed items are flagged; their children keep their own flags.
 */
public fun List<RouteLocationPreview>.markPlanningOrderIncomplete(): List<RouteLocationPreview> =
    map { location -> location.copy(planningOrderIncomplete = true) }

public fun RouteLocationPreview.flattenRouteLocations(): List<RouteLocationPreview> =
    listOf(this) + children.flatMap(RouteLocationPreview::flattenRouteLocations)

// 考虑父子关系和时间顺序的稳定排序
public fun List<RouteLocationPreview>.routeLocationsInStableOrder(): List<RouteLocationPreview> {
    val sorted = routeLocationsSortedByStartTime(this, { it.startTime }, { it.sort })
    return sorted.map { location ->
        location.copy(children = location.children.routeLocationsInStableOrder())
    }
}

// 统计当天所有位置的数量（包括所有嵌套的）
public fun RouteDayPreview.routeLocationCount(): Int =
    locations.sumOf { it.flattenRouteLocations().size }

public fun List<RouteDayPreview>.routeDaysInStableOrder(): List<RouteDayPreview> {
    // Ties on sort keep the input order: days with sort 2, 1, 1 in that order come back as the two
    // 1s, then the 2.
    val indexedDays = mapIndexed { index, day -> IndexedRouteDay(day, index) }
    return indexedDays
        .sortedWith(
            compareBy<IndexedRouteDay> { it.day.sort }
                .thenBy { it.index },
        )
        .map { it.day }
}

/**
 * A null mapDayId keeps every day.
 */
public fun RoutePreview.routeDaysForMap(
    mapDayId: String?,
): List<RouteDayPreview> = days.routeDaysInStableOrder().filter { day -> mapDayId == null || day.id == mapDayId }

/**
 * Each tree is flattened with the parent before its children, and days come in stable order.
 */
public fun RoutePreview.routeLocationsForMap(
    mapDayId: String?,
): List<RouteLocationPreview> = routeDaysForMap(mapDayId)
    .flatMap { day -> day.locations.flatMap(RouteLocationPreview::flattenRouteLocations) }
