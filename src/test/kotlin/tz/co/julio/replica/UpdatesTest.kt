package tz.co.julio.replica

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import kotlin.io.path.createTempDirectory
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowStatFs
import tz.co.julio.replica.stubs.device.DownloadManagerStandIn
import tz.co.julio.replica.stubs.device.PackageArchiveStandIn
import tz.co.julio.replica.stubs.server.publishRelease

/** In-app updates from the app's start: the check, the download through DownloadManager, its verification and the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadManagerStandIn::class, PackageArchiveStandIn::class])
class UpdatesTest {
    init {
        StubBackend.device()
        StubBackend.server
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val state = StubBackend.server.state
    private val app = ApplicationProvider.getApplicationContext<ReplicaApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun phone() {
        state.release = null
        // The installed app is signed by the release key; the phone has room for the download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(releaseKey)
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
    }

    private fun signing(key: HeldCertificate) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(key.certificate.encoded))) }

    private fun start(email: String, intent: Intent = Intent(app, MainActivity::class.java)) {
        StubBackend.signedIn(state.addUser("Upendo Update", email, "+2557${email.hashCode().toString().takeLast(8)}", "update-secret-1"))
        scenario = ActivityScenario.launch(intent)
    }

    private fun publish(code: Int, version: String, minSdk: Int = 26, key: HeldCertificate = releaseKey) = state.publishRelease(
        JSONObject().put("version", version).put("version_code", code).put("min_sdk", minSdk)
            .put("changes", JSONArray().put(JSONObject().put("kind", "new").put("text", "Faster chat list"))),
        apk(code, version, minSdk, key),
    )

    @Test
    fun anUpdateDownloadsVerifiesAndOpensTheInstaller() {
        publish(80, "1.1.0")
        start("asha@updates.example")
        // The check on resume finds the release and offers it.
        compose.waitForText("A fresher Ciao")
        compose.waitForText("Ciao 1.1.0")
        compose.tap("Download update")
        // DownloadManager fetches it, the worker verifies it and says so.
        compose.waitForText("Install update", 20_000)
        val ready = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UpdateNotifications.ID)
        assertEquals("Ciao 1.1.0 is ready", ready.extras.getCharSequence("android.title").toString())
        // Without the install permission Android's settings screen opens first.
        compose.tap("Install update")
        compose.waitForIdle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()?.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.tap("Install update")
        compose.waitFor { app.updates.state.value.phase == "ready" }
        val installer = started()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://tz.co.julio.replica.files/files/app-updates/Replica-80.apk", installer.data.toString())
    }

    private fun started(): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    companion object {
        val releaseKey: HeldCertificate by lazy { HeldCertificate.Builder().commonName("Ciao release").build() }

        // An APK as a release build makes one: aapt packs the manifest, the key signs it (JAR signature).
        fun apk(code: Int, version: String, minSdk: Int, key: HeldCertificate): ByteArray {
            val dir = createTempDirectory("release").toFile()
            val manifest = File(dir, "AndroidManifest.xml").apply {
                writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="tz.co.julio.replica" android:versionCode="$code" android:versionName="$version"><uses-sdk android:minSdkVersion="$minSdk" android:targetSdkVersion="34" /><application /></manifest>""")
            }
            val unsigned = File(dir, "unsigned.apk")
            check(ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path).start().waitFor() == 0)
            val chain = CertificateFactory.getInstance("X.509").generateCertPath(listOf(key.certificate))
            return ByteArrayOutputStream().also { out -> ZipFile(unsigned).use { JarSigner.Builder(key.keyPair.private, chain).build().sign(it, out) } }.toByteArray()
        }
    }
}
