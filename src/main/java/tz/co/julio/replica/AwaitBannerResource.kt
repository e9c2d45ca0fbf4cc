package tz.co.julio.replica

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Polls the resource until it is ready for download; fails if its scan rejected it. */
internal suspend fun awaitBannerResource(resource: Ref.ObjectRef<JSONObject>, model: InboxModel) {
    while (true) {
        // Readiness is checked before scan status.
        if (resource.element.optBoolean("download_ready")) return
        // These scan states are final, so polling stops with an error.
        if (resource.element.optString("scan_status") in setOf("failed", "infected", "unavailable")) {
            error("This banner is not available. Choose another photo.")
        }
        // Only readiness, rejection or caller cancellation ends this loop.
        delay(2_000)
        resource.element = model.api.call(
            "library/resources/${resource.element.optString("id")}",
        ).getJSONObject("resource")
    }
}
