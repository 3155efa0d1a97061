/*
 * Plays one fixed sound through a single MediaPlayer held by the lazily created shared instance.
 * destroy releases and clears the player, and startPlayer recreates it when needed.
 */
package com.fenletor.gopick.widget

import android.media.MediaPlayer

import com.fenletor.gopick.R
import com.fenletor.gopick.common.GoPickApplication

class SoundPlayer {

    private var mediaPlayer: MediaPlayer? = null

    init {
        destroy()
        setMediaPlayer()
    }

    companion object {
        val shared: SoundPlayer by lazy { SoundPlayer() }
    }

    private fun setMediaPlayer() {
        mediaPlayer = MediaPlayer.create(GoPickApplication.appContext, R.raw.scan_qrcode_sound)
        mediaPlayer!!.isLooping = false
    }

    fun startPlayer(listener: SoundPlayerListener?) {
        if (mediaPlayer == null)
            setMediaPlayer()

        mediaPlayer!!.start()
        // The listener is replaced on each call, so only the latest caller hears of completion.
        mediaPlayer!!.setOnCompletionListener {
            listener?.onCompletionListener(it)
        }
    }

    /**
     * Pauses only, so the next startPlayer resumes from the paused position.
     */
    fun stopPlayer() {
        mediaPlayer?.pause()
    }

    fun destroy() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
