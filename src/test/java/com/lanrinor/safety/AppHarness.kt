package com.lanrinor.safety

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanrinor.safety.cloud.CloudAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.cloud.CloudStandIn
import stubs.keystore.FakeAndroidKeyStore

/** The test signs in as this employee before the app starts. */
@Retention(AnnotationRetention.RUNTIME)
annotation class SignedIn(val name: String = "张三")

/** The update check finds the stand-in's newer release. */
@Retention(AnnotationRetention.RUNTIME)
annotation class UpdateOffered

/**
 * Outer rule of the app tests: starts the stand-ins, points the app's URL settings at them and
 * stores a session when the test asks, all before MainActivity starts.
 */
class AppHarness : TestRule {
    lateinit var cloud: CloudStandIn
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            FakeAndroidKeyStore.install()
            cloud = CloudStandIn()
            try {
                System.setProperty("safety.cloudUrl", cloud.functionUrl)
                val offered = description.getAnnotation(UpdateOffered::class.java) != null
                System.setProperty("safety.versionUrl", if (offered) cloud.versionJsonUrl else "${cloud.baseUrl}/none")
                CloudAuth.logout(app)
                description.getAnnotation(SignedIn::class.java)?.let { signIn(it.name) }
                base.evaluate()
            } finally {
                cloud.close()
            }
        }
    }

    fun signIn(name: String) {
        check(runBlocking { CloudAuth.loginEmployee(app, name, PHONES.getValue(name)) }.success)
        forgetSessionInMemory()
    }

    companion object {
        val PHONES = mapOf("张三" to "13800000001", "李四" to "13800000002")

        /** As after a restart of the app's process: only the stored session is left. */
        fun forgetSessionInMemory() {
            CloudAuth::class.java.getDeclaredField("session").apply { isAccessible = true }.set(CloudAuth, null)
        }
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a toast with the text, then forgets the toasts shown so far. */
fun ComposeTestRule.waitForToast(text: String) {
    waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }
    ShadowToast.reset()
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Home → the course's learning screen. */
fun AppRule.openCourse(title: String) {
    waitForText(title)
    onNodeWithText(title).performClick()
    waitForText("开始学习")
}

/** Presses the camera button and answers the camera's request with a picture. */
fun AppRule.takePhoto(button: String = "拍照") {
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    onNodeWithText(button).performClick()
    val shadow = shadowOf(activity)
    waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
    val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
}

/** Steps the video players and the main looper until the text shows. */
fun ComposeTestRule.playUntil(text: String) = assertTrue(
    PlaybackDriver.runUntil({ onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }, 100, 60_000)
)
