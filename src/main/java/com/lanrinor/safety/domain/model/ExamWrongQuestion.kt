package com.lanrinor.safety.domain.model

/**
 * 考试中答错的题目及其正确答案
 */
data class ExamWrongQuestion(
    val questionId: String,
    val content: String,
    val correctAnswer: String,
    val index: Int,
    val type: String,
    val questionPreview: String,
    val userAnswer: String,
    val explanation: String
)
