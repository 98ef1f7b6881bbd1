/*
 * Hosts the Compose UI. It creates one ApkUpdateInstaller bound to this activity and passes it
 * into SafetyAppRoot, wrapped in the app theme.
 */
package com.lanrinor.safety

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanrinor.safety.ui.theme.LanriNorSafetyTheme
import com.lanrinor.safety.update.ApkUpdateInstaller

class MainActivity : ComponentActivity() {

    private lateinit var apkInstaller: ApkUpdateInstaller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so the lateinit field is set by the time composition reads
        // it.
        apkInstaller = ApkUpdateInstaller(this)
        setContent {
            LanriNorSafetyTheme {
                SafetyAppRoot(apkInstaller = apkInstaller)
            }
        }
    }
}
