/*
 * Wraps the camera-opening callback so it can be passed as a plain action.
 */
package com.lanrinor.safety.ui.course

internal class CourseLearnOpenCameraAction(
    private val openCamera: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openCamera()
    }
}
