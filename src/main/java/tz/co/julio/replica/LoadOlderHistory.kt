package tz.co.julio.replica

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LoadOlderHistory(
    private val loadingOlder: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val model: InboxModel,
    private val state: InboxState,
    private val next: MutableState<SmsPosition?>,
    private val messages: MutableState<List<JSONObject>>,
    private val historyError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (loadingOlder.value || loading.value) return
        loadingOlder.value = true
        try {
            val page = withContext(Dispatchers.IO) {
                model.app.carrierSms.inboxPage(
                    state.user?.optInt("id") ?: 0,
                    next.value,
                    messages.value.map { it.optString("number") }.toSet(),
                )
            }
            messages.value = (messages.value + page.messages).distinctBy { it.optString("number") }
            next.value = page.next
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            historyError.value = "SMS history could not be loaded. Check SMS permission in App settings."
        } finally {
            loadingOlder.value = false
        }
    }
}
