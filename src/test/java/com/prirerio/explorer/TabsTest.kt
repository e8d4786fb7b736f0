/*
 * Drives the launcher activity through its Phone, Backup and Transfers tabs and checks each
 * outcome on disk: files the app sends must land in the served folder, and restored files must
 * come back to the phone folder byte for byte. The rules run in a fixed order: view models are
 * dropped first, then device storage and WorkManager are set up, and only then is the activity
 * launched, so the activity sees both. Before each test, signIn seeds a photo on the phone and a
 * copy named photo.bin on the server. The two private helpers hold the backup-and-restore steps
 * shared by the plain and encrypted tests.
 */
package com.prirerio.explorer

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Phone, Backup and Transfers tabs from the launcher activity, signed in to the stand-in serving a
 * temporary folder. The phone's storage is another temporary folder, with all-files access granted
 * through the host's app-ops shadow before the activity starts. Background work is waited for by
 * running the main looper.
 */
@RunWith(AndroidJUnit4::class)
class TabsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own phone folder.
     */
    private val phone: File = Files.createTempDirectory("phone").toFile()
    private val pics = File(phone, "Pics")
    private val photo = File(pics, "a.jpg")
    /**
     * The same five bytes are compared after upload, download, backup and restore.
     */
    private val bytes = byteArrayOf(0, 7, 1, 9, 0)

    /**
     * Order 0 runs before the activity rule, which is what lets the activity's view model be built
     * against this test's Application.
     */
    @get:Rule(order = 0) val fresh = TestServer.freshViewModels
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Storage root and all-files access must be set before order 2 starts the activity,
            // which reads them.
            ShadowEnvironment.setExternalStorageDirectory(phone.toPath())
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode("android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var served: File
    /**
     * Each read asks the provider for the activity's existing ExplorerViewModel, so it sees the
     * live state rather than a new model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java]

    /**
     * Runs after every rule's before step, so the activity is already up when the served folder is
     * created and sign-in starts.
     */
    @Before fun signIn() {
        pics.mkdir()
        photo.writeBytes(bytes)
        served = TestServer.serve()
        File(served, "photo.bin").writeBytes(bytes)
        TestServer.signIn(rule)
        // Seeing the seeded remote file shows that sign-in finished and the remote listing loaded.
        rule.showsText("photo.bin")
    }

    /**
     * Requiring a sibling labelled Remote confines the match to the tab row, ignoring other nodes
     * with the same text.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and hasAnySibling(hasText("Remote")))

    /** Sends Pics from the Phone tab to Backup, confirms the add-rule form, then syncs the rule from its card. */
    private fun backUpPicsAndSync(encrypt: Boolean) {
        tab("Phone").performClick()
        rule.showsText("Pics")
        rule.onNodeWithContentDescription("Back up").performClick()
        // The add-rule form holds a text field, so it is driven by hand through inTextDialog.
        rule.inTextDialog {
            stepUntil { shows("Back up ${pics.absolutePath}") }
            if (encrypt) toggle("Encrypt")
            click("OK")
        }
        // single() also fails if the confirm created no rule or more than one.
        assertEquals(pics.absolutePath, vm.syncRules.single().localPathOrUri)
        rule.onNodeWithText("Sync").performClick()
        // A null syncingRuleId alone is also true before the sync starts, so the rule's last-sync
        // time must be set too.
        TestServer.looperUntil { vm.syncingRuleId == null && vm.syncRules.single().lastSyncEpochSec != null }
    }

    /** Deletes the phone copy, then restores the rule from its card and the confirm dialog. */
    private fun restoreFromTheCard() {
        // With the phone copy gone, the file existing afterwards proves that the restore wrote it.
        photo.delete()
        rule.onNodeWithText("Restore").performClick()
        rule.onNodeWithText("OK").performClick()
        TestServer.looperUntil { vm.syncingRuleId == null && photo.exists() }
        assertArrayEquals(bytes, photo.readBytes())
    }

    @Test fun phoneTabListsAFolderAndUploadsAFile() {
        tab("Phone").performClick()
        rule.showsText("Pics")
        rule.onNodeWithText("Pics").performClick()
        rule.showsText("a.jpg")
        rule.onNodeWithText("..").assertExists()
        rule.onNodeWithContentDescription("Upload").performClick()
        // The content is checked as well because the file can exist before all its bytes are
        // written.
        TestServer.looperUntil { File(served, "a.jpg").exists() && File(served, "a.jpg").readBytes().contentEquals(bytes) }
    }

    @Test fun backedUpFolderSyncsIntoTheServedFolderAndRestores() {
        backUpPicsAndSync(encrypt = false)
        // A plain backup lands under PhoneBackups/Pics in the served folder, keeping the file's
        // name.
        assertArrayEquals(bytes, File(served, "PhoneBackups/Pics/a.jpg").readBytes())
        restoreFromTheCard()
    }

    @Test fun withAPassphraseTheBackupIsEncryptedAndRestoresPlain() {
        tab("Backup").performClick()
        rule.onNodeWithText("Backup passphrase").performTextInput("long passphrase")
        rule.onNodeWithText("Save Passphrase").performClick()
        rule.showsText("Encryption passphrase is set")
        backUpPicsAndSync(encrypt = true)
        val sealed = File(served, "PhoneBackups/Pics/a.jpg.kenc")
        // The sealed copy carries the .kenc suffix and must be longer than the five plain bytes.
        assert(sealed.length() > bytes.size) { "no encrypted copy in the served folder" }
        assertFalse(File(served, "PhoneBackups/Pics/a.jpg").exists())
        restoreFromTheCard()
    }

    @Test fun transfersTabListsAFinishedDownloadOpensItAndClearsIt() {
        rule.onNodeWithText("photo.bin").performClick()
        rule.onNodeWithText("Download").performClick()
        // The download is finished only when the single transfer entry reports the status
        // "completed".
        TestServer.looperUntil { vm.transfers.singleOrNull()?.status == "completed" }
        tab("Transfers").performClick()
        rule.showsText("photo.bin")
        rule.showsText("Completed", substring = true)
        rule.onNodeWithText("Open").performClick()
        // Open should hand the file to another app through a view intent with a content URI, which
        // the shadow records.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content", opened.data?.scheme)
        rule.onNodeWithText("Clear finished").performClick()
        rule.showsText("No transfers yet")
        // After clearing, no node may still show the file name.
        assert(rule.onAllNodes(hasText("photo.bin")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun folderPickedInTheBrowserRunsWithRunAllAndIsDeletedFromItsDetail() {
        tab("Backup").performClick()
        rule.onNodeWithText("Add Backup Folder").performClick()
        // Tapping Pics in the folder browser picks it, and the chosen absolute path is then shown.
        rule.onNodeWithText("Pics").performClick()
        rule.showsText(pics.absolutePath)
        rule.onNodeWithText("OK").performClick()
        rule.inTextDialog {
            stepUntil { shows("Back up ${pics.absolutePath}") }
            // Sets a name for the rule, which its card then shows.
            type("My pics")
            click("OK")
        }
        rule.showsText("My pics")
        rule.onNodeWithText("Run All Now").performClick()
        TestServer.looperUntil { vm.syncingRuleId == null && File(served, "PhoneBackups/Pics/a.jpg").exists() }
        rule.onNodeWithContentDescription("Detail").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { !rule.shows("My pics") }
        // The saved rules must be empty too, so removing the card alone does not pass.
        assert(PrirerioVault.loadSyncRules(rule.activity).isEmpty())
    }
}
