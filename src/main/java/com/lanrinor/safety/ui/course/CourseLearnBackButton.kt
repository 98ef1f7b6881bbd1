/*
 * Composable slot that shows a back-arrow icon button and runs the given back callback on click.
 */
package com.lanrinor.safety.ui.course

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CourseLearnBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // A null description marks the icon as decorative for accessibility services.
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
    }
}
