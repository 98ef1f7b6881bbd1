/*
 * Drives one course's study session. First the user takes a start photo, and the start action is
 * given the course, URL, resume and session-key states. An ExoPlayer is built only when the
 * session key changes while a photo has been taken and a URL is set. Each position sample goes
 * through courseExoPlayerSaveNow to two callbacks: one is fed every second while the video plays,
 * the other only on pause. persistProgress and flushProgressNow share pendingCloudSeconds, which a
 * debounce effect watches so it can upload once the value stops changing. When the video ends,
 * onVideoEnded flushes the final position and passes the exam settings to the caller.
 */
package com.lanrinor.safety.ui.course

import android.graphics.Bitmap
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.data.VideoProgressManager
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.ui.camera.rememberSafeCameraLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 课程学习：开始拍照 → 开始学习（进度合并、照片上传、学习记录、视频地址）→ 播放视频，
 * 进度每秒保存到本地并防抖上报云端，暂停或离开时立即上报，播放结束进入考试或完成步骤。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseLearnScreen(
    courseId: String,
    onBack: () -> Unit,
    onCourseCompleted: (String, Boolean, String?) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val personName = remember { CloudAuth.getUserName(context) }
    val userId = remember { CloudAuth.getUserId(context) ?: "" }
    val progressManager = remember { VideoProgressManager(context) }

    val course = remember { mutableStateOf<CourseItem?>(null) }
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val initialResumeSeconds = remember { mutableIntStateOf(0) }
    val videoLoading = remember { mutableStateOf(false) }
    val videoError = remember { mutableStateOf<String?>(null) }
    val videoUrl = remember { mutableStateOf<String?>(null) }
    val startPhotoTaken = remember { mutableStateOf(false) }
    // Bumping this key is the only thing that rebuilds the player; see the remember below.
    val playerSessionKey = remember { mutableIntStateOf(0) }
    // Seconds saved locally but not yet uploaded. Zero means nothing is pending, and
    // flushProgressNow sets it back to zero.
    val pendingCloudSeconds = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }

    val openCamera = rememberSafeCameraLauncher { bitmap -> previewBitmap.value = bitmap }
    val persister = remember { ProgressPersister(progressManager, courseId, pendingCloudSeconds) }
    val flusher = remember { ProgressFlusher(scope, progressManager, courseId, pendingCloudSeconds, personName) }
    // Keyed on onCourseCompleted, so a new callback from the caller gets a new handler. The
    // persister and flusher are built once.
    val endHandler = remember(onCourseCompleted) {
        VideoEndHandler(scope, course, progressManager, courseId, pendingCloudSeconds, personName, onCourseCompleted)
    }

    val url = videoUrl.value
    val sessionKey = playerSessionKey.intValue
    // Recreated for each session, so every new player starts out not ready.
    // CourseExoPlayerListener is given this state.
    val isReady = remember(sessionKey) { mutableStateOf(false) }
    // startPhotoTaken and url are read inside remember but are not keys, so both must already be
    // set when playerSessionKey changes. If either is missing at that moment, null stays
    // remembered until the next key change. The resume position is converted to milliseconds
    // before prepare starts loading with playWhenReady on; for example, 30 seconds seeks to 30000
    // ms.
    val player = remember(sessionKey) {
        if (startPhotoTaken.value && url != null) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                seekTo(initialResumeSeconds.intValue * 1000L)
                playWhenReady = true
                prepare()
            }
        } else {
            null
        }
    }

    // On ON_PAUSE the player is paused and the position is saved with reportNow true, so both
    // callbacks receive it. The returned effect is given the observer, the player and both
    // callbacks for its dispose step when the player changes or the screen leaves.
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect CourseExoPlayerEmptyDisposeEffect()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                player.pause()
                courseExoPlayerSaveNow(flusher, persister, player, true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CourseExoPlayerDisposeEffect(lifecycleOwner, observer, player, flusher, persister)
    }
    // A second effect keyed on the same player attaches a listener built from endHandler, isReady
    // and isPlaying, so each new session gets its own listener.
    DisposableEffect(player) {
        if (player == null) return@DisposableEffect CourseExoPlayerEmptyDisposeEffect()
        val listener = CourseExoPlayerListener(endHandler, isReady, player, isPlaying)
        player.addListener(listener)
        CourseExoPlayerRemoveListenerEffect(player, listener)
    }
    // 播放中每秒保存一次进度
    LaunchedEffect(player, isPlaying.value) {
        if (player == null || !isPlaying.value) return@LaunchedEffect
        // Runs until the effect is cancelled, which happens when playback stops or the player
        // changes, since both are keys. Saves here use reportNow false, so only the per-sample
        // callback is called.
        while (true) {
            delay(1_000L)
            courseExoPlayerSaveNow(flusher, persister, player, false)
        }
    }
    // 待上报秒数停止变化 CLOUD_DEBOUNCE_MS 后上报云端
    LaunchedEffect(pendingCloudSeconds.intValue) {
        // The value is captured before the delay. Every change of pendingCloudSeconds cancels this
        // wait and starts a new one, while writing the same number again does not, so the upload
        // happens only once the value holds steady. Zero, including the reset made by
        // flushProgressNow, exits at once.
        val seconds = pendingCloudSeconds.intValue
        if (seconds <= 0) return@LaunchedEffect
        delay(VideoProgressManager.CLOUD_DEBOUNCE_MS)
        flushProgressNow(scope, progressManager, courseId, pendingCloudSeconds, personName, seconds)
    }

    val title = remember { CourseLearnTitle(course) }
    val backButton = remember(onBack) { CourseLearnBackButton(onBack) }
    Scaffold(
        topBar = { TopAppBar(title = { title() }, navigationIcon = { backButton() }) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No player means the photo step is shown, either before starting or when the player
            // could not be built.
            if (player == null) {
                Text("开始学习前请拍照确认身份")
                Spacer(Modifier.height(12.dp))
                val bmp = previewBitmap.value
                if (bmp == null) {
                    Button(onClick = CourseLearnOpenCameraAction(openCamera)) { Text("拍照") }
                } else {
                    Image(bmp.asImageBitmap(), "开始照", Modifier.height(160.dp))
                    TextButton(onClick = ClearPreviewBitmapAction(previewBitmap)) { Text("重新拍摄") }
                }
                Spacer(Modifier.height(12.dp))
                // Disabled while submitting, so a second tap cannot start another submission.
                Button(
                    onClick = CourseLearnStartAction(
                        context, scope, previewBitmap, courseId, personName, progressManager, userId,
                        submitting, initialResumeSeconds, videoLoading, videoError, course, videoUrl,
                        startPhotoTaken, playerSessionKey,
                    ),
                    enabled = !submitting.value,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (submitting.value) "提交中..." else "开始学习")
                }
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    // key(player) creates a new SurfaceView for each player, because the factory
                    // runs only once per AndroidView instance.
                    key(player) {
                        AndroidView(
                            factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    if (!isReady.value) CircularProgressIndicator()
                }
                Spacer(Modifier.height(12.dp))
                Button(onClick = { if (isPlaying.value) player.pause() else player.play() }) {
                    Text(if (isPlaying.value) "暂停" else "播放")
                }
            }
            if (videoLoading.value) {
                Spacer(Modifier.height(12.dp))
                CircularProgressIndicator()
            }
            // Retry repeats the course and URL lookup with the same states the start action is
            // given.
            videoError.value?.let { message ->
                Spacer(Modifier.height(12.dp))
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(
                    onClick = ResolveVideoAction(scope, courseId, videoLoading, videoError, course, videoUrl)
                ) { Text("重试") }
            }
        }
    }
}

/** 课程为空时先加载课程，再解析课件播放地址；失败信息写入 videoError */
internal suspend fun resolveVideo(
    courseId: String,
    videoLoading: MutableState<Boolean>,
    videoError: MutableState<String?>,
    course: MutableState<CourseItem?>,
    videoUrl: MutableState<String?>,
) {
    // Loads the course only when none is held, so a retry after a failed URL lookup reuses it. If
    // the course is still null, null courseware goes to resolveVideoUrlResult. The loading flag is
    // cleared in finally, even when a call throws.
    videoLoading.value = true
    try {
        if (course.value == null) course.value = CourseRepository.getCourseById(courseId)
        CourseRepository.resolveVideoUrlResult(course.value?.courseware)
            .onSuccess {
                videoUrl.value = it
                videoError.value = null
            }
            .onFailure {
                videoUrl.value = null
                // The old URL is cleared, and a failure with no message falls back to a generic
                // text.
                videoError.value = it.message ?: "无法加载课程视频"
            }
    } finally {
        videoLoading.value = false
    }
}

/** 本地保存进度，并记为待上报云端 */
internal fun persistProgress(
    progressManager: VideoProgressManager,
    courseId: String,
    pendingCloudSeconds: MutableIntState,
    seconds: Int,
) {
    // This only marks the value as pending; the upload is left to the debounce effect keyed on
    // pendingCloudSeconds.
    progressManager.persistLocal(courseId, seconds)
    pendingCloudSeconds.intValue = seconds
}

/** 本地保存进度并立即上报云端；离开页面后也会完成上报 */
internal fun flushProgressNow(
    scope: CoroutineScope,
    progressManager: VideoProgressManager,
    courseId: String,
    pendingCloudSeconds: MutableIntState,
    personName: String,
    seconds: Int,
) {
    progressManager.persistLocal(courseId, seconds)
    // Cleared before the upload is launched, so the debounce effect sees zero and does not upload
    // the same position again. Launching with NonCancellable as the job detaches the upload from
    // the screen's scope, so leaving the screen does not cancel it.
    pendingCloudSeconds.intValue = 0
    scope.launch(NonCancellable) { CourseRepository.saveCourseProgress(courseId, personName, seconds) }
}

/** 播放结束：上报最终进度，再进入考试或完成步骤 */
internal fun onVideoEnded(
    scope: CoroutineScope,
    course: MutableState<CourseItem?>,
    progressManager: VideoProgressManager,
    courseId: String,
    pendingCloudSeconds: MutableIntState,
    personName: String,
    onCourseCompleted: (String, Boolean, String?) -> Unit,
    seconds: Int,
) {
    flushProgressNow(scope, progressManager, courseId, pendingCloudSeconds, personName, seconds)
    // A missing course counts as no exam: examEnabled is compared with true, so null becomes
    // false, and examId passes through as null.
    val c = course.value
    onCourseCompleted(courseId, c?.examEnabled == true, c?.examId)
}

/**
 * Whole seconds, truncated: 12999 ms gives 12.
 */
fun courseExoPlayerCurrentSeconds(player: ExoPlayer): Int = (player.currentPosition / 1000L).toInt()

/** 把当前秒数交给 onProgress；reportNow 为 true 时也交给 onPauseSave 立即上报 */
fun courseExoPlayerSaveNow(
    onPauseSave: (Int) -> Unit,
    onProgress: (Int) -> Unit,
    player: ExoPlayer,
    reportNow: Boolean,
) {
    // Both callbacks get the same truncated value, and onProgress is always called first.
    val seconds = courseExoPlayerCurrentSeconds(player)
    onProgress(seconds)
    if (reportNow) onPauseSave(seconds)
}
