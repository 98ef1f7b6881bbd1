/*
 * Detaches the course listener from the player when its effect ends, so later player events no
 * longer reach the listener or its state.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class CourseExoPlayerRemoveListenerEffect(
    private val player: ExoPlayer,
    private val listener: CourseExoPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
