/*
 * Decode outcome that holds either an accepted message or a rejected protocol error.
 */
package com.talnovik.triptz.ui.map.tianditu

sealed interface TiandituMapDecodeResult {
  data class Accepted(val message: TiandituMapMessage) : TiandituMapDecodeResult
  data class Rejected(val error: TiandituMapProtocolError) : TiandituMapDecodeResult
}
