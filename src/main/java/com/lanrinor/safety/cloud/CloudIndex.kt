/*
 * Sends named actions to one cloud function over HTTP and turns its JSON reply into a CloudResult
 * holding a string-keyed map. callMap does all the work: it posts {action, data}, unwraps an
 * optional result or data wrapper, checks the status code and parses the inner data. The other
 * methods only pick the action and its arguments. Every failure, thrown or reported, comes back as
 * an error result.
 */
package com.lanrinor.safety.cloud

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 腾讯云 CloudBase JSManage_Android 云函数客户端
 * 端点: POST https://cloud-env.example/JSManage_Android
 * 响应格式: { code: 0, message: "ok", data: {...} }，可能包在 result 中
 */
object CloudIndex {

    private const val FUNCTION_NAME = "JSManage_Android"

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private var appContext: Context? = null
    fun init(context: Context) { appContext = context.applicationContext }

    private fun requireContext(): Context =
        appContext ?: throw IllegalStateException("CloudIndex not initialized")

    suspend fun callMap(action: String, data: Map<String, Any?> = emptyMap()): CloudResult<Map<String, Any?>> =
        withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("action" to action, "data" to data))
                val req = Request.Builder()
                    .url(System.getProperty("safety.cloudUrl", "https://cloud-env.example/JSManage_Android"))
                    .post(body.toRequestBody(jsonMedia))
                    .addHeader("Content-Type", "application/json")
                    .build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // A non-2xx status puts the body text in the error, for example "HTTP 500:
                    // ...".
                    if (!resp.isSuccessful) return@withContext CloudResult.err("HTTP ${resp.code}: $text")
                    val raw = gson.fromJson(text, JsonObject::class.java)

                    // A reply like {"result":{"code":0,"data":{"n":1}}} yields the result object,
                    // and {"data":{...}} with no top-level code yields the data object. Any other
                    // reply is used as is.
                    val payload = when {
                        raw.has("result") -> raw.get("result")
                        raw.has("data") && !raw.has("code") -> raw.get("data")
                        else -> raw
                    }
                    val payloadObj = if (payload.isJsonObject) payload.asJsonObject else raw
                    val errCode = when {
                        payloadObj.has("code") -> payloadObj.get("code").asInt
                        payloadObj.has("errCode") -> payloadObj.get("errCode").asInt
                        else -> 0
                    }
                    val errMsg = when {
                        payloadObj.has("message") -> payloadObj.get("message").asString
                        payloadObj.has("errMsg") -> payloadObj.get("errMsg").asString
                        else -> ""
                    }
                    // Only a nonzero code field fails the call. An errCode field alone is read but
                    // never stops it, and a blank message becomes 请求失败(code).
                    if (errCode != 0 && payloadObj.has("code")) {
                        return@withContext CloudResult.err(errMsg.ifBlank { "请求失败($errCode)" })
                    }
                    // Without a data field, the payload object itself becomes the map, code and
                    // message keys included. Gson reads JSON numbers here as Double.
                    val dataEl = if (payloadObj.has("data")) payloadObj.get("data") else payloadObj
                    val map = gson.fromJson<Map<String, Any?>>(dataEl, mapType)
                    CloudResult.ok(map)
                }
            } catch (e: Exception) {
                // Any exception, including a parse failure, becomes an error result, with a
                // default text when it has no message.
                CloudResult.err(e.message ?: "网络错误")
            }
        }

    suspend fun ping(): CloudResult<Map<String, Any?>> = callMap("ping", emptyMap())

    suspend fun dbGet(collection: String, where: Map<String, Any?>, limit: Int = 50): CloudResult<DbGetResult> {
        val r = callMap("dbGet", mapOf("collection" to collection, "where" to where, "limit" to limit))
        // A failed call or absent data keeps the original error text.
        if (!r.success || r.data == null) return CloudResult.err(r.error ?: "查询失败")
        // records is null when the key is missing or is not a list.
        val records = (r.data["records"] as? List<Map<String, Any?>>)
        return CloudResult.ok(DbGetResult(records))
    }

    suspend fun dbAdd(collection: String, record: Map<String, Any?>): CloudResult<Map<String, Any?>> =
        callMap("dbAdd", mapOf("collection" to collection, "record" to record))

    suspend fun dbUpdate(collection: String, docId: String, record: Map<String, Any?>): CloudResult<Map<String, Any?>> =
        callMap("dbUpdate", mapOf("collection" to collection, "docId" to docId, "record" to record))
}
