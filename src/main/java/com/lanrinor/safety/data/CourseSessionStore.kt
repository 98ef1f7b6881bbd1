/*
 * Caches per-course session data in one private SharedPreferences file: a start-photo file ID and
 * an end-photo Base64 string, each keyed by course ID, plus one signature string that is not keyed
 * by course. The two bitmap helpers produce the Base64 strings that the save methods take. Every
 * write uses apply(), so a following read in the same process sees the new value even though the
 * disk write is asynchronous.
 */
package com.lanrinor.safety.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/** 课程会话：开始照片文件 ID、结束照片与签名的本地缓存 */
object CourseSessionStore {

    private const val PREFS = "jsmanage_course_session"
    /**
     * This single key is shared by all courses, so saving a signature for one course replaces any
     * earlier one.
     */
    private const val KEY_SIGNATURE = "courseSignature"

    fun saveStartPhotoFileId(context: Context, courseId: String, fileId: String) {
        prefs(context).edit().putString(keyStart(courseId), fileId).apply()
    }

    fun getStartPhotoFileId(context: Context, courseId: String): String? {
        return prefs(context).getString(keyStart(courseId), null)
    }

    fun saveEndPhotoBase64(context: Context, courseId: String, base64: String) {
        prefs(context).edit().putString(keyEnd(courseId), base64).apply()
    }

    fun getEndPhotoBase64(context: Context, courseId: String): String? {
        return prefs(context).getString(keyEnd(courseId), null)
    }

    fun saveSignatureBase64(context: Context, base64: String) {
        prefs(context).edit().putString(KEY_SIGNATURE, base64).apply()
    }

    fun getSignatureBase64(context: Context): String? {
        return prefs(context).getString(KEY_SIGNATURE, null)
    }

    /**
     * Removes the signature as well as this course's photos, whatever courseId is passed.
     */
    fun clearCourse(context: Context, courseId: String) {
        prefs(context).edit()
            .remove(keyStart(courseId))
            .remove(keyEnd(courseId))
            .remove(KEY_SIGNATURE)
            .apply()
    }

    /**
     * Quality goes straight to compress (0 to 100), and NO_WRAP keeps the result on one line with
     * no line breaks.
     */
    fun bitmapToJpegBase64(bitmap: Bitmap, quality: Int = 80): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun bitmapToPngBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality argument here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * For example, courseId "42" gives "start_photo_42" here and "end_photo_42" below.
     */
    private fun keyStart(courseId: String) = "start_photo_$courseId"
    private fun keyEnd(courseId: String) = "end_photo_$courseId"
}
