// Stands in for the app's backend: starts the stub for trying the app by hand (optional argument: port).
package com.talnovik.triptz.stubs.backend

fun main(args: Array<String>) {
    val backend = BackendStub().start(args.firstOrNull()?.toInt() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread(backend::close))
    println("[backend] listening on ${backend.baseUrl} (Ctrl+C stops it)")
}
