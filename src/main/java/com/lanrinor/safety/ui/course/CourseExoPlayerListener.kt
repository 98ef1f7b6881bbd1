/*
 * Mirrors player events into shared Compose state: readiness and playing status go into the two
 * flags, and reaching the end reports the current position in seconds through the end callback.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class CourseExoPlayerListener internal constructor(
    private val onEnded: (Int) -> Unit,
    private val isReady: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Only ever set to true here; this listener never resets it.
            Player.STATE_READY -> isReady.value = true
            Player.STATE_ENDED -> onEnded(courseExoPlayerCurrentSeconds(player))
        }
    }

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlaying.value = isPlayingNow
    }
}
