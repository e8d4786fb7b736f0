package com.prirerio.explorer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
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
        rule.waitUntil(10_000) { !rule.shows("Sign In") }
    }

    /** Disconnects from the drawer, back to the sign-in screen. */
    fun disconnect(rule: ComposeTestRule) {
        rule.onRoot().performTouchInput { swipeRight(startX = 1f, endX = centerX) }
        rule.onNodeWithText("Disconnect").performClick()
        rule.showsText("Sign In")
    }

    /**
     * Runs the main looper (or the given step) until the condition holds, for work that Compose's own
     * waits do not drive.
     */
    fun looperUntil(step: () -> Unit = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            step()
            Thread.sleep(20)
        }
    }
}

/** Waits until some node shows the text. */
fun ComposeTestRule.showsText(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }

/** Whether some node shows the text now. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/**
 * Under Robolectric a dialog holding a text field never lets Compose go idle (a layout in the field
 * is re-dirtied on every pass), so while one is open the clock is stepped by hand and the dialog, the
 * topmost window, is driven through its semantics actions, read without waiting for idle. The block
 * drives the dialog just opened and closes it.
 */
fun ComposeTestRule.inTextDialog(block: TextDialog.() -> Unit) {
    mainClock.autoAdvance = false
    try {
        TextDialog(this).apply { block(); repeat(5) { step() } }
    } finally {
        mainClock.autoAdvance = true
    }
}

class TextDialog(private val rule: ComposeTestRule) {
    fun stepUntil(condition: () -> Boolean) = TestServer.looperUntil(::step, condition)

    fun shows(text: String) = withText(text).isNotEmpty() || nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text }

    /** Replaces the text of the dialog's first text field. */
    fun type(text: String) =
        act(nodes().first { SemanticsActions.SetText in it.config }, SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /** Clicks what holds the text, failing if it is disabled. */
    fun click(text: String) {
        val target = generateSequence(withText(text).single()) { it.parent }.first { SemanticsActions.OnClick in it.config }
        check(SemanticsProperties.Disabled !in target.config) { "$text is disabled" }
        act(target, SemanticsActions.OnClick) { it() }
    }

    /** Flips the switch in the row labelled with the text. */
    fun toggle(label: String) =
        act(withText(label).single().parent!!.children.first { SemanticsProperties.ToggleableState in it.config }, SemanticsActions.OnClick) { it() }

    internal fun step() {
        rule.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun <T : Function<Boolean>> act(node: SemanticsNode, key: SemanticsPropertyKey<AccessibilityAction<T>>, call: (T) -> Boolean) {
        rule.runOnUiThread { call(node.config[key].action!!) }
        step()
    }

    private fun withText(text: String) = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<ViewRootForTest> =
            (if (view is ViewRootForTest) listOf(view) else emptyList()) + ((view as? ViewGroup)?.children?.flatMap { roots(it) } ?: emptySequence())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots(WindowManagerGlobal.getInstance().windowViews.last()).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }
}
