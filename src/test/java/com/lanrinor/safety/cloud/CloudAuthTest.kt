/*
 * Tests CloudAuth's session handling: an expired stored session, and a login reply lacking a uid,
 * both leave the app signed out.
 */
package com.lanrinor.safety.cloud

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrinor.safety.AppHarness
import com.lanrinor.safety.FixedReplyServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloudAuthTest {
    @get:Rule val harness = AppHarness()

    @Test
    fun aSessionPastItsSevenDaysIsDropped() {
        harness.signIn("张三")
        val stored = CloudAuth.restoreSession(harness.app)!!
        // Rewrites the stored session with exp one millisecond in the past, then drops the
        // in-memory copy so that restoreSession must read storage.
        CloudAuth.saveSession(harness.app, stored.copy(exp = System.currentTimeMillis() - 1))
        AppHarness.forgetSessionInMemory()
        assertNull(CloudAuth.restoreSession(harness.app))
        assertFalse(CloudAuth.isLoggedIn(harness.app))
    }

    @Test
    fun thePlaceholderReplyWithoutUidIsRefused() {
        // A code-0 reply with data but no uid is treated as a connection problem, not as a login.
        FixedReplyServer(200, """{"code":0,"data":{"platform":"android","timestamp":1}}""").use { server ->
            System.setProperty("safety.cloudUrl", server.url)
            val result = runBlocking { CloudAuth.loginEmployee(harness.app, "张三", "13800000001") }
            assertEquals("云函数连接异常，请联系管理员", result.error)
            assertFalse(CloudAuth.isLoggedIn(harness.app))
        }
    }
}
