package com.talnovik.triptz.feature.home

/**
 * Back handling the home tab offers the app shell; returns true when it consumed the back press.
 */
typealias HomeBusinessBackHandler = () -> Boolean
