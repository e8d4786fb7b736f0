/*
 * Exercises sign-in through MainActivity against TestServer serving a folder with docs/inside.txt.
 * Setup only starts the server. Each test either taps the form itself or signs in with
 * TestServer.signIn, then checks what the screen, back handling or a newly launched activity
 * shows. Several tests close the activity and launch a new one to check what survives.
 */
package com.prirerio.explorer

import android.Manifest
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sign-in from the launcher activity against the stand-in serving a temporary folder. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule(order = 0) val fresh = TestServer.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var served: File

    @Before fun serve() {
        served = TestServer.serve()
        File(served, "docs").mkdir()
        File(served, "docs/inside.txt").writeText("hello")
    }

    /**
     * Back is sent through the activity's dispatcher on its own thread, as a system back would be.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun startAsksForTheNotificationPermission() {
        // Launching the activity must request exactly one permission: the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission?.requestedPermissions?.toList())
    }

    @Test fun blankFieldsShowTheFormMessage() {
        rule.onNodeWithText("Sign In").performClick()
        rule.onNodeWithText("Please enter server address, username, and password.").assertExists()
    }

    @Test fun wrongPasswordShowsAttemptsLeft() {
        TestServer.signIn(rule, password = "wrong")
        // A substring match, since the message also carries the number of attempts left.
        rule.showsText("attempt(s) left", substring = true)
        rule.onNodeWithText("Sign In").assertExists()
    }

    @Test fun trustSignsInAndListsTheServedFolder() {
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.onNodeWithText("docs").performClick()
        rule.showsText("inside.txt")
        back()
        // Back from inside docs must return to the parent listing.
        rule.showsText("docs")
    }

    @Test fun backOnSignInAfterDisconnectFromAFolderIsHandedOnAndStaysOn() {
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.onNodeWithText("docs").performClick()
        rule.showsText("inside.txt")
        TestServer.disconnect(rule)
        back()
        // After a disconnect, back on the sign-in screen must finish the activity. The back
        // callback must still be enabled afterwards.
        assert(rule.activity.isFinishing) { "Back was swallowed" }
        assert(rule.activity.onBackPressedDispatcher.hasEnabledCallbacks()) { "Back callback left off" }
    }

    @Test fun certificateMismatchResetTrustShowsTheHint() {
        TestServer.signIn(rule)
        rule.showsText("docs")
        TestServer.disconnect(rule)
        // Signing in against a second TestServer.serve() after the first enrollment must end in
        // the mismatch state.
        TestServer.serve()
        // Only the password is typed again; the form keeps the other fields from the earlier
        // sign-in.
        rule.onNodeWithText("Password").performTextInput(TestServer.PASSWORD)
        rule.onNodeWithText("Sign In").performClick()
        rule.showsText("Reset trust")
        rule.onNodeWithText("Reset trust").performClick()
        rule.showsText("Cleared cached certificates — tap Sign In to re-enroll.")
    }

    @Test fun keepLoggedInSignsInANewActivityByItself() {
        // The keep-logged-in switch is the only toggleable node on the form.
        rule.onNode(isToggleable()).performClick()
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.activityRule.scenario.close()
        // The new activity must list docs without any sign-in step.
        ActivityScenario.launch(MainActivity::class.java).use { rule.showsText("docs") }
    }

    @Test fun keepLoggedInTrustAskedAtStartEnrollsWithTheSavedPassword() {
        rule.onNode(isToggleable()).performClick()
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.activityRule.scenario.close()
        // Clearing the cached certificates for localhost makes the automatic sign-in at startup
        // stop at the trust prompt.
        PrirerioBridge.resetServerCerts("quic://", "localhost")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.showsText("Trust")
            rule.onNodeWithText("Trust").performClick()
            rule.showsText("docs")
        }
    }

    @Test fun themeChoiceIsKeptByANewActivity() {
        // The theme is read before the toggle so the new activity can be checked against its
        // opposite.
        val dark = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java].darkTheme
        rule.onNodeWithContentDescription("Toggle theme").performClick()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertEquals(!dark, ViewModelProvider(it)[ExplorerViewModel::class.java].darkTheme) }
        }
    }
}
