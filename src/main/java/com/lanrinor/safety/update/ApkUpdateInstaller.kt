/*
 * Downloads an update APK with OkHttp on the IO dispatcher into the cache, then opens the system
 * installer for it through a FileProvider content Uri. download must run first, since the file it
 * returns is what install expects.
 */
package com.lanrinor.safety.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 下载新版本 APK 到缓存目录 updates/，再交给系统安装器 */
class ApkUpdateInstaller(private val context: Context) {

    private val client = OkHttpClient()

    /** 下载 [info] 的 apkUrl，按百分比回报进度；失败时抛出异常 */
    suspend fun download(info: AppVersionInfo, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // One file per versionCode; downloading the same version again writes over the earlier
        // file.
        val apk = File(dir, "update_${info.versionCode}.apk")
        client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("安装包为空")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                apk.outputStream().use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        // A percentage is sent only when the server reports a length; for example,
                        // 4 MiB of 8 MiB gives 50. Without a length, no percentage is sent until
                        // the final 100.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
        }
        onProgress(100)
        apk
    }

    /** 通过 FileProvider 的 content:// Uri 打开系统安装界面 */
    fun install(apk: File) {
        // The authority string must match the FileProvider the app declares, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "com.lanrinor.safety.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
