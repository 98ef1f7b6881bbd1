/*
 * Binds one option string to the single-select callback as a no-argument click action.
 */
package com.lanrinor.safety.ui.course

internal class OptionSelectAction(
    private val onSingleSelect: (String) -> Unit,
    private val option: String,
) : () -> Unit {
    override fun invoke() {
        onSingleSelect(option)
    }
}
