/*
 * Checks the update flow under @UpdateOffered, which points the version URL at the server's
 * version.json. The offer appears at start and again from the profile, and 立即更新 downloads the
 * package and hands it to the installer.
 */
package com.lanrinor.safety

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    @SignedIn
    @UpdateOffered
    fun theOfferedReleaseIsDownloadedAndHandedToTheInstaller() {
        compose.waitForText("发现新版本 1.0.4")
        // Dismissing with 稍后再说 does not stop a manual check from offering the release again.
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("检查更新（暂不可用）").performClick()
        compose.waitForText("发现新版本 1.0.4")
        compose.onNodeWithText("安装包大小：210 B").assertExists()
        compose.onNodeWithText("1. 课程视频播放更流畅").assertExists()
        compose.onNodeWithText("立即更新").performClick()

        // The download ends in an ACTION_VIEW intent for a FileProvider content URI with read
        // permission granted, and the file under cacheDir/updates must match byte for byte what
        // the server serves from the update resource folder.
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.lanrinor.safety.fileprovider/updates/update_5.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val served = javaClass.classLoader!!.getResourceAsStream("update/app-release.apk")!!.readBytes()
        assertArrayEquals(served, File(harness.app.cacheDir, "updates/update_5.apk").readBytes())
    }
}
