/*
 * Function object that cancels the wrapped OkHttp call whenever invoked, whatever cause is passed.
 */
package com.talnovik.triptz.core.map.tianditu

import okhttp3.Call

internal class TiandituWebServiceClientExecuteClosure2x1(
    private val call: Call,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
