/*
 * Binds one option letter to the single-select callback for use as a click handler.
 */
package com.lanrinor.safety.ui.course

internal class SingleSelectLetterAction(
    private val onSingleSelect: (String) -> Unit,
    private val letter: String,
) : () -> Unit {
    override fun invoke() {
        onSingleSelect(letter)
    }
}
