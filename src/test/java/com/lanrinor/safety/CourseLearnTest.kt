/*
 * Tests the learning step: the start-photo gate, playback through to the next step, and the retry
 * offered when a course has no courseware. Each test is signed in via @SignedIn against the
 * in-memory cloud server from AppHarness.
 */
package com.lanrinor.safety

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourseLearnTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    @SignedIn
    fun photoStartAndVideoEndOpenTheExam() {
        compose.openCourse("消防安全基础")
        compose.onNodeWithText("开始学习").performClick()
        // Starting without a photo is refused; the photo is then retaken once to cover 重新拍摄.
        compose.waitForToast("请先拍照")
        compose.takePhoto()
        compose.onNodeWithText("重新拍摄").performClick()
        compose.takePhoto()
        compose.waitForText("重新拍摄")
        compose.onNodeWithText("开始学习").performClick()
        compose.playUntil("及格分 60 分")

        // Playing through to the exam leaves one learning record with a stored start photo and one
        // progress entry of 2 seconds; progressSeconds is read as Number because the server keeps
        // JSON numbers as Long or Double.
        val record = harness.cloud.records("JSManage_learning_records").single()
        assertEquals("learning", record["status"])
        assertNotNull(harness.cloud.file(record["startPhoto"].toString()))
        val progress = harness.cloud.records("JSManage_learning_progress").single()
        assertEquals(2, (progress["progressSeconds"] as Number).toInt())
    }

    @Test
    @SignedIn
    fun aCourseWithoutExamEndsAtTheEndStep() {
        compose.openCourse("劳动防护用品使用")
        compose.takePhoto()
        compose.onNodeWithText("开始学习").performClick()
        compose.playUntil("恭喜完成学习")
    }

    @Test
    @SignedIn
    fun aCourseWithoutCoursewareOffersARetry() {
        compose.openCourse("安全生产管理制度")
        compose.takePhoto()
        compose.onNodeWithText("开始学习").performClick()
        // The toast text also stays on screen, and 重试 keeps the learning screen with 开始学习
        // available.
        compose.waitForToast("该课程未上传课件")
        compose.onNodeWithText("该课程未上传课件").assertExists()
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("重试")
        compose.onNodeWithText("开始学习").assertExists()
    }
}
