/*
 * Renders a Compose profile page from data fetched when it composes: a session from
 * CloudAuth.restoreSession and the version name and code from VersionUpdateManager. It shows them
 * as labelled text, then two full-width buttons. The update button passes taps straight to the
 * caller's callback. The logout button calls CloudAuth.logout before onLogout.
 */
package com.lanrinor.safety.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrinor.safety.cloud.CloudAuth
import com.lanrinor.safety.update.VersionUpdateManager

@Composable
fun ProfileScreen(
    onLogout: () -> Unit,
    onCheckUpdate: () -> Unit = {}
) {
    val ctx = LocalContext.current
    // This runs on every recomposition because it is not wrapped in remember; a null session makes
    // each field below show "-".
    val session = CloudAuth.restoreSession(ctx)
    val versionName = VersionUpdateManager.currentVersionName(ctx)
    val versionCode = VersionUpdateManager.currentVersionCode(ctx)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "我的",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))

        Text(text = "姓名：${session?.name ?: "-"}")
        Text(text = "手机：${session?.phone ?: "-"}")
        Text(text = "角色：${session?.role ?: "-"}")
        Spacer(Modifier.height(16.dp))
        // Name and code are joined, so name "1.2.0" with code 12 reads "应用版本：1.2.0 (12)".
        Text(
            text = "应用版本：$versionName ($versionCode)",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        )
        Spacer(Modifier.height(12.dp))
        // onCheckUpdate defaults to an empty lambda, so unless the caller passes one, this enabled
        // button does nothing.
        OutlinedButton(
            onClick = onCheckUpdate,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("检查更新（暂不可用）")
        }

        Spacer(Modifier.height(32.dp))
        // CloudAuth.logout runs before onLogout, so the caller's navigation happens only after
        // that call has returned.
        Button(
            onClick = {
                CloudAuth.logout(ctx)
                onLogout()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) {
            Text("退出登录（暂不可用）")
        }
    }
}
