/*
 * A hand-drawn signature pad: touches are drawn as round-capped black strokes into an off-screen
 * bitmap sized to the view, and onDraw copies that bitmap to the screen. A vertical watermark
 * shows only while nothing has been drawn. hasStrokes records whether any ink exists;
 * markHasStrokes, clear and onSizeChanged change it, and onSignatureChanged hears each change.
 * exportBitmap returns a read-only copy only when strokes exist, so callers can treat null as no
 * signature.
 */
package com.lanrinor.safety.ui.course

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class SignaturePadView(context: Context) : View(context) {

    // 笔画画笔：纯黑
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = STROKE_WIDTH_PX
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E0E0E0")
        textSize = WATERMARK_TEXT_SIZE_PX
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    /**
     * Holds the strokes; null until the first nonzero size, and replaced, erasing all ink, on
     * every resize.
     */
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null

    /**
     * End of the previous segment, so each MOVE continues the line from where the last one
     * stopped.
     */
    private var lastX = 0f
    private var lastY = 0f

    // 是否已有笔画，对外只读
    var hasStrokes: Boolean = false
        private set

    var onSignatureChanged: ((Boolean) -> Unit)? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmapCanvas = Canvas(bitmap!!).apply { drawColor(Color.WHITE) }
            // The resize drops the drawing, so listeners hear false only if they were last told
            // true.
            if (hasStrokes) onSignatureChanged?.invoke(false)
            hasStrokes = false
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        if (!hasStrokes) drawWatermark(canvas)
    }

    // 竖排居中绘制旋转 90° 的水印文字
    private fun drawWatermark(canvas: Canvas) {
        // Each character takes its text size plus a 36 px gap; five characters need 5 × 276 = 1380
        // px, centred vertically, with startY at each slot's middle.
        val charHeight = WATERMARK_TEXT_SIZE_PX + 36f
        val totalHeight = WATERMARK_CHARS.size * charHeight
        var startY = (height - totalHeight) / 2f + charHeight / 2f
        val centerX = width / 2f

        for (char in WATERMARK_CHARS) {
            canvas.save()
            // Rotating about the drawing point turns the glyph on its side in place; save and
            // restore keep rotations from adding up.
            canvas.rotate(90f, centerX, startY)
            canvas.drawText(char, centerX, startY, watermarkPaint)
            canvas.restore()
            startY += charHeight
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before the first layout there is no canvas, so touches are declined.
        val canvas = bitmapCanvas ?: return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops scrolling parents from taking the gesture while signing; released again on
                // UP or CANCEL.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                canvas.drawPoint(lastX, lastY, strokePaint)
                markHasStrokes()
                invalidate()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Points batched into this event are drawn first, so fast strokes follow the
                // finger instead of jumping to the final position.
                for (i in 0 until event.historySize) {
                    val hx = event.getHistoricalX(i)
                    val hy = event.getHistoricalY(i)
                    canvas.drawLine(lastX, lastY, hx, hy, strokePaint)
                    lastX = hx
                    lastY = hy
                }
                val cx = event.x
                val cy = event.y
                canvas.drawLine(lastX, lastY, cx, cy, strokePaint)
                lastX = cx
                lastY = cy
                markHasStrokes()
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun markHasStrokes() {
        if (!hasStrokes) {
            hasStrokes = true
            onSignatureChanged?.invoke(true)
        }
    }

    /** 清空画布 */
    fun clear() {
        bitmapCanvas?.drawColor(Color.WHITE)
        hasStrokes = false
        onSignatureChanged?.invoke(false)
        invalidate()
    }

    /** 返回当前画布的副本 */
    fun exportBitmap(): Bitmap? {
        val bmp = bitmap ?: return null
        if (!hasStrokes) return null // 没笔画不导出
        return bmp.copy(Bitmap.Config.ARGB_8888, false)
    }

    companion object {
        private const val WATERMARK_TEXT_SIZE_PX = 240f
        private const val STROKE_WIDTH_PX = 8f
        private val WATERMARK_CHARS = listOf("请", "在", "此", "签", "名")
    }
}
