/*
 * Callback passed to SoundPlayer.startPlayer to learn when the sound finishes.
 */
package com.fenletor.gopick.widget

import android.media.MediaPlayer

interface SoundPlayerListener {
    fun onCompletionListener(player: MediaPlayer)
}
