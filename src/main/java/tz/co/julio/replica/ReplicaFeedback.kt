/*
 * Plays two short feedback sounds through a two-stream SoundPool. Both samples start loading at
 * construction, and a sample becomes playable only after the load listener has marked it ready.
 * Playback also stays silent unless the ringer is in normal mode.
 */
package tz.co.julio.replica

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool

class ReplicaFeedback(private val app: ReplicaApp) {
    private val ready = mutableSetOf<Int>()
    private val pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    ).build()
    private val send = pool.load(app, R.raw.replica_send_soft, 1)
    private val ended = pool.load(app, R.raw.replica_call_ended, 1)

    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) synchronized(ready) { ready.add(id) }
        }
    }

    private fun play(id: Int) {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val loaded = synchronized(ready) { ready.contains(id) }
        if (loaded) pool.play(id, 0.65f, 0.65f, 1, 0, 1f)
    }

    fun sent() = play(send)

    fun callEnded() = play(ended)
}
