/*
 * Rotates a bitmap a quarter turn counterclockwise with filtering, returning a bitmap whose width
 * and height are swapped.
 */
package com.lanrinor.safety.util

import android.graphics.Bitmap
import android.graphics.Matrix

object SignatureUtils {
    /**
     * 将图像旋转 -90 度（逆时针）。
     */
    fun rotateMinus90(source: Bitmap): Bitmap {
        val matrix = Matrix().apply { postRotate(-90f) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
