/*
 * Names three budget usage states, declared in order Healthy, Warning, Danger.
 */
package com.talnovik.triptz.feature.trip

enum class TripBudgetUsageState {
    Healthy,
    Warning,
    Danger,
}
