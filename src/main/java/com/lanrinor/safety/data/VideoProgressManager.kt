/*
 * Tracks video playback seconds per course, with an in-memory map in front of a float in private
 * SharedPreferences. mergeProgress reconciles cloud progress with the local value and writes the
 * result back through persistLocal, which updates both layers together.
 */
package com.lanrinor.safety.data

import android.content.Context
import android.content.SharedPreferences
import com.lanrinor.safety.domain.model.CourseProgressDetail
import kotlin.math.max

/** 视频播放进度：本地秒数保存在 SharedPreferences 的 course_progress_{id} 下 */
class VideoProgressManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Belongs to one instance only, and entries of zero are skipped on read.
     */
    private val lastKnownByCourse = mutableMapOf<String, Int>()

    fun storageKey(courseId: String): String = "course_progress_$courseId"

    /** 本地秒数：进程内记录（大于 0 时）优先，否则读取 SharedPreferences */
    fun getLocalSeconds(courseId: String): Int {
        lastKnownByCourse[courseId]?.takeIf { it > 0 }?.let { return it }
        // Stored as a float and truncated, so 95.9 becomes 95.
        return prefs.getFloat(storageKey(courseId), 0f).toInt()
    }

    /** 云端进度 + 本地：来源为 admin 时以云端为准，否则取较大值 */
    fun mergeProgress(courseId: String, cloud: CourseProgressDetail?): Int {
        val local = getLocalSeconds(courseId)
        // For example, with local 120 and cloud 30, source "admin" gives 30 and any other source,
        // including null, gives 120.
        val merged = if (cloud != null) {
            when (cloud.source) {
                "admin" -> cloud.progressSeconds
                else -> max(cloud.progressSeconds, local)
            }
        } else {
            local
        }
        // A zero result is returned but not written, so the stored value is left as it was.
        if (merged > 0) persistLocal(courseId, merged)
        return merged
    }

    fun persistLocal(courseId: String, seconds: Int) {
        // Negative values are ignored and change neither the map nor prefs.
        if (seconds < 0) return
        lastKnownByCourse[courseId] = seconds
        prefs.edit().putFloat(storageKey(courseId), seconds.toFloat()).apply()
    }

    fun clearLocal(courseId: String) {
        lastKnownByCourse.remove(courseId)
        prefs.edit().remove(storageKey(courseId)).apply()
    }

    companion object {
        private const val PREFS = "jsmanage_video_progress"
        /** 云端提交的防抖间隔（毫秒） */
        const val CLOUD_DEBOUNCE_MS = 2_000L
    }
}
