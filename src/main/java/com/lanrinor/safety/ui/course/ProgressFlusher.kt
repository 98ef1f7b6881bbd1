/*
 * Wraps the progress-flush call as an (Int) -> Unit callback, fixing scope, progress manager,
 * course id, pending-seconds state and person name at construction.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.MutableIntState
import com.lanrinor.safety.data.VideoProgressManager
import kotlinx.coroutines.CoroutineScope

// CourseLearnScreen：立即上报一次最新进度。
internal class ProgressFlusher(
    private val scope: CoroutineScope,
    private val progressManager: VideoProgressManager,
    private val courseId: String,
    private val pendingCloudSeconds: MutableIntState,
    private val personName: String
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        // Only the seconds come from the caller; each call shares the same pendingCloudSeconds
        // state object.
        flushProgressNow(scope, progressManager, courseId, pendingCloudSeconds, personName, seconds)
    }
}
