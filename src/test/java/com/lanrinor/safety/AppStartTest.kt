/*
 * Launches MainActivity signed out, waits for the login screen and prints each text of the
 * unmerged semantics tree to standard output; it asserts nothing beyond that wait.
 */
package com.lanrinor.safety

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity with the stand-ins running; prints the texts of the first screen. */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes the harness the outer rule, so its server, URL properties and session are
     * ready before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstScreen() {
        compose.waitForText("员工登录")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println(it.text) }
    }
}
