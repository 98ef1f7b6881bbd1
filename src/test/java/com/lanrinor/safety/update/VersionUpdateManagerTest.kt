/*
 * Tests which version.json replies VersionUpdateManager.checkForUpdate turns into an offer, using
 * one fixed reply per call.
 */
package com.lanrinor.safety.update

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrinor.safety.AppHarness
import com.lanrinor.safety.FixedReplyServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VersionUpdateManagerTest {
    @get:Rule val harness = AppHarness()

    private fun check(json: String): AppVersionInfo? = FixedReplyServer(200, json).use { server ->
        System.setProperty("safety.versionUrl", server.url)
        runBlocking { VersionUpdateManager.checkForUpdate(harness.app) }
    }

    @Test
    fun onlyAHigherValidReleaseIsOffered() {
        // Code 4 is not offered while 5 is, so only codes above 4 count here; 5 without apkUrl,
        // and codes 0 and -1, give null too.
        assertNull(check("""{"androidNative":{"versionCode":4,"apkUrl":"http://h/a.apk"}}"""))
        assertNull(check("""{"androidNative":{"versionCode":5}}"""))
        assertNull(check("""{"androidNative":{"versionCode":0,"apkUrl":"http://h/a.apk"}}"""))
        assertNull(check("""{"androidNative":{"versionCode":-1,"apkUrl":"http://h/a.apk"}}"""))
        assertEquals(5, check("""{"androidNative":{"versionCode":5,"apkUrl":"http://h/a.apk"}}""")?.versionCode)
    }

    @Test
    fun androidNativeComesBeforeAndroid() {
        // androidNative wins even with the lower code; android is used only when androidNative is
        // not an object.
        val both = """"android":{"versionCode":6,"apkUrl":"http://h/old.apk"}"""
        assertEquals("http://h/new.apk", check("""{$both,"androidNative":{"versionCode":5,"apkUrl":"http://h/new.apk"}}""")?.apkUrl)
        assertEquals("http://h/old.apk", check("""{$both,"androidNative":"none"}""")?.apkUrl)
    }

    @Test
    fun forceUpdateOnlyWhenTrue() {
        // forceUpdate is true only for a literal true; false or a missing key both give false.
        val block = """"androidNative":{"versionCode":5,"apkUrl":"http://h/a.apk"}"""
        assertTrue(check("""{$block,"forceUpdate":true}""")!!.forceUpdate)
        assertFalse(check("""{$block,"forceUpdate":false}""")!!.forceUpdate)
        assertFalse(check("""{$block}""")!!.forceUpdate)
    }
}
