package com.prirerio.explorer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: the launcher activity starts as a phone starts it and its first screen shows. */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launcherShowsSignIn() {
        if (System.getProperty("prirerio.served") == null) TestServer.serve()
        rule.onNodeWithText("Sign In").assertExists()
        println(rule.onRoot(useUnmergedTree = true).printToString())
    }
}
