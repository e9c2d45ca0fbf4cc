/*
 * Holds the app's UI language as Compose state, limited to the codes in options. load picks the
 * code at startup. choose saves a new code to preferences and, on Android 13 and later, to the
 * platform's per-app locale.
 */
package tz.co.julio.replica

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object UiLanguages {
    val options = linkedMapOf("en" to "English", "sw" to "Kiswahili", "zh" to "简体中文", "fr" to "Français")
    /**
     * Stays "en" until load runs, and only load and choose can change it.
     */
    var current by mutableStateOf("en")
        private set

    fun load(context: Context) {
        val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).applicationLocales
        } else LocaleList.getEmptyLocaleList()
        // Platform app locale first, then the saved choice, then the device language.
        val code = if (!active.isEmpty) active[0].language else
            context.getSharedPreferences("replica-language", Context.MODE_PRIVATE).getString("language", null)
                ?: Locale.getDefault().language
        // An unsupported language, such as "de", falls back to "en".
        current = code.takeIf { it in options } ?: "en"
    }

    fun choose(context: Context, code: String) {
        // A code outside options throws IllegalArgumentException, and nothing is saved.
        require(code in options)
        context.getSharedPreferences("replica-language", Context.MODE_PRIVATE)
            .edit().putString("language", code).apply()
        current = code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(code)
        }
    }
}
