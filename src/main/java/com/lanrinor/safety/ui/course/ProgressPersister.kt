/*
 * Adapts persistProgress to an (Int) -> Unit callback that binds the progress manager, course id
 * and pending-seconds state.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.MutableIntState
import com.lanrinor.safety.data.VideoProgressManager

// CourseLearnScreen：保存播放进度。
internal class ProgressPersister(
    private val progressManager: VideoProgressManager,
    private val courseId: String,
    private val pendingCloudSeconds: MutableIntState
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        // Each call passes the caller's seconds last, with the shared pending state.
        persistProgress(progressManager, courseId, pendingCloudSeconds, seconds)
    }
}
