package tz.co.julio.replica

import java.io.File
import tz.co.julio.replica.stubs.device.AndroidKeyStoreStandIn
import tz.co.julio.replica.stubs.server.StubServer

/**
 * The stub backend and the device stand-ins for tests: one server for the test run, trusted through
 * the JVM's trust store, with the app's origin setting pointed at it.
 */
object StubBackend {
    val server: StubServer by lazy {
        StubServer.start().also { server ->
            val store = File("target/stub-trust.p12")
            server.writeTrustStore(store)
            System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("replica.origin", server.origin)
        }
    }

    fun device() = AndroidKeyStoreStandIn.install()
}
