package com.prirerio.explorer

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Serves a fresh temporary folder through the engine stand-in and signs in to it. */
object TestServer {
    const val USER = "tester"
    const val PASSWORD = "secret-pass"

    /**
     * Robolectric gives each test a new Application, but the view-model factory keeps the first
     * one; dropping it before the activity starts gives each test's model that test's own files.
     */
    val freshViewModels: TestRule = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    fun serve(): File {
        val dir = Files.createTempDirectory("served").toFile()
        System.setProperty("prirerio.served", dir.path)
        System.setProperty("prirerio.user", USER)
        System.setProperty("prirerio.password", PASSWORD)
        PrirerioBridgeShadow.reset()
        return dir
    }

    fun signIn(rule: ComposeTestRule, password: String = PASSWORD) {
        rule.onNodeWithText("Server").performTextInput("localhost")
        rule.onNodeWithText("Username").performTextInput(USER)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign In").performClick()
        rule.showsText("Trust")
        rule.onNodeWithText("Trust").performClick()
        if (password != PASSWORD) return
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sign In")).fetchSemanticsNodes().isEmpty() }
    }

    /** Runs the main looper until the condition holds, for work that Compose's own waits do not drive. */
    fun looperUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}

/** Waits until some node shows the text. */
fun ComposeTestRule.showsText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
