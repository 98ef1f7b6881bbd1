/*
 * Checks and submits a course exam from the UI. It counts unanswered questions in the shared
 * answer map, and only when none remain does it start a coroutine that posts the answers. The
 * outcome is written into Compose state that the screen observes.
 */
package com.lanrinor.safety.ui.course

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanrinor.safety.data.CourseRepository
import com.lanrinor.safety.domain.model.CourseItem
import com.lanrinor.safety.domain.model.ExamPaper
import com.lanrinor.safety.domain.model.ExamSubmitResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击「提交答卷」按钮的处理逻辑。
 * 先检查未答题数量，如有则弹出 Toast 提示并中止；
 * 全部作答后在协程中调用 [CourseRepository.submitCourseExam] 提交试卷，
 * 成功则存储 [ExamSubmitResult] 并切换到结果阶段，无论成功失败都关闭提交中状态。
 */
internal class CourseExamSubmitAction(
    private val currentPaper: ExamPaper,
    private val context: Context,
    private val scope: CoroutineScope,
    private val answers: SnapshotStateMap<String, String>,
    private val courseId: String,
    private val personName: String,
    private val userId: String,
    private val submittingState: MutableState<Boolean>,
    private val courseState: MutableState<CourseItem?>,
    private val resultState: MutableState<ExamSubmitResult?>,
    private val phaseState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A question counts as unanswered when its id has no entry or only whitespace; for
        // example, 5 questions with 2 such entries gives 2.
        val unanswered = currentPaper.questions.count { (answers[it.id] ?: "").isBlank() }
        if (unanswered > 0) {
            Toast.makeText(context, "还有 $unanswered 道题未作答", Toast.LENGTH_SHORT).show()
        } else {
            scope.launch {
                submittingState.value = true
                try {
                    // Without an exam id the coroutine returns with no toast, but the finally
                    // block still clears the submitting flag.
                    val examId = courseState.value?.examId ?: return@launch
                    // toMap() sends a copy, so answers edited while the request runs do not change
                    // what is submitted.
                    val result = CourseRepository.submitCourseExam(
                        courseId, examId, personName, userId, answers.toMap(),
                    )
                    if (result != null) {
                        resultState.value = result
                        // The phase is set last, so the result view finds resultState already
                        // filled.
                        phaseState.value = "result"
                    } else {
                        Toast.makeText(context, "提交失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                } finally {
                    submittingState.value = false
                }
            }
        }
    }
}
