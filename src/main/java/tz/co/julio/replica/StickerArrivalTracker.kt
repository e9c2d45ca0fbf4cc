package tz.co.julio.replica

/** Remembers the highest confirmed sequence seen so only NEW stickers are returned. A baseline
 *  established by the first ready observation makes a chat opening onto history safe.
 *  Stickers from others, sculpt stickers and motion stickers are returned; the owner's other
 *  stickers are not. At most the last three new stickers are returned. */
class StickerArrivalTracker {
    private var baseline: Int? = null

    fun observe(messages: List<StickerArrival>, ready: Boolean, owner: Int): Set<Int> {
        if (!ready) return emptySet()
        // Unconfirmed messages (id 0 or below, or sequence Int.MAX_VALUE) are never returned and
        // never move the baseline.
        val confirmed = messages.filter { it.id > 0 && it.sequence < Int.MAX_VALUE }
        val highest = confirmed.maxOfOrNull { it.sequence } ?: 0
        // The baseline only rises; the first ready call just records it.
        val previous = baseline; baseline = maxOf(previous ?: 0, highest)
        if (previous == null) return emptySet() // opening tail: already seen, not newly arrived
        return confirmed.filter { message ->
            message.sequence > previous && message.sticker &&
                (message.sender != owner || message.stickerId in sculptStickers || message.stickerId?.startsWith("motion-") == true)
            }.takeLast(3).map { it.id }.toSet()
    }
}
