package com.lanrinor.safety.domain.model

/**
 * 培训学习记录
 */
data class LearningRecord(
    val id: String? = null,
    val courseId: String,
    val personName: String,
    val startPhoto: String? = null,
    val endPhoto: String? = null,
    val signature: String? = null,
    val status: String = "pending"
)
