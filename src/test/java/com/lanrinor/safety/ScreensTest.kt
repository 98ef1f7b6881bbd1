/*
 * Tests the login, home, my-courses, profile and placeholder screens against the in-memory cloud
 * server from AppHarness. @SignedIn decides whether a stored session exists.
 */
package com.lanrinor.safety

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrinor.safety.cloud.CloudAuth
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fields are found by their label text and replaced rather than appended, so a second call
     * overwrites the first attempt's input.
     */
    private fun login(name: String, phone: String) {
        compose.onNodeWithText("姓名").performTextReplacement(name)
        compose.onNodeWithText("手机号").performTextReplacement(phone)
        compose.onNodeWithText("登录").performClick()
    }

    @Test
    fun withoutSessionLoginRefusesThenOpensHome() {
        compose.waitForText("员工登录")
        // A wrong phone for 张三 gets the refusal toast; the phone AppHarness.PHONES lists for 张三
        // opens home.
        login("张三", "13900000000")
        compose.waitForToast("姓名或手机号不正确")
        login("张三", "13800000001")
        compose.waitForText("你好，张三")
        compose.waitForText("消防安全基础")
    }

    @Test
    @SignedIn
    fun storedSessionOpensHomeWithCoursesAndMyCourses() {
        compose.waitForText("你好，张三")
        compose.waitForText("安全生产管理制度")
        // The test expects three nodes described as 红点 on home for this session.
        compose.onAllNodesWithContentDescription("红点").assertCountEquals(3)
        compose.onNodeWithText("我的课程").performClick()
        compose.waitForText("视频 · 1 分钟 · 未开始")
        compose.onNodeWithText("PPT · 5 分钟 · 未开始").assertExists()
        compose.onNodeWithText("安全生产管理制度").performClick()
        compose.waitForText("开始学习")
    }

    @Test
    @SignedIn
    fun myCoursesShowsTheFailure() {
        compose.waitForText("安全生产管理制度")
        // Closing the server after home has loaded makes the my-courses request fail, and the
        // screen is expected to show the connection error text.
        harness.cloud.close()
        compose.onNodeWithText("我的课程").performClick()
        compose.waitForText("Failed to connect", substring = true)
    }

    @Test
    @SignedIn("李四")
    fun profileShowsTheSessionAndLogsOut() {
        compose.waitForText("你好，李四")
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("手机：13800000002").assertExists()
        compose.onNodeWithText("角色：manager").assertExists()
        compose.onNodeWithText("应用版本：1.0.3 (4)").assertExists()
        // Despite its label, the button logs out; dropping the in-memory session afterwards leaves
        // isLoggedIn only storage to answer from, so false shows the stored session was removed
        // too.
        compose.onNodeWithText("退出登录（暂不可用）").performClick()
        compose.waitForText("员工登录")
        AppHarness.forgetSessionInMemory()
        assertFalse(CloudAuth.isLoggedIn(harness.app))
    }

    @Test
    @SignedIn
    fun placeholderBackReturnsHome() {
        compose.waitForText("你好，张三")
        compose.onNodeWithText("三查三定").performClick()
        compose.waitForText("功能开发中")
        compose.onNodeWithText("返回").performClick()
        compose.waitForText("你好，张三")
    }
}
