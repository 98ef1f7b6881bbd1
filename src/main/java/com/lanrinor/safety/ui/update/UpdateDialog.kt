/*
 * Shows an update prompt built from an AppVersionInfo, with buttons whose enabled state and
 * visibility depend on whether a download is in progress and whether the update is forced. The
 * caller owns all state: it passes `downloading` and `downloadProgress` back in on each
 * recomposition and reacts to `onConfirm` and `onDismiss`, so this dialog never changes state by
 * itself.
 */
package com.lanrinor.safety.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrinor.safety.update.AppVersionInfo

@Composable
fun UpdateAvailableDialog(
    info: AppVersionInfo,
    downloading: Boolean,
    downloadProgress: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {
            if (!info.forceUpdate && !downloading) onDismiss()
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !downloading
            ) {
                Text(if (downloading) "下载中..." else "立即更新")
            }
        },
        dismissButton = if (!info.forceUpdate) {
            {
                TextButton(
                    onClick = onDismiss,
                    enabled = !downloading
                ) {
                    Text("稍后再说")
                }
            }
        } else null,
        title = {
            Text(
                text = info.updateTitle.ifBlank {
                    "发现新版本 ${info.latestVersion}"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text(info.updateMessage)

                if (info.apkSize.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "安装包大小：${info.apkSize}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                if (info.changelog.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "更新内容：",
                        fontWeight = FontWeight.SemiBold
                    )
                    // Items are numbered from one, so index 0 shows as "1. item".
                    info.changelog.forEachIndexed { index, item ->
                        Text(
                            text = "${index + 1}. $item",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "下载中 $downloadProgress%",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
