package tz.co.julio.replica

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import android.credentials.ICredentialManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import tz.co.julio.replica.stubs.device.AndroidKeyStoreStandIn
import tz.co.julio.replica.stubs.device.CredentialServiceStandIn
import tz.co.julio.replica.stubs.server.StubServer
import tz.co.julio.replica.stubs.server.StubState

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
     * The keystore and credential service stand-ins, and WorkManager started as Android starts it for each test's app.
     * Robolectric makes an app per test, while AndroidViewModelFactory keeps the first in a static
     * (one process has one app on a phone): it is cleared so view models get this test's app.
     */
    fun device() {
        AndroidKeyStoreStandIn.install()
        ShadowServiceManager.addBinderService("credential", ICredentialManager::class.java, CredentialServiceStandIn.service)
        // The phone has no Google account unless a test gives it one.
        CredentialServiceStandIn.account = null
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's folders in a static too, which would name the first test's app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Each Robolectric sandbox (a test class's own shadows or graphics mode) starts its own server, while the
        // origin setting is one for the JVM: it points at this sandbox's server.
        System.setProperty("replica.origin", server.origin)
        // Each test starts from an empty backend, so a test that surefire runs again finds none of its first try's users.
        server.state = StubState()
        val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The phone is online: its network has been validated.
        val networks = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, online)
    }

    /** The app signed in as the user, as a new process finds a stored session. */
    fun signedIn(user: StubState.User): SecureSession {
        val session = ApplicationProvider.getApplicationContext<ReplicaApp>().session
        val signIn = server.state.signIn(user)
        session.userId = user.id
        session.expiresAt = signIn.getLong("expires_at")
        session.token = signIn.getString("token")
        return session
    }
}
