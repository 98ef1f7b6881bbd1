/*
 * Shows the submit button's text, switching to a progress label while submittingState is true so
 * the button reflects a running submission.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CourseExamSubmitLabel(
    private val submittingState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (submittingState.value) "提交中..." else "提交答卷",
        )
    }
}
