/*
 * Drives the remote explorer through MainActivity's UI against TestServer and checks results on
 * the served folder on disk, not only on screen. Before each test, the folder gets photo.bin,
 * note.txt and an empty docs, then sign-in runs until photo.bin is listed. Menu actions go through
 * fromMenu and name prompts through name. Background work is awaited with waitFor or
 * TestServer.looperUntil instead of being checked once.
 */
package com.prirerio.explorer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Remote explorer jobs from the launcher activity, signed in to the stand-in serving a temporary folder.
 * Dialogs that ask for a name or text are driven through [inTextDialog].
 */
@RunWith(AndroidJUnit4::class)
class ExplorerTest {
    /**
     * Rule order 0 is the outer rule, so TestServer.freshViewModels is applied before rule 1
     * launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = TestServer.freshViewModels
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var served: File
    /**
     * The zero bytes make the content binary, so byte-for-byte comparisons catch any copy that
     * treats it as text.
     */
    private val bytes = byteArrayOf(0, 1, 2, 0)
    /**
     * The getter looks up the activity's ExplorerViewModel on every use, so it follows the current
     * activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java]

    /**
     * Files are written before signing in so that the first listing already contains them.
     * showsText then waits for that listing.
     */
    @Before fun signIn() {
        served = TestServer.serve()
        File(served, "photo.bin").writeBytes(bytes)
        File(served, "note.txt").writeText("old text")
        File(served, "docs").mkdir()
        TestServer.signIn(rule)
        rule.showsText("photo.bin")
    }

    /**
     * waitUntil throws once 10 000 ms pass without the condition becoming true, which fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /**
     * Taps the entry, then the action text in whatever menu that tap opened.
     */
    private fun fromMenu(name: String, action: String) {
        rule.onNodeWithText(name).performClick()
        rule.onNodeWithText(action).performClick()
    }

    /** Types the name into the name dialog just opened and confirms it. */
    private fun name(text: String) = rule.inTextDialog {
        // Waits for OK so the typed text goes into the dialog's field and not elsewhere.
        stepUntil { shows("OK") }
        type(text)
        click("OK")
    }

    /**
     * The Upload button opens the menu that holds New folder. Rename must keep the bytes and drop
     * the old name.
     */
    @Test fun newFolderRenameAndDelete() {
        rule.onNodeWithContentDescription("Upload").performClick()
        rule.onNodeWithText("New folder").performClick()
        name("made")
        rule.showsText("made")
        assert(File(served, "made").isDirectory)
        fromMenu("photo.bin", "Rename")
        name("kept.bin")
        rule.showsText("kept.bin")
        assertArrayEquals(bytes, File(served, "kept.bin").readBytes())
        assert(!File(served, "photo.bin").exists())
        fromMenu("kept.bin", "Delete")
        // The deletion is polled rather than checked once.
        waitFor { !File(served, "kept.bin").exists() }
    }

    @Test fun copyThenPasteIntoAFolder() {
        fromMenu("photo.bin", "Copy")
        rule.onNodeWithText("docs").performClick()
        // Waiting for the empty-folder text makes sure navigation into docs finished before Paste
        // is tapped.
        rule.showsText("Folder is empty")
        rule.onNodeWithText("Paste").performClick()
        waitFor { File(served, "docs/photo.bin").let { it.exists() && it.readBytes().contentEquals(bytes) } }
        // The source still being there shows that Paste copied rather than moved.
        assert(File(served, "photo.bin").exists())
    }

    @Test fun compressThenExtract() {
        fromMenu("photo.bin", "Compress")
        name("pack.tar.gz")
        rule.showsText("pack.tar.gz")
        // Deleting the original means photo.bin can only reappear from the archive.
        File(served, "photo.bin").delete()
        fromMenu("pack.tar.gz", "Extract here")
        waitFor { File(served, "photo.bin").let { it.exists() && it.readBytes().contentEquals(bytes) } }
    }

    @Test fun longPressSelectsAndTheSelectionCompresses() {
        // A long press starts selection, and the plain click after it adds note.txt, giving "2
        // selected".
        rule.onNodeWithText("photo.bin").performTouchInput { longClick() }
        rule.onNodeWithText("note.txt").performClick()
        rule.showsText("2 selected")
        rule.onNodeWithContentDescription("Compress").performClick()
        name("both.tar.gz")
        rule.showsText("both.tar.gz")
        // Only the gzip layer is undone. Tar headers store names as raw bytes, and ISO-8859-1 maps
        // each byte to one char, so a substring search finds the names.
        val listing = String(GZIPInputStream(File(served, "both.tar.gz").inputStream()).readBytes(), Charsets.ISO_8859_1)
        assert("photo.bin" in listing && "note.txt" in listing)
    }

    @Test fun searchWithAHitAndWithNone() {
        // Search is opened by setting the flag on vm directly, not through a button.
        vm.searchActive = true
        rule.onNode(hasSetTextAction()).performTextInput("phot")
        waitFor {
            rule.onAllNodes(hasText("photo.bin")).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText("note.txt")).fetchSemanticsNodes().isEmpty()
        }
        // Replacement, not input, so the new query doesn't append to "phot".
        rule.onNode(hasSetTextAction()).performTextReplacement("nothing-like-it")
        rule.showsText("No matching files found")
    }

    @Test fun propertiesChmodAndChecksum() {
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        val expected = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val photo = File(served, "photo.bin").toPath()
        fromMenu("photo.bin", "Properties")
        rule.inTextDialog {
            stepUntil { shows("Compute SHA-256") }
            click("Compute SHA-256")
            stepUntil { shows("SHA-256: $expected") }
            type("600")
            click("Apply permissions")
            // Octal 600 must appear on disk as owner read and write only.
            stepUntil { PosixFilePermissions.toString(Files.getPosixFilePermissions(photo)) == "rw-------" }
            click("Close")
        }
    }

    @Test fun recursiveChmodOfAFolderReachesItsFiles() {
        val inside = File(served, "docs/inside.txt").apply { writeText("x") }.toPath()
        // The Info icon is picked inside the row that contains the docs text, not the icon of any
        // other row.
        rule.onNode(hasContentDescription("Info") and hasAnyAncestor(hasText("docs"))).performClick()
        rule.inTextDialog {
            stepUntil { shows("Recursive") }
            toggle("Recursive")
            type("700")
            click("Apply permissions")
            // With Recursive on, mode 700 must reach the file inside docs as rwx------.
            stepUntil { PosixFilePermissions.toString(Files.getPosixFilePermissions(inside)) == "rwx------" }
            click("Close")
        }
    }

    @Test fun editorSaveLandsInTheServedFolder() {
        rule.onNodeWithText("note.txt").performClick()
        rule.inTextDialog {
            // Waiting for the old text confirms the editor loaded the file before anything is
            // typed.
            stepUntil { shows("old text") }
            type("new text")
            click("Save")
            stepUntil { File(served, "note.txt").readText() == "new text" }
            click("Close")
        }
    }

    @Test fun drawerDisconnectsToSignIn() = TestServer.disconnect(rule)

    @Test fun downloadReachesTheAppsDownloadFolder() {
        fromMenu("photo.bin", "Download")
        // Downloads land under Prirerio in the app's external Downloads folder.
        val local = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Prirerio/photo.bin")
        // Waiting for the full length, not just for the file to exist, avoids comparing a partly
        // written file.
        waitFor { local.exists() && local.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, local.readBytes())
    }

    @Test fun cancelledDownloadEndsCancelledWithNoFileLeft() {
        // A named pipe fed a little at a time holds the download running until the reader stops.
        val pipe = File(served, "docs/held.bin")
        // Relies on a mkfifo command on the machine running the tests.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        // Opening the pipe blocks until a reader opens it. The writer then sends four bytes every
        // 20 ms without end. runCatching swallows the error when the reader goes away, and the
        // daemon flag keeps the thread from holding the JVM open.
        thread(isDaemon = true) { runCatching { pipe.outputStream().use { while (true) { it.write(bytes); it.flush(); Thread.sleep(20) } } } }
        rule.onNodeWithText("docs").performClick()
        rule.showsText("held.bin")
        fromMenu("held.bin", "Download")
        // The Transfers tab is told apart from the tab's own header by having a Remote sibling.
        rule.onNode(hasText("Transfers", substring = true) and hasAnySibling(hasText("Remote"))).performClick()
        rule.onNodeWithContentDescription("Cancel").performClick()
        TestServer.looperUntil { vm.transfers.single().status == "cancelled" }
        // A cancelled download must leave no partial file behind.
        assert(!File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Prirerio/held.bin").exists())
    }

    @Test fun uploadOfAPickedDocumentLandsInTheFolder() {
        val picked = File(Files.createTempDirectory("picked").toFile(), "picked.txt").apply { writeText("from the phone") }
        rule.onNodeWithContentDescription("Upload").performClick()
        rule.onNodeWithText("Upload").performClick()
        // Robolectric's shadow records the picker request and feeds back a file Uri, so no real
        // document picker runs.
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestServer.looperUntil { File(served, "picked.txt").exists() && File(served, "picked.txt").readText() == "from the phone" }
    }
}
