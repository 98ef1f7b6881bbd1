package com.lanrinor.safety

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.lanrinor.safety.cloud.CloudAuth
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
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

fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(15_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }
