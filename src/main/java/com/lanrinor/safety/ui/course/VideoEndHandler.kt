/*
 * Adapts onVideoEnded to an (Int) -> Unit end-of-playback callback, binding scope, course state,
 * progress manager, course id, pending seconds, person name and the completion callback at
 * construction.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrinor.safety.data.VideoProgressManager
import com.lanrinor.safety.domain.model.CourseItem
import kotlinx.coroutines.CoroutineScope

// CourseLearnScreen：视频播放结束时的处理。
internal class VideoEndHandler(
    private val scope: CoroutineScope,
    private val course: MutableState<CourseItem?>,
    private val progressManager: VideoProgressManager,
    private val courseId: String,
    private val pendingCloudSeconds: MutableIntState,
    private val personName: String,
    private val onCourseCompleted: (String, Boolean, String?) -> Unit
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        // The seconds are passed last; every other argument was captured at construction, so all
        // calls share the same pending counter and course state.
        onVideoEnded(scope, course, progressManager, courseId, pendingCloudSeconds, personName, onCourseCompleted, seconds)
    }
}
