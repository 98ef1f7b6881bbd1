/*
 * Adapts a passed-exam callback to a no-argument action bound to one course id.
 */
package com.lanrinor.safety.ui.course

internal class ExamPassedAction(
    private val onPassed: (String) -> Unit,
    private val courseId: String,
) : () -> Unit {
    override fun invoke() {
        onPassed(courseId)
    }
}
