/*
 * Dispose result that does nothing, for effects with no cleanup to run.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.DisposableEffectResult

class CourseExoPlayerEmptyDisposeEffect : DisposableEffectResult {
    override fun dispose() {}
}
