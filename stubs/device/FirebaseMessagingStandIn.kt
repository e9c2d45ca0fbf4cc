// Stand-in for Firebase Cloud Messaging's token service on the phone, which needs Google Play services and
// Google's servers: FirebaseMessaging hands out this install's token (made at the first fetch, kept until
// deleted, as FCM keeps one) and keeps its auto-init flag. Messages reach the app as FCM hands them over: a
// test gives ReplicaPushService the stub server's data. Tests name it in @Config(shadows = ...).
package tz.co.julio.replica.stubs.device

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(FirebaseMessaging::class)
class FirebaseMessagingStandIn {
    // The library's own setup starts its link to Google Play services; the stand-in needs none of it.
    @Implementation
    fun __constructor__(
        app: FirebaseApp?, iid: FirebaseInstanceIdInternal?, transport: Provider<*>?, subscriber: Subscriber?,
        @ClassName("com.google.firebase.messaging.Metadata") metadata: Any?, @ClassName("com.google.firebase.messaging.GmsRpc") rpc: Any?,
        tasks: Executor?, init: Executor?, io: Executor?,
    ) {}

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token ?: "fcm-${UUID.randomUUID()}".also { token = it })

    @Implementation
    fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }

    @Implementation
    fun isAutoInitEnabled(): Boolean = autoInit

    @Implementation
    fun setAutoInitEnabled(enabled: Boolean) {
        autoInit = enabled
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        /** This install's token, null until fetched and after it is deleted. */
        @Volatile var token: String? = null
            private set
        @Volatile var autoInit = true
            private set

        /** FCM replaces this install's token (as after the app's data is restored); it then tells the app through onNewToken. */
        fun rotate(): String = "fcm-${UUID.randomUUID()}".also { token = it }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = instance ?: FirebaseMessaging::class.java.declaredConstructors.first { it.parameterCount == 9 }
            .apply { isAccessible = true }.newInstance(*arrayOfNulls(9)).let { it as FirebaseMessaging }.also { instance = it }

        @JvmStatic
        @Resetter
        fun reset() {
            instance = null
            token = null
            autoInit = true
        }
    }
}
