/*
 * Converts raw status strings into states with display labels, and from() returns PENDING for null
 * or any unknown value, such as "done".
 */
package com.lanrinor.safety.domain.model

enum class CourseLearnStatus(val label: String) {
    PENDING("未开始"),
    LEARNING("学习中"),
    COMPLETED("已完成"),
    ;

    companion object {
        fun from(raw: String?): CourseLearnStatus = when (raw) {
            "learning" -> LEARNING
            "completed" -> COMPLETED
            else -> PENDING
        }
    }
}
