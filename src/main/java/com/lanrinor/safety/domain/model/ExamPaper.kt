/*
 * Holds an exam's settings and questions, and the defaults describe a first attempt with no answer
 * keys.
 */
package com.lanrinor.safety.domain.model

data class ExamPaper(
    val examId: String,
    val title: String,
    val passingScore: Int,
    val duration: Int,
    val questions: List<ExamQuestionItem>,
    val isRetake: Boolean = false,
    val attemptNo: Int = 1,
    val answerKeys: Map<String, String> = emptyMap(),
)
