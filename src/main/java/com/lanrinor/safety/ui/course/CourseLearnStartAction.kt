/*
 * Starts a course session once a preview photo exists. In a coroutine it merges saved and server
 * progress, uploads the photo as base64 JPEG, records the file id and the learning start, and then
 * resolves the video, writing each result into shared Compose state. A missing photo, a blank file
 * id or an unresolved video URL ends the flow with a toast. The submitting flag spans the whole
 * coroutine, and success ends by setting the photo flag and bumping the player session key.
 */
package com.lanrinor.safety.ui.course

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.data.CourseSessionStore
import com.lanrinor.safety.data.VideoProgressManager
import com.lanrinor.safety.domain.model.CourseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CourseLearnStartAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val previewBitmap: MutableState<Bitmap?>,
    private val courseId: String,
    private val personName: String,
    private val progressManager: VideoProgressManager,
    private val userId: String,
    private val submitting: MutableState<Boolean>,
    private val initialResumeSeconds: MutableIntState,
    private val videoLoading: MutableState<Boolean>,
    private val videoError: MutableState<String?>,
    private val course: MutableState<CourseItem?>,
    private val videoUrl: MutableState<String?>,
    private val startPhotoTaken: MutableState<Boolean>,
    private val playerSessionKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Read once before launching, so the upload uses this photo even if the preview is cleared
        // meanwhile.
        val bitmap = previewBitmap.value
        if (bitmap == null) {
            Toast.makeText(context, "请先拍照", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            submitting.value = true
            try {
                val detail = CourseRepository.getCourseProgress(courseId, personName)
                // The merged value becomes the resume position for the player created after the
                // session key changes.
                initialResumeSeconds.intValue = progressManager.mergeProgress(courseId, detail)

                val b64 = CourseSessionStore.bitmapToJpegBase64(bitmap)
                // The millisecond timestamp prefix keeps repeated starts by the same person on one
                // course from sharing a path.
                val cloudPath = "JSManage/files/start_photo/" +
                    "${System.currentTimeMillis()}_${personName}_$courseId.jpg"
                val fileId = CourseRepository.uploadFile(cloudPath, b64)
                if (fileId.isNullOrBlank()) {
                    Toast.makeText(context, "照片上传失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                CourseSessionStore.saveStartPhotoFileId(context, courseId, fileId)
                CourseRepository.upsertLearningStart(courseId, personName, fileId, userId)

                resolveVideo(courseId, videoLoading, videoError, course, videoUrl)
                // resolveVideo reports failure through these states; the stored error text is
                // shown when present, otherwise a fallback message.
                if (videoUrl.value == null) {
                    Toast.makeText(
                        context,
                        videoError.value ?: "无法加载课程视频",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@launch
                }

                startPhotoTaken.value = true
                // A new key recreates the player for the freshly resolved video
                playerSessionKey.intValue++
            } finally {
                // Runs on every exit, including the early returns, so the submitting state is
                // always cleared.
                submitting.value = false
            }
        }
    }
}
