/*
 * Turns a no-argument callback into a coroutine launch of resolveVideo, binding the course id and
 * the loading, error, course and URL states it receives.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.MutableState
import com.lanrinor.safety.domain.model.CourseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// CourseLearnScreen：在协程中重新解析视频地址。
internal class ResolveVideoAction(
    private val scope: CoroutineScope,
    private val courseId: String,
    private val videoLoading: MutableState<Boolean>,
    private val videoError: MutableState<String?>,
    private val course: MutableState<CourseItem?>,
    private val videoUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once and resolveVideo runs later in scope; repeated calls each launch
        // a new coroutine, and nothing here cancels earlier ones.
        scope.launch { resolveVideo(courseId, videoLoading, videoError, course, videoUrl) }
    }
}
