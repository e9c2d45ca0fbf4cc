package tz.co.julio.replica

/** The message fields needed to spot a fresh sticker in the open chat. */
data class StickerArrival(val id: Int, val sequence: Int, val sender: Int, val sticker: Boolean, val stickerId: String? = null)
