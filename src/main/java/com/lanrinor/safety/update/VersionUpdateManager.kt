/*
 * Checks a remote JSON manifest for an Android build newer than the installed one. checkForUpdate
 * runs on the IO dispatcher and fetches the manifest with the shared client. It passes the body to
 * parseVersionJson, which reads the block chosen by pickAndroidBlock, then compares the parsed
 * versionCode against currentVersionCode. Failures, blank or invalid manifests and builds that are
 * not newer all yield null.
 */
package com.lanrinor.safety.update

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanrinor.safety.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object VersionUpdateManager {

    private const val VERSION_JSON_URL = "https://update-host.example/app/version.json"

    /**
     * One client is shared by every check, with up to 15 seconds to connect and 20 seconds per
     * read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun currentVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: BuildConfig.VERSION_NAME
    }

    fun currentVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
    }

    /**
     * @return 有需要用户关注的发布时返回 [AppVersionInfo]，否则 null。
     */
    suspend fun checkForUpdate(context: Context): AppVersionInfo? = withContext(Dispatchers.IO) {
        try {
            // A safety.versionUrl system property replaces the default address, and the
            // millisecond timestamp query gives each request a distinct URL so an HTTP cache
            // cannot reuse an earlier manifest.
            val url = System.getProperty("safety.versionUrl", VERSION_JSON_URL) + "?t=${System.currentTimeMillis()}"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@withContext null
                val info = parseVersionJson(body) ?: return@withContext null
                // Only a strictly higher code counts: a remote 13 against an installed 12 returns
                // the info, while 12 against 12 returns null.
                if (info.versionCode <= currentVersionCode(context)) null else info
            }
        } catch (_: Exception) {
            // Network failures and exceptions thrown while parsing end here as null, the same
            // result as having no update.
            null
        }
    }

    /** 优先读取 `androidNative`，其次 `android`。 */
    private fun pickAndroidBlock(root: JsonObject): JsonObject? {
        if (root.has("androidNative") && root.get("androidNative").isJsonObject) {
            return root.getAsJsonObject("androidNative")
        }
        if (root.has("android") && root.get("android").isJsonObject) {
            return root.getAsJsonObject("android")
        }
        return null
    }

    private fun parseVersionJson(json: String): AppVersionInfo? {
        // Throws if the body is not a JSON object, and the catch in checkForUpdate turns that into
        // null.
        val root = JsonParser.parseString(json).asJsonObject
        val android = pickAndroidBlock(root) ?: return null

        val apkUrl = android.get("apkUrl")?.asString?.trim().orEmpty()
        if (apkUrl.isBlank()) return null

        // A missing, zero or negative versionCode discards the whole manifest.
        val vc = if (android.has("versionCode")) android.get("versionCode").asInt else 0
        if (vc <= 0) return null

        // The changelog and the display fields below come from the root object, while apkUrl,
        // versionCode and apkSize come from the selected platform block.
        val changelog = root.getAsJsonArray("changelog")?.map { it.asString }.orEmpty()
        val latestVersion = root.get("latestVersion")?.asString
            ?: android.get("versionName")?.asString
            ?: ""
        val minVersion = root.get("minVersion")?.asString ?: "0"
        val forceUpdate = root.get("forceUpdate")?.asBoolean == true
        val updateTitle = root.get("updateTitle")?.asString ?: "发现新版本"
        val updateMessage = root.get("updateMessage")?.asString ?: "有新版本可用，是否立即更新？"
        val apkSize = android.get("apkSize")?.asString ?: ""

        return AppVersionInfo(
            latestVersion = latestVersion,
            minVersion = minVersion,
            forceUpdate = forceUpdate,
            updateTitle = updateTitle,
            updateMessage = updateMessage,
            versionCode = vc,
            apkUrl = apkUrl,
            apkSize = apkSize,
            changelog = changelog
        )
    }
}
