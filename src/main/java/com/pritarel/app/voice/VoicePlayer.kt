/*
 * Plays one voice report at a time from a URL. Each play releases the current MediaPlayer, so a
 * new report cuts off the one still sounding. The completion and error listeners release the
 * player when it finishes or fails.
 */
package com.pritarel.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/** Plays order voice reports from a URL, one at a time. */
object VoicePlayer {
    private const val TAG = "VoicePlayer"

    private var player: MediaPlayer? = null

    fun play(context: Context, url: String) {
        // A blank URL returns before release(), so current playback continues.
        if (url.isBlank()) return
        release()
        // The player is stored before setup so release() can reach it even while it is still
        // preparing.
        val newPlayer = MediaPlayer().also { player = it }
        runCatching {
            newPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            newPlayer.setDataSource(url)
            newPlayer.setOnPreparedListener { mp ->
                Log.i(TAG, "playing $url")
                mp.start()
            }
            newPlayer.setOnCompletionListener { finish(newPlayer) }
            newPlayer.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "play failed what=$what extra=$extra")
                finish(newPlayer)
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                true
            }
            newPlayer.prepareAsync()
        }.onFailure {
            Log.w(TAG, "setDataSource failed", it)
            finish(newPlayer)
        }
    }

    fun release() {
        player?.let { finish(it) }
    }

    private fun finish(mp: MediaPlayer) {
        runCatching { mp.release() }
        // The identity check keeps a late callback from an older player from clearing the
        // reference to a newer one.
        if (player === mp) player = null
    }
}
