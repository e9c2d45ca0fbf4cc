package tz.co.julio.replica

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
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

    /**
     * The keystore stand-in, and WorkManager started as Android starts it for each test's app.
     * Robolectric makes an app per test, while AndroidViewModelFactory keeps the first in a static
     * (one process has one app on a phone): it is cleared so view models get this test's app.
     */
    fun device() {
        AndroidKeyStoreStandIn.install()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}
