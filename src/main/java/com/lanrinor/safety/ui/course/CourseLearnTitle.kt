/*
 * Composable title slot that shows the loaded course's title, or fixed fallback text while the
 * course is null.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanrinor.safety.domain.model.CourseItem

internal class CourseLearnTitle(
    private val course: MutableState<CourseItem?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(course.value?.title ?: "课程学习")
    }
}
