package tz.co.julio.replica

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityChecksTest {
    @Test
    fun checksWaitForTheAccountAndCountOnlyWhatIsReady() {
        // Until the account loads its checks are unknown; the phone's own checks are read at once.
        assertEquals(listOf(null, null, false, null, false, false), accountSecurityChecks(InboxState(), false, true, true).map { it.ready })
        val account = JSONObject().put("profile", JSONObject().put("email_verified", true)).put("mfa_enabled", true)
            .put("devices", JSONArray().put(JSONObject())).put("web_sessions", JSONArray().put(JSONObject())).put("push_registered", true)
        val state = InboxState(account = account, appLockEnabled = true)
        // One app session and one browser session are two devices to review.
        assertEquals(listOf(true, true, true, false, true, true), accountSecurityChecks(state, true, true, true).map { it.ready })
        // The first missing piece of the alerts names what to fix.
        assertEquals("Allow incoming-call pop-ups so calls can be visible in the background.", accountSecurityChecks(state, true, true, false)[4].detail)
        assertEquals(false, accountSecurityChecks(InboxState(account = account.put("push_registered", false), pushRegistered = true), true, true, true)[4].ready)
    }
}
