/*
 * Shows a full-screen signature pad, hosted through AndroidView, with buttons to clear, cancel or
 * confirm. The pad reports through its onSignatureChanged callback whether anything is drawn, and
 * that flag decides whether confirming may go ahead. On confirm, the pad's bitmap is exported off
 * the main thread, rotated with SignatureUtils.rotateMinus90 and turned into PNG Base64, then
 * saved through CourseSessionStore before onConfirmed runs. Leaving by the back arrow or the
 * cancel button first saves an empty string as the signature.
 */
package com.lanrinor.safety.ui.course

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanrinor.safety.data.CourseSessionStore
import com.lanrinor.safety.util.SignatureUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourseSignScreen(
    courseId: String,
    onBack: () -> Unit,
    onConfirmed: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in step with the pad's callback; the confirm button checks it before doing any export
    // work.
    var hasSignature by remember { mutableStateOf(false) }
    // Holds the native pad so the top bar's clear action and the confirm handler can reach it; it
    // stays null until the AndroidView factory runs, which is why each use goes through a safe
    // call.
    var padView: SignaturePadView? by remember { mutableStateOf(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("签名") },
                navigationIcon = {
                    IconButton(onClick = {
                        CourseSessionStore.saveSignatureBase64(context, "")
                        onBack()
                    }) { Icon(Icons.Outlined.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    TextButton(onClick = { padView?.clear() }) { Text("重写") }
                }
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Does the same as the back arrow: it saves an empty signature, then navigates
                // back.
                OutlinedButton(
                    onClick = {
                        CourseSessionStore.saveSignatureBase64(context, "")
                        onBack()
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("取消") }
                Button(
                    onClick = {
                        if (!hasSignature) {
                            Toast.makeText(context, "请先签名", Toast.LENGTH_SHORT).show()
                            // Returns from the click handler only, so nothing is exported while
                            // the pad is empty.
                            return@Button
                        }
                        scope.launch {
                            // Export, rotation and encoding run on Dispatchers.Default; the block
                            // gives null when no pad view has been set yet.
                            val base64 = withContext(Dispatchers.Default) {
                                val bmp = padView?.exportBitmap() ?: return@withContext null
                                val rotated = SignatureUtils.rotateMinus90(bmp)
                                CourseSessionStore.bitmapToPngBase64(rotated)
                            }
                            // The code saves and navigates only for a non-blank result; for null
                            // or blank it shows a toast back on the launching context, and the
                            // user stays on this screen.
                            if (!base64.isNullOrBlank()) {
                                CourseSessionStore.saveSignatureBase64(context, base64)
                                onConfirmed()
                            } else {
                                Toast.makeText(context, "签名处理失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("确定") }
            }
        }
    ) { padding ->
        AndroidView(
            factory = { ctx ->
                SignaturePadView(ctx).apply {
                    // This is set here and again in update, so the callback always writes to the
                    // current hasSignature state.
                    onSignatureChanged = { hasSignature = it }
                    padView = this
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.White),
            update = { view ->
                padView = view
                view.onSignatureChanged = { hasSignature = it }
            }
        )
    }
}
