/*
 * Signs employees in by name and phone through the loginEmployee cloud function. The session is
 * kept both in memory and in encrypted shared preferences. loginEmployee checks the returned map,
 * builds a token on the device, sets a seven-day expiry and saves the session. restoreSession
 * serves the in-memory copy first. Otherwise it loads the stored JSON and discards it once
 * expired, and isLoggedIn, getUserName and getUserId all read through it. clearSession and logout
 * wipe both copies.
 */
package com.lanrinor.safety.cloud

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JSManage 安全认证体系
 *
 * ## 员工登录
 * - 姓名 + 手机号 两要素验证
 * - 调用 loginEmployee 云函数
 * - 云函数返回 uid、companyId 等信息，本端缓存会话
 * - 会话有效期 7 天，过期自动清除
 *
 * ## 说明
 * - 本模块的 isLoggedIn 仅代表【当前是否有正在使用的员工身份】
 *
 * ## 安全规范
 * - Token 和用户信息加密存储于 EncryptedSharedPreferences（AES-256-GCM）
 */
object CloudAuth {

    private const val PREFS = "jsmanage_secure_prefs"
    /**
     * Only KEY_USER is read back; KEY_TOKEN holds the token on its own.
     */
    private const val KEY_TOKEN = "jsmanage_token"
    private const val KEY_USER = "jsmanage_user"

    private val gson = Gson()

    data class EmployeeSession(
        val uid: String,
        val name: String,
        val phone: String,
        val role: String,
        val departmentId: String = "",
        val companyId: String = "default",
        val token: String,
        val exp: Long
    )

    // 内存中缓存的当前会话
    private var session: EmployeeSession? = null

    /**
     * The master key and preferences are rebuilt on every call. Keys use AES256_SIV, which is
     * deterministic so lookups match, and values use AES256_GCM.
     */
    private fun prefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // ========== 员工登录（姓名 + 手机号双要素） ==========

    /**
     * 员工姓名 + 手机号登录
     * 调用云函数 loginEmployee 验证
     */
    suspend fun loginEmployee(
        context: Context,
        name: String,
        phone: String
    ): CloudResult<EmployeeSession> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, and both inputs are trimmed before sending.
        val result = CloudIndex.callMap("loginEmployee", mapOf(
            "name" to name.trim(),
            "phone" to phone.trim()
        ))
        // Needs both success and non-null data; otherwise the server error, or a generic message,
        // is returned.
        if (result.success && result.data != null) {
            val dataMap = result.data
            // 检测占位返回（有 platform 字段但缺少 uid）
            if (dataMap.containsKey("platform") && !dataMap.containsKey("uid")) {
                // A map with "platform" but no "uid" is reported as a connection fault rather than
                // a rejected login.
                return@withContext CloudResult.err("云函数连接异常，请联系管理员")
            }

            // A missing uid becomes "", so the blank check catches null, empty and whitespace
            // alike.
            val uid = dataMap["uid"]?.toString() ?: ""
            // 验证uid非空，而不仅仅是success
            if (uid.isBlank()) {
                return@withContext CloudResult.err("登录验证失败，请检查网络")
            }

            // Missing fields fall back: name and phone to the trimmed input, role to "employee",
            // departmentId to "", companyId to "default".
            val empName = dataMap["name"]?.toString() ?: name.trim()
            val empPhone = dataMap["phone"]?.toString() ?: phone.trim()
            val role = dataMap["role"]?.toString() ?: "employee"
            val departmentId = dataMap["departmentId"]?.toString() ?: ""
            val companyId = dataMap["companyId"]?.toString() ?: "default"

            val token = buildToken(uid, empName, empPhone, role)
            // 7*24*60*60 = 604800 as Int, then times 1000L gives 604,800,000 ms as Long.
            val exp = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L
            val empSession = EmployeeSession(uid, empName, empPhone, role, departmentId, companyId, token, exp)

            saveSession(context, empSession)
            session = empSession
            CloudResult.ok(empSession)
        } else {
            CloudResult.err(result.error ?: "登录失败")
        }
    }

    /**
     * Produces Base64 of a JSON payload made on the device. Its own exp comes from a separate
     * clock read, so it can differ slightly from the session's exp.
     */
    private fun buildToken(uid: String, name: String, phone: String, role: String): String {
        val payload = mapOf(
            "uid" to uid,
            "name" to name,
            "phone" to phone,
            "role" to role,
            "exp" to System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L
        )
        val jsonPayload = gson.toJson(payload)
        return Base64.encodeToString(jsonPayload.toByteArray(), Base64.NO_WRAP)
    }

    // 保存会话到加密存储
    fun saveSession(context: Context, employee: EmployeeSession) {
        // apply writes asynchronously, but session is set at once, so later reads see it
        // immediately.
        prefs(context).edit()
            .putString(KEY_TOKEN, employee.token)
            .putString(KEY_USER, gson.toJson(employee))
            .apply()
        this.session = employee
    }

    // 恢复会话
    fun restoreSession(context: Context): EmployeeSession? {
        // A cached session is returned without an expiry check; exp is only checked when loading
        // from storage.
        if (session != null) return session
        val userStr = prefs(context).getString(KEY_USER, null) ?: return null
        // A parse failure returns null but leaves the stored data in place.
        return try {
            val empSession = gson.fromJson(userStr, EmployeeSession::class.java)
            // For example, if exp is an hour in the past, storage is cleared and null is returned.
            if (empSession.exp < System.currentTimeMillis()) {
                clearSession(context)
                null
            } else {
                session = empSession
                empSession
            }
        } catch (e: Exception) { null }
    }

    // 清除会话
    fun clearSession(context: Context) {
        session = null
        // clear() removes every entry in this preferences file, not just the two keys.
        prefs(context).edit().clear().apply()
    }

    /** 检查当前是否有已登录的员工身份。 */
    fun isLoggedIn(context: Context): Boolean = restoreSession(context) != null
    /**
     * Returns "" when no valid session exists, while getUserId returns null.
     */
    fun getUserName(context: Context): String = restoreSession(context)?.name ?: ""
    fun getUserId(context: Context): String? = restoreSession(context)?.uid

    /** 退出当前员工会话，清除加密存储中的 token 和用户信息 */
    fun logout(context: Context) {
        // Identical to clearSession.
        clearSession(context)
    }
}
