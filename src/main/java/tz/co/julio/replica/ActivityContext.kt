/*
 * Finds the MainActivity behind a context by unwrapping ContextWrapper layers, returning null at a
 * non-wrapper context or after 12 steps.
 */
package tz.co.julio.replica

import android.content.Context
import android.content.ContextWrapper

fun Context.replicaActivity(): MainActivity? {
    var current: Context? = this
    for (step in 0 until 12) {
        when (current) {
            is MainActivity -> return current
            is ContextWrapper -> current = current.baseContext
            else -> return null
        }
    }
    return null
}
