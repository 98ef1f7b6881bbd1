/*
 * Runs the final step of a course: it collects an end-of-course photo and a signature, then
 * uploads both and records the completion. On entry, `LaunchedEffect` loads the course and sends
 * the user back if it is missing, or to the exam if a required exam is not yet passed. Otherwise
 * it restores the saved signature and end photo from `CourseSessionStore`. The signature is drawn
 * on another screen, so a lifecycle observer reloads it on every resume. Submitting needs both
 * items, uploads them, then calls `CourseRepository.submitCompletion` and clears the course's
 * stored session only when that succeeds.
 */
package com.lanrinor.safety.ui.course

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.data.CourseSessionStore
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.ui.camera.rememberSafeCameraLauncher
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseEndScreen(
    courseId: String,
    onBack: () -> Unit,
    onGoSign: (String) -> Unit,
    onGoExam: (String) -> Unit = {},
    onSubmitted: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition lifetime; the user name goes into the exam check, the upload paths
    // and the completion record.
    val userName = remember { CloudAuth.getUserName(context) }
    val userId = remember { CloudAuth.getUserId(context) }
    var course by remember { mutableStateOf<CourseItem?>(null) }
    var endPhotoBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var signatureBase64 by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }

    // The result is assigned first, so a null capture also clears any shown photo; a non-null one
    // is saved as JPEG Base64 under this course so a later visit can restore it.
    val openCamera = rememberSafeCameraLauncher { bitmap ->
        endPhotoBitmap = bitmap
        if (bitmap != null) {
            CourseSessionStore.saveEndPhotoBase64(context, courseId, CourseSessionStore.bitmapToJpegBase64(bitmap))
        } else {
            Toast.makeText(context, "未获取到照片", Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on `courseId`, so this reruns if the screen is reused for another course.
    LaunchedEffect(courseId) {
        course = CourseRepository.getCourseById(courseId)
        val c = course
        if (c == null) {
            Toast.makeText(context, "课程加载失败", Toast.LENGTH_SHORT).show()
            onBack()
            // Returning here skips restoring the signature and photo, since the screen is being
            // left.
            return@LaunchedEffect
        }
        // The post-course exam must be passed before completion can be submitted
        if (c.examEnabled && !c.examId.isNullOrBlank()) {
            val passed = CourseRepository.hasPassedCourseExam(courseId, c.examId, userName)
            if (!passed) {
                Toast.makeText(context, "请先通过课后考试", Toast.LENGTH_SHORT).show()
                onGoExam(courseId)
                // Navigation to the exam also returns before restoring, so nothing below runs
                // until the exam is passed.
                return@LaunchedEffect
            }
        }
        // The signature is read without a course id, while the end photo below is stored per
        // course.
        signatureBase64 = CourseSessionStore.getSignatureBase64(context)
        CourseSessionStore.getEndPhotoBase64(context, courseId)?.let {
            endPhotoBitmap = decodeBase64Bitmap(it)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Signing happens on the screen opened by `onGoSign`, and coming back fires `ON_RESUME`, which
    // is how a new signature reaches this screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                signatureBase64 = CourseSessionStore.getSignatureBase64(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops callbacks from writing state after the screen
        // leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("完成学习") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("恭喜完成学习", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("请完成拍照和签名确认", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(24.dp))

            Text("完成拍照", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Button(onClick = { openCamera() }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.CameraAlt, null)
                Spacer(Modifier.width(4.dp))
                Text("开始拍照")
            }
            endPhotoBitmap?.let { bmp ->
                Spacer(Modifier.height(8.dp))
                Image(bmp.asImageBitmap(), "结束照", Modifier.height(120.dp))
                // Clears only the in-memory bitmap; a new capture through `openCamera` overwrites
                // the stored copy.
                TextButton(onClick = { endPhotoBitmap = null }) { Text("重新拍摄") }
            }

            Spacer(Modifier.height(24.dp))
            Text("签名确认", Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Button(onClick = { onGoSign(courseId) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Draw, null)
                Spacer(Modifier.width(4.dp))
                Text("去签名")
            }
            // Decoded again on each recomposition; if decoding fails, no image is shown but the
            // re-sign button still is.
            signatureBase64?.let { b64 ->
                decodeBase64Bitmap(b64)?.let { bmp ->
                    Spacer(Modifier.height(8.dp))
                    Image(bmp.asImageBitmap(), "签名", Modifier.height(80.dp))
                }
                // Both the stored value and the state are reset, so a resume does not bring the
                // old signature back.
                TextButton(onClick = {
                    CourseSessionStore.saveSignatureBase64(context, "")
                    signatureBase64 = null
                }) { Text("重新签名") }
            }

            // Takes the leftover height so the submit button sits at the bottom of the column.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    val sig = signatureBase64
                    val endPhoto = endPhotoBitmap
                    if (sig.isNullOrBlank()) {
                        Toast.makeText(context, "请先签名", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    if (endPhoto == null) {
                        Toast.makeText(context, "请先拍照", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    scope.launch {
                        // Disables the button while the coroutine runs, which blocks a second
                        // submission; `finally` re-enables it on success, on upload failure and on
                        // exceptions.
                        submitting = true
                        try {
                            // A missing start photo id is sent as an empty string rather than
                            // stopping the submission.
                            val startPhotoFileId = CourseSessionStore.getStartPhotoFileId(context, courseId) ?: ""
                            val endBase64 = CourseSessionStore.bitmapToJpegBase64(endPhoto)
                            // Each stored name joins a millisecond timestamp, the user name and
                            // the course id, for example
                            // `…/end_photo/<millis>_<name>_<courseId>.jpg`; the two uploads each
                            // read the clock separately.
                            val endPhotoFileId = CourseRepository.uploadFile(
                                "JSManage/files/end_photo/${System.currentTimeMillis()}_${userName}_$courseId.jpg",
                                endBase64
                            )
                            val signatureFileId = CourseRepository.uploadFile(
                                "JSManage/files/signatures/${System.currentTimeMillis()}_${userName}_$courseId.png",
                                sig
                            )
                            // Both file ids are needed; if either upload gives null or blank,
                            // nothing is submitted and the user can retry.
                            if (endPhotoFileId.isNullOrBlank() || signatureFileId.isNullOrBlank()) {
                                Toast.makeText(context, "上传失败，请重试", Toast.LENGTH_SHORT).show()
                                return@launch
                            }
                            val ok = CourseRepository.submitCompletion(
                                courseId,
                                userName,
                                userId,
                                startPhotoFileId,
                                endPhotoFileId,
                                signatureFileId,
                                course?.totalSeconds() ?: 0
                            )
                            if (ok) {
                                // Cleared only after the server accepts, so a failed submit keeps
                                // the saved photo and signature for another try.
                                CourseSessionStore.clearCourse(context, courseId)
                                Toast.makeText(context, "提交成功！", Toast.LENGTH_SHORT).show()
                                onSubmitted()
                            } else {
                                Toast.makeText(context, "提交失败", Toast.LENGTH_SHORT).show()
                            }
                        } finally {
                            submitting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting
            ) {
                Text(if (submitting) "提交中..." else "确认提交")
            }
        }
    }
}

/**
 * Gives null for input that is not valid Base64 (caught exception) or for bytes `BitmapFactory`
 * cannot decode, so callers can skip showing an image.
 */
private fun decodeBase64Bitmap(base64: String): Bitmap? {
    return try {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) { null }
}
