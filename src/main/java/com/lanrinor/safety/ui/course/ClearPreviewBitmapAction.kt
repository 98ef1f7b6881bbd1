/*
 * Clears the held preview photo when invoked, so the reset can be passed around as a plain
 * callback.
 */
package com.lanrinor.safety.ui.course

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ClearPreviewBitmapAction(
    private val previewBitmap: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        previewBitmap.value = null
    }
}
