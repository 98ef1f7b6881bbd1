/*
 * Carries the outcome of one exam submission: score and pass threshold, wrongly answered
 * questions, attempt number, and an optional certificate.
 */
package com.lanrinor.safety.domain.model

/**
 * Callers must handle a null certificate.
 */
data class ExamSubmitResult(
    val score: Int,
    val passed: Boolean,
    val passingScore: Int,
    val totalScore: Int,
    val wrongQuestions: List<ExamWrongQuestion>,
    val attemptNo: Int,
    val correctCount: Int,
    val total: Int,
    val totalPoints: Int,
    val certificate: ExamCertificate?
)

/** 考试通过后生成的证书 */
data class ExamCertificate(
    val certificateId: String,
    val verifyCode: String
)
