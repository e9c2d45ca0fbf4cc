package tz.co.julio.replica

// Loads the first page of the thread from the default position.
internal fun loadThreadPage(
    carrier: CarrierSms,
    owner: Int,
    normalized: String,
): SmsDevicePage =
    carrier.threadPage(owner, normalized)
