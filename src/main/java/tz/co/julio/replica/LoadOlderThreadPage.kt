package tz.co.julio.replica

import androidx.compose.runtime.MutableState

// Loads the page of messages older than the given position.
internal fun loadOlderThreadPage(
    carrier: CarrierSms,
    owner: Int,
    activity: MainActivity,
    number: String,
    older: MutableState<SmsPosition?>,
): SmsDevicePage =
    carrier.threadPage(owner, canonicalSmsNumber(activity, number), older.value)
