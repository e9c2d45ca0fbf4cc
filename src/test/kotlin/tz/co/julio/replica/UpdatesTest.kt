/*
 * Tests in-app updates against releases that the stub server publishes, from the check when the
 * app resumes through download, signature verification and the installer intent. phone() marks the
 * installed app as signed by releaseKey, and apk builds and signs each release APK with aapt and
 * JarSigner. start signs in a new user, launches MainActivity and waits for last_check in the
 * update prefs, the marker of a finished check. The server's release is cleared before and after
 * each test. runWork releases queued work, and the push test needs this before the app's push
 * token reaches the server.
 */
package tz.co.julio.replica

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import kotlin.io.path.createTempDirectory
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowStatFs
import tz.co.julio.replica.stubs.device.DownloadManagerStandIn
import tz.co.julio.replica.stubs.device.FirebaseMessagingStandIn
import tz.co.julio.replica.stubs.device.PackageArchiveStandIn
import tz.co.julio.replica.stubs.server.announceRelease
import tz.co.julio.replica.stubs.server.delivered
import tz.co.julio.replica.stubs.server.publishRelease

/** In-app updates from the app's start: the check, the download through DownloadManager, its verification and the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadManagerStandIn::class, PackageArchiveStandIn::class, FirebaseMessagingStandIn::class])
class UpdatesTest {
    /**
     * Runs before the fields, so state below is the StubState that device() installed.
     */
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
        // Each test finds no release unless it publishes one.
        state.release = null
        // The installed app is signed by the release key; the phone has room for the download.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing(releaseKey)
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
    }

    // The stub server serves the whole sandbox: a release left published would reach other classes' apps.
    @After
    fun unpublish() {
        state.release = null
    }

    /**
     * phone() puts this SigningInfo on the installed package, so an APK signed with another key
     * fails verification, as aDownloadThatFailsVerificationSaysSoAndRetries shows.
     */
    private fun signing(key: HeldCertificate) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(key.certificate.encoded))) }

    private fun start(email: String, intent: Intent = Intent(app, MainActivity::class.java)) {
        // The phone number is built from the email's hash, so users in different tests get
        // different numbers.
        StubBackend.signedIn(state.addUser("Upendo Update", email, "+2557${email.hashCode().toString().takeLast(8)}", "update-secret-1"))
        scenario = ActivityScenario.launch(intent)
        // The app's first check on resume (a slow machine takes its time over the first start).
        compose.waitFor(30_000) { prefs.contains("last_check") }
    }

    /**
     * By default the APK carries the same code, version and minSdk as the release JSON. bases maps
     * a version code to APK bytes that the server may offer a delta from; left empty, only the
     * full APK is offered.
     */
    private fun publish(code: Int, version: String, minSdk: Int = 26, key: HeldCertificate = releaseKey, apk: ByteArray = apk(code, version, minSdk, key), bases: Map<Int, ByteArray> = emptyMap()) =
        state.publishRelease(
            JSONObject().put("version", version).put("version_code", code).put("min_sdk", minSdk)
                .put("changes", JSONArray().put(JSONObject().put("kind", "new").put("text", "Faster chat list"))),
            apk, bases,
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
        // The ready notification's title names the downloaded version.
        val ready = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UpdateNotifications.ID)
        assertEquals("Ciao 1.1.0 is ready", ready.extras.getCharSequence("android.title").toString())
        // Without the install permission Android's settings screen opens first.
        compose.tap("Install update")
        compose.waitForIdle()
        // Without install permission the first tap starts the unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()?.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.tap("Install update")
        compose.waitFor { app.updates.state.value.phase == "ready" }
        val installer = started()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer reads the APK through the app's FileProvider authority, and the file name
        // carries the version code, here 80.
        assertEquals("content://tz.co.julio.replica.files/files/app-updates/Replica-80.apk", installer.data.toString())
    }

    @Test
    fun updatesAreCheckedOnResumeAtMostEverySixHoursAndOnAReleasePush() {
        FirebaseMessagingStandIn.reset()
        // initializeApp would fail on a second default app, so it runs only when none exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        start("baraka@updates.example")
        // Work is released on each poll, so the registration work can send the push token to the
        // server.
        compose.waitFor { runWork(); state.pushes.values.contains(FirebaseMessagingStandIn.token) }
        // The check on resume found nothing; back in the app within six hours, none runs.
        assertTrue(prefs.contains("last_check"))
        publish(81, "1.2.0")
        // Stepping down to STARTED and back to RESUMED delivers a new resume without relaunching;
        // since last_check is recent, no check runs and release stays null.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertNull(app.updates.state.value.release)
        // The release's push checks at once.
        state.announceRelease("1.2.0", 81)
        val data = state.delivered(FirebaseMessagingStandIn.token!!).last { it["type"] == "release" }
        // The last release push sent to this token is handed directly to the push service.
        Robolectric.buildService(ReplicaPushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("replica@fcm.googleapis.com").setData(data).build())
        compose.waitForText("Ciao 1.2.0")
        compose.tap("What’s new")
        compose.waitForText("Faster chat list")
        compose.tap("Back to update")
        // Later holds this release back for a day.
        compose.tap("Later")
        compose.waitFor { !app.updates.state.value.dialog }
        // Later stores the release's code, 81, as skipped_code.
        assertEquals(81, prefs.getInt("skipped_code", 0))
    }

    @Test
    fun aCheckByHandSaysWhyThereIsNoUpdate() {
        // Checked a moment ago: no automatic check on resume runs beside the one by hand.
        prefs.edit().putLong("last_check", System.currentTimeMillis()).commit()
        // The extra opens the update dialog, which runs the check by hand.
        start("chausiku@updates.example", Intent(app, MainActivity::class.java).putExtra("replica_update_open", true))
        compose.waitForText("No published update is available. Try again later.")
        // A release whose min_sdk is above the phone's SDK yields its own message.
        publish(82, "1.3.0", minSdk = 36)
        compose.tap("Check again")
        compose.waitForText("This update needs a newer Android version.")
        // A release whose details the app can't take.
        publish(82, "1.3")
        compose.tap("Check again")
        compose.waitForText("Updates are unavailable. Try again later.")
    }

    @Test
    fun aCheckByHandWithoutAConnectionSaysSo() {
        // Nothing answers at the app's server: the phone is offline.
        System.setProperty("replica.origin", "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        prefs.edit().putLong("last_check", System.currentTimeMillis()).commit()
        StubBackend.signedIn(state.addUser("Gift Update", "gift@updates.example", "+255700100200", "update-secret-1"))
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("replica_update_open", true))
        compose.waitForText("You're offline. Check for updates when connected.", 30_000)
    }

    @Test
    fun aDownloadThatFailsVerificationSaysSoAndRetries() {
        // Signed by another key than the installed app's.
        publish(83, "1.4.0", key = HeldCertificate.Builder().commonName("Someone else").build())
        start("dotto@updates.example")
        compose.tap("Download update")
        compose.waitForText("Update verification failed. Download again.", 20_000)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(UpdateNotifications.ID))
        publish(83, "1.4.0")
        // Retry drops the download, its files and its row, then checks again.
        val failed = app.updates.sourceFile(app.updates.savedRelease()!!)!!
        compose.tap("Retry")
        compose.waitForText("Download update")
        assertFalse(failed.exists() || prefs.contains("download_id"))
        compose.tap("Download update")
        compose.waitForText("Install update", 20_000)
    }

    @Test
    fun aDeltaRebuildsTheUpdateFromTheInstalledApk() {
        val next = deltaRelease(84, "1.5.0")
        start("eshe@updates.example")
        compose.tap("Download update")
        compose.waitForText("Install update", 30_000)
        assertTrue(app.updates.state.value.delta)
        // Less than a tenth of the full APK's size crossed the network.
        assertTrue(app.updates.state.value.transferBytes < next.size / 10)
    }

    @Test
    fun aFailedDeltaOffersTheFullUpdate() {
        val next = deltaRelease(85, "1.6.0")
        start("faraja@updates.example")
        compose.waitForText("Download update")
        // The server stops offering the delta after the check: its download fails.
        publish(85, "1.6.0", apk = next)
        compose.tap("Download update")
        compose.waitForText("The smaller update is unavailable. You can download the full update instead.", 20_000)
        compose.tap("Download full update")
        compose.waitForText("Install update", 20_000)
        assertFalse(app.updates.state.value.delta)
    }

    // A release that holds the installed APK's bytes, with a delta from it.
    private fun deltaRelease(code: Int, version: String): ByteArray {
        // The installed APK's bytes go in as the new APK's payload, so the two APKs are mostly the
        // same bytes and the delta stays small.
        val installed = File(app.applicationInfo.sourceDir).readBytes()
        return apk(code, version, 26, releaseKey, installed).also { publish(code, version, apk = it, bases = mapOf(79 to installed)) }
    }

    @Test
    fun theRulesForRemindersAndTheDialogsAction() {
        val now = System.currentTimeMillis()
        // For equal codes, remind turns true only once REMIND_INTERVAL has passed since the third
        // argument: one second short gives false, exactly the interval gives true. With different
        // codes it is true with no time passed.
        assertFalse(UpdatePolicy.remind(80, 80, now - UpdatePolicy.REMIND_INTERVAL + 1000, now))
        assertTrue(UpdatePolicy.remind(80, 80, now - UpdatePolicy.REMIND_INTERVAL, now))
        assertTrue(UpdatePolicy.remind(81, 80, now, now))
        // A failed download maps to FULL when both flags are true and to RETRY when the second is
        // false; idle with both false maps to CHECK.
        assertEquals(UpdateAction.FULL, UpdatePolicy.action("failed", true, true))
        assertEquals(UpdateAction.RETRY, UpdatePolicy.action("failed", true, false))
        assertEquals(UpdateAction.CHECK, UpdatePolicy.action("idle", false, false))
    }

    /**
     * A getter, so each use fetches the prefs afresh and never holds one from an earlier app.
     */
    private val prefs get() = app.getSharedPreferences("replica-updates", Context.MODE_PRIVATE)

    // Queued work runs once the phone's network lets it.
    private fun runWork() = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    private fun started(): Intent? {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call takes the next started
        // activity, or null when none is left.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    companion object {
        /**
         * One key shared by every test, so the installed signing info and each published APK agree
         * unless a test passes another key.
         */
        val releaseKey: HeldCertificate by lazy { HeldCertificate.Builder().commonName("Ciao release").build() }

        // An APK as a release build makes one: aapt packs the manifest, the key signs it (JAR signature).
        fun apk(code: Int, version: String, minSdk: Int, key: HeldCertificate, payload: ByteArray? = null): ByteArray {
            val dir = createTempDirectory("release").toFile()
            // A payload goes in as an asset, stored as it is.
            val assets = File(dir, "assets").apply { mkdirs(); payload?.let { File(this, "payload.bin").writeBytes(it) } }
            val manifest = File(dir, "AndroidManifest.xml").apply {
                writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="tz.co.julio.replica" android:versionCode="$code" android:versionName="$version"><uses-sdk android:minSdkVersion="$minSdk" android:targetSdkVersion="34" /><application /></manifest>""")
            }
            val unsigned = File(dir, "unsigned.apk")
            // -0 bin keeps .bin files stored uncompressed, as the payload comment says, and check
            // throws unless aapt exits with 0.
            check(ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", assets.path, "-0", "bin", "-F", unsigned.path).start().waitFor() == 0)
            val chain = CertificateFactory.getInstance("X.509").generateCertPath(listOf(key.certificate))
            // The chain holds only the key's own certificate; the signed APK is written to memory
            // and returned as bytes.
            return ByteArrayOutputStream().also { out -> ZipFile(unsigned).use { JarSigner.Builder(key.keyPair.private, chain).build().sign(it, out) } }.toByteArray()
        }
    }
}
