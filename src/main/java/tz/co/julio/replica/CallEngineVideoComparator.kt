/*
 * Orders track publications so screen shares come before every other source; both arguments are
 * cast to TrackPublication, so other element types throw.
 */
package tz.co.julio.replica

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

class CallEngineVideoComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val left = (a as TrackPublication).source == Track.Source.SCREEN_SHARE
        val right = (b as TrackPublication).source == Track.Source.SCREEN_SHARE
        return compareValues(right, left)
    }
}
