package com.prirerio.explorer

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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

    @Test fun blankFieldsShowTheFormMessage() {
        rule.onNodeWithText("Sign In").performClick()
        rule.onNodeWithText("Please enter server address, username, and password.").assertExists()
    }

    @Test fun wrongPasswordShowsAttemptsLeft() {
        TestServer.signIn(rule, password = "wrong")
        rule.showsText("attempt(s) left", substring = true)
        rule.onNodeWithText("Sign In").assertExists()
    }

    @Test fun trustSignsInAndListsTheServedFolder() {
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.onNodeWithText("docs").performClick()
        rule.showsText("inside.txt")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.showsText("docs")
    }

    @Test fun keepLoggedInSignsInANewActivityByItself() {
        rule.onNode(isToggleable()).performClick()
        TestServer.signIn(rule)
        rule.showsText("docs")
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { rule.showsText("docs") }
    }

    @Test fun themeChoiceIsKeptByANewActivity() {
        val dark = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java].darkTheme
        rule.onNodeWithContentDescription("Toggle theme").performClick()
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { assertEquals(!dark, ViewModelProvider(it)[ExplorerViewModel::class.java].darkTheme) }
        }
    }
}
