/*
 * Chooses the SIM subscription for sending SMS, and rewrites phone numbers to E.164 using the
 * network country, then the SIM country, then the default locale.
 */
package tz.co.julio.replica

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import java.util.Locale

/**
 * Returns the first of current, saved and system that is in available. If none match, it returns
 * the only available SIM, or null when there are zero or several.
 */
fun preferredSmsSim(
    available: List<Int>,
    current: Int?,
    saved: Int?,
    system: Int,
): Int? = listOfNotNull(current, saved, system)
    .firstOrNull { it in available }
    ?: available.singleOrNull()

@JvmName("canonicalSmsNumberOf")
fun Context.canonicalSmsNumber(number: String): String = canonicalSmsNumber(this, number)

fun canonicalSmsNumber(context: Context, number: String): String {
    val cleaned = SmsPolicy.number(number) ?: return number
    val country = runCatching {
        context.getSystemService(TelephonyManager::class.java)?.let { telephony ->
            telephony.networkCountryIso?.takeIf { it.length == 2 }
                ?: telephony.simCountryIso?.takeIf { it.length == 2 }
        }
    }.getOrNull() ?: Locale.getDefault().country
    return runCatching {
        PhoneNumberUtils.formatNumberToE164(cleaned, country.uppercase(Locale.ROOT))
    }.getOrNull() ?: cleaned
}
