/*
 * Toggles one option letter in a multiple-choice answer, which is stored as a string of letters.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanrinor.safety.domain.model.ExamQuestionItem

internal class MultipleAnswerToggler(
    private val answers: SnapshotStateMap<String, String>,
    private val question: ExamQuestionItem,
) : (String) -> Unit {
    override fun invoke(letter: String) {
        if (letter.isNotEmpty()) {
            val current = (answers[question.id] ?: "").toMutableList()
            // Only the first character counts, so "AB" toggles just A.
            val l = letter[0]
            if (current.contains(l)) current.remove(l) else current.add(l)
            // Sorting keeps the stored form canonical: toggling C then A on "B" gives "ABC".
            answers[question.id] = current.sorted().joinToString("")
        }
    }
}
