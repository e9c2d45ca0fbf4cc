package tz.co.julio.replica

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

/** A Together reminder from a push: the plans waiting in the hub, or a step given to this person in one chat's plan. */
class TogetherReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as ReplicaApp
        val owner = inputData.getInt("owner", 0)
        // Another account, a pause or notifications turned off since the push: nothing shows.
        if (owner <= 0 || owner != app.session.userId || app.session.token == null || app.session.connectionPaused ||
            !app.session.notifications || !Alerts.allowed(app)) return Result.success()
        val conversation = inputData.getString("conversation")
        if (conversation == null) Alerts.together(app)
        else {
            val plan = inputData.getInt("plan", 0)
            // The plan's title when this phone holds it.
            val title = app.history.read("together:plan:$conversation:$plan", owner)?.optJSONObject("plan")?.optString("title")
            Alerts.together(app, conversation, plan, title)
        }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) = enqueue(context, "together-reminder", workDataOf())

        fun schedule(context: Context, conversation: String, plan: Int) =
            enqueue(context, "together-assignment:$conversation:$plan", workDataOf("conversation" to conversation, "plan" to plan))

        // One pending reminder a name and owner; a repeat push keeps the queued one.
        private fun enqueue(context: Context, name: String, data: Data) {
            val owner = (context.applicationContext as ReplicaApp).session.userId
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$name:$owner", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<TogetherReminderWorker>()
                    .setInputData(Data.Builder().putAll(data).putInt("owner", owner).build())
                    .build(),
            )
        }
    }
}
