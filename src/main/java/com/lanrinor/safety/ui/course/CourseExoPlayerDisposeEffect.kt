/*
 * Tears down a course video player when its Compose effect leaves composition. It detaches the
 * lifecycle observer, saves the last position through the two callbacks unless the player is still
 * idle, and only then releases the player.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class CourseExoPlayerDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val onPauseSave: (Int) -> Unit,
    private val onProgress: (Int) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so that no lifecycle event can reach the player after it is released
        // below.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Save the last position before releasing, unless the player never got prepared
        if (player.playbackState != Player.STATE_IDLE) {
            courseExoPlayerSaveNow(onPauseSave, onProgress, player, true)
        }
        // Release comes last because the save above is still handed the live player.
        player.release()
    }
}
