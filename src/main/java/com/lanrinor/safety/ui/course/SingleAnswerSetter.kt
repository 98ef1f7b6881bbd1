/*
 * Stores a single-choice answer for one question, replacing any previous value under the question
 * id in the shared answer map.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanrinor.safety.domain.model.ExamQuestionItem

internal class SingleAnswerSetter(
    private val answers: SnapshotStateMap<String, String>,
    private val question: ExamQuestionItem,
) : (String) -> Unit {
    override fun invoke(value: String) {
        answers[question.id] = value
    }
}
