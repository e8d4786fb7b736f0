package com.prirerio.explorer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Remote explorer jobs from the launcher activity, signed in to the stand-in serving a temporary folder.
 * Under Robolectric a dialog holding a text field never lets Compose go idle, so the jobs whose dialog
 * asks for a name or text are driven through the view model that the dialog calls, and waited for by
 * running the main looper; every other job goes through the screen.
 */
@RunWith(AndroidJUnit4::class)
class ExplorerTest {
    @get:Rule(order = 0) val fresh = TestServer.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var served: File
    private val bytes = byteArrayOf(0, 1, 2, 0)
    private val vm get() = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java]

    @Before fun signIn() {
        served = TestServer.serve()
        File(served, "photo.bin").writeBytes(bytes)
        File(served, "note.txt").writeText("old text")
        File(served, "docs").mkdir()
        TestServer.signIn(rule)
        rule.showsText("photo.bin")
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun entry(name: String) = vm.entries.first { it.name == name }

    private fun fromMenu(name: String, action: String) {
        rule.onNodeWithText(name).performClick()
        rule.onNodeWithText(action).performClick()
    }

    @Test fun newFolderRenameAndDelete() {
        vm.createFolder("made")
        rule.showsText("made")
        assert(File(served, "made").isDirectory)
        vm.renameEntry(entry("made"), "kept")
        rule.showsText("kept")
        assert(File(served, "kept").isDirectory && !File(served, "made").exists())
        fromMenu("photo.bin", "Delete")
        waitFor { !File(served, "photo.bin").exists() }
    }

    @Test fun copyThenPasteIntoAFolder() {
        fromMenu("photo.bin", "Copy")
        rule.onNodeWithText("docs").performClick()
        rule.showsText("Folder is empty")
        rule.onNodeWithText("Paste").performClick()
        waitFor { File(served, "docs/photo.bin").let { it.exists() && it.readBytes().contentEquals(bytes) } }
        assert(File(served, "photo.bin").exists())
    }

    @Test fun compressThenExtract() {
        vm.compressEntry(entry("photo.bin"), "pack")
        rule.showsText("pack.tar.gz")
        File(served, "photo.bin").delete()
        fromMenu("pack.tar.gz", "Extract here")
        waitFor { File(served, "photo.bin").let { it.exists() && it.readBytes().contentEquals(bytes) } }
    }

    @Test fun searchWithAHitAndWithNone() {
        vm.searchActive = true
        rule.onNode(hasSetTextAction()).performTextInput("phot")
        waitFor {
            rule.onAllNodes(hasText("photo.bin")).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText("note.txt")).fetchSemanticsNodes().isEmpty()
        }
        rule.onNode(hasSetTextAction()).performTextReplacement("nothing-like-it")
        rule.showsText("No matching files found")
    }

    @Test fun propertiesChmodAndChecksum() {
        vm.openProperties("/photo.bin")
        TestServer.looperUntil { vm.propertiesState?.props != null }
        vm.computeSha256("/photo.bin")
        TestServer.looperUntil { vm.propertiesState?.sha256 != null }
        val expected = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(expected, vm.propertiesState?.sha256)
        vm.applyChmod("/photo.bin", "600".toInt(8), recursive = false)
        TestServer.looperUntil { PosixFilePermissions.toString(Files.getPosixFilePermissions(File(served, "photo.bin").toPath())) == "rw-------" }
    }

    @Test fun editorSaveLandsInTheServedFolder() {
        vm.openTextEditor(entry("note.txt"))
        TestServer.looperUntil { vm.editorState?.loading == false }
        assertEquals("old text", vm.editorState?.content)
        vm.updateEditorContent("new text")
        vm.saveEditor()
        TestServer.looperUntil { File(served, "note.txt").readText() == "new text" }
    }

    @Test fun downloadReachesTheAppsDownloadFolder() {
        fromMenu("photo.bin", "Download")
        val local = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Prirerio/photo.bin")
        waitFor { local.exists() && local.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, local.readBytes())
    }

    @Test fun uploadOfAPickedDocumentLandsInTheFolder() {
        val picked = File(Files.createTempDirectory("picked").toFile(), "picked.txt").apply { writeText("from the phone") }
        rule.onNodeWithContentDescription("Upload").performClick()
        rule.onNodeWithText("Upload").performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestServer.looperUntil { File(served, "picked.txt").exists() && File(served, "picked.txt").readText() == "from the phone" }
    }
}
