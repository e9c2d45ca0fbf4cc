/*
 * Reports whether the active network has the validated capability, as an extension for Kotlin
 * callers and as hasValidatedNetworkOf for Java callers.
 */
package tz.co.julio.replica

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun Context.hasValidatedNetwork(): Boolean =
    runCatching {
        val manager = getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }.getOrDefault(true)

@JvmName("hasValidatedNetworkOf")
fun hasValidatedNetwork(context: Context): Boolean = context.hasValidatedNetwork()
