package com.lanrinor.safety.domain.model

/**
 * 考试题目数据类
 */
data class ExamQuestionItem(
    val id: String,
    val type: String,
    val content: String,
    val options: List<String> = emptyList(),
    val score: Int = 0
)
