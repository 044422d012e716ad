/*
 * A sealed marker type for message payloads, so implementers must share this package and module.
 */
package com.talnovik.triptz.ui.map.tianditu

sealed interface TiandituMapPayload
