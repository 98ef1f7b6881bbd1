/*
 * Renders a simple page with the given title, a fixed notice and a button that calls onBack. The
 * root uses it for the hazard-report and triple-check routes.
 */
package com.lanrinor.safety.ui.placeholder

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 尚未开发的功能页：标题、提示与返回按钮 */
@Composable
fun PlaceholderScreen(title: String, onBack: () -> Unit) {
    // Content is centred horizontally only and starts at the top. There is no app bar, so the
    // button is the only way back besides the system Back.
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text("功能开发中")
        Spacer(Modifier.height(24.dp))
        Button(onClick = onBack) {
            Text(text = "返回")
        }
    }
}
