/*
 * resolveAutoLocateDecision picks one of these three outcomes by checking the located city in a
 * fixed order.
 */
package com.talnovik.triptz.feature.home

/**
 * What to do with a newly located city: follow it silently, ask before switching, or keep the
 * current region.
 */
enum class AutoLocateDecision {
    SilentSwitch,
    PromptSwitch,
    None,
}
