/*
 * Describes one course entry, with defaults for optional fields. totalSeconds prefers a positive
 * videoDurationSeconds and otherwise converts minutes; for example, 0 seconds and 15 minutes gives
 * 900.
 */
package com.lanrinor.safety.domain.model

data class CourseItem(
    val id: String,
    val title: String,
    val type: String = "video",
    val durationMinutes: Int = 0,
    val videoDurationSeconds: Int = 0,
    val courseware: String? = null,
    val learnStatus: String = "pending",
    val examEnabled: Boolean = false,
    val examId: String? = null,
    val examTitle: String? = null,
) {
    /** 课程总时长（秒），视频优先 videoDurationSeconds */
    fun totalSeconds(): Int =
        videoDurationSeconds.takeIf { it > 0 } ?: durationMinutes * 60
}
