package tz.co.julio.replica

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): the stub backend with stubs/server/seed.json, then MainActivity
 * pointed at it in Robolectric; the first screen is saved as a PNG. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplicaStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubBackend.device()
        StubBackend.server.state.seed(JSONObject(File("stubs/server/seed.json").readText()))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Your people. Your space.")).fetchSemanticsNodes().isNotEmpty() }
        val png = File("target/replica-start.png").absoluteFile
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Replica's first screen: $png (stub backend at ${StubBackend.server.origin})")
    }
}
