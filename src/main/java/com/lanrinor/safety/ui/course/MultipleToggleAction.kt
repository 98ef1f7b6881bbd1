/*
 * Adapts a checkbox change to a letter toggle, ignoring the checked value itself.
 */
package com.lanrinor.safety.ui.course

internal class MultipleToggleAction(
    private val onMultipleToggle: (String) -> Unit,
    private val letter: String,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onMultipleToggle(letter)
    }
}
