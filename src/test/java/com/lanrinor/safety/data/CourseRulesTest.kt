/*
 * Tests two data rules: how VideoProgressManager merges local and server progress, and how
 * CourseRepository turns a courseware value into a playable video URL or an error.
 */
package com.lanrinor.safety.data

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrinor.safety.AppHarness
import com.lanrinor.safety.FixedReplyServer
import com.lanrinor.safety.domain.model.CourseProgressDetail
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourseRulesTest {
    @get:Rule val harness = AppHarness()

    @Test
    fun mergeProgressLetsAdminWinElseTakesTheLargerAndStoresNoZero() {
        val progress = VideoProgressManager(harness.app)
        // Worked trace: local 50 beats a student's 30, and a server 80 without source beats 50. An
        // admin 30 wins although smaller and is stored, since a new manager reads 30 back.
        progress.persistLocal("c1", 50)
        assertEquals(50, progress.mergeProgress("c1", CourseProgressDetail(30, "student")))
        assertEquals(80, progress.mergeProgress("c1", CourseProgressDetail(80)))
        assertEquals(30, progress.mergeProgress("c1", CourseProgressDetail(30, "admin")))
        assertEquals(30, VideoProgressManager(harness.app).getLocalSeconds("c1"))

        // With no server progress and no local value the result is 0, and no key is written for
        // it.
        assertEquals(0, progress.mergeProgress("c2", null))
        val prefs = harness.app.getSharedPreferences("jsmanage_video_progress", Context.MODE_PRIVATE)
        assertFalse(prefs.contains(progress.storageKey("c2")))
    }

    private fun resolve(courseware: String?) = runBlocking { CourseRepository.resolveVideoUrlResult(courseware) }

    @Test
    fun resolveVideoUrlResultBranches() {
        // Blank courseware fails and an https URL passes unchanged. A bare storage path resolves
        // to a temporary URL on the server, and a missing cloud file fails with the server's code
        // in the message.
        assertEquals("该课程未上传课件", resolve(" ").exceptionOrNull()?.message)
        assertEquals("https://cdn/v.mp4", resolve("https://cdn/v.mp4").getOrNull())
        assertTrue(resolve("JSManage/videos/fire-safety.mp4").getOrThrow().startsWith(harness.cloud.baseUrl + "/files/"))
        assertEquals("视频文件不可用(STORAGE_FILE_NONEXIST)", resolve("cloud://none.mp4").exceptionOrNull()?.message)

        // Each fixed reply covers one failure: a refused call passes its message through, an empty
        // fileList and an entry without tempFileURL each get their own text.
        mapOf(
            """{"code":1,"message":"denied"}""" to "denied",
            """{"code":0,"data":{"fileList":[]}}""" to "云存储未返回播放地址",
            """{"code":0,"data":{"fileList":[{"code":"SUCCESS"}]}}""" to "视频临时链接为空",
        ).forEach { (reply, message) ->
            FixedReplyServer(200, reply).use { server ->
                System.setProperty("safety.cloudUrl", server.url)
                assertEquals(message, resolve("cloud://v.mp4").exceptionOrNull()?.message)
            }
        }
    }
}
