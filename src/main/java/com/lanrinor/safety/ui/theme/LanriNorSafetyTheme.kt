/*
 * Wraps content in a light Material 3 scheme whose primary, secondary and background colours come
 * from app resources; every other colour keeps the library's light default.
 */
package com.lanrinor.safety.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.lanrinor.safety.R

/** 应用主题：颜色取自 res/values/colors.xml */
@Composable
fun LanriNorSafetyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.primary),
            secondary = colorResource(R.color.primary_dark),
            background = colorResource(R.color.surface_bg),
        ),
        content = content,
    )
}
