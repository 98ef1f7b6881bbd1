/*
 * Builds a Compose camera trigger: the permission launcher's result chains into the preview
 * launcher, and the returned lambda starts one or the other after checking the current permission.
 */
package com.lanrinor.safety.ui.camera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Returns a lambda that (a) requests CAMERA permission if missing,
 * then (b) opens the system camera via TakePicturePreview and delivers
 * the resulting Bitmap (null if none was taken) to [onResult].
 */
@Composable
fun rememberSafeCameraLauncher(onResult: (Bitmap?) -> Unit): () -> Unit {
    val context = LocalContext.current

    // Declared before the permission launcher because that launcher's callback launches this one.
    val previewLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap: Bitmap? ->
        onResult(bitmap)
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            try {
                // TakePicturePreview takes no input, so null is passed.
                previewLauncher.launch(null)
            } catch (e: Exception) {
                // A failed launch is shown as a long toast with the exception message instead of
                // being thrown.
                Toast.makeText(context, "无法打开相机：${e.message}", Toast.LENGTH_LONG).show()
            }
        } else {
            // On denial, onResult is never called; the user only sees the toast.
            Toast.makeText(context, "需要相机权限才能拍照，请在设置中允许", Toast.LENGTH_LONG).show()
        }
    }

    // Keyed on both launchers, so the lambda is rebuilt only when a launcher instance changes.
    return remember(previewLauncher, permissionLauncher) {
        {
            // Checked on every call, so a permission revoked since composition goes through the
            // request path.
            val has = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            if (has) {
                try {
                    previewLauncher.launch(null)
                } catch (e: Exception) {
                    Toast.makeText(context, "无法打开相机：${e.message}", Toast.LENGTH_LONG).show()
                }
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}
