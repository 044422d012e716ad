/*
 * Holds the labels for the pulling, releasing and refreshing states, with Chinese defaults.
 */
package com.talnovik.triptz.ui.component

data class TriptzPullToRefreshStrings(
  val pull: String = "下拉刷新",
  val release: String = "松开刷新",
  val refreshing: String = "正在同步最新内容"
)
