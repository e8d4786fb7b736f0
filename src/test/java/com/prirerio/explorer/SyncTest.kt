/*
 * Checks background sync of a local Photos folder with a.jpg and b.jpg to /backup on TestServer,
 * scheduled through WorkManager's test mode. Rules are added through the activity's view model.
 * The scheduled unique work is then inspected, or run through the test driver. Results are read
 * from the rule saved in PrirerioVault, from the served folder and from the posted notifications.
 */
package com.prirerio.explorer

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Background sync from the launcher activity against the stand-in serving a temporary folder, with
 * WorkManager's test driver in place of the phone's job scheduler. Each rule backs up a folder of
 * the app's files to /backup.
 */
@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0) val fresh = TestServer.freshViewModels
    /**
     * A SynchronousExecutor makes enqueued work run on the calling thread. This rule sits after
     * freshViewModels and before the activity is launched.
     */
    @get:Rule(order = 1) val work = object : ExternalResource() {
        override fun before() = WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var served: File
    private val photos get() = File(app.filesDir, "Photos")
    private val vm get() = ViewModelProvider(rule.activity)[ExplorerViewModel::class.java]

    @Before fun serve() {
        served = TestServer.serve()
        photos.mkdirs()
        File(photos, "a.jpg").writeText("first")
        File(photos, "b.jpg").writeText("second")
    }

    private fun addRule(): SyncRule {
        // Adds a backup rule with a 120-minute interval. The new rule is expected first in
        // vm.syncRules.
        vm.addSyncRule("Photos", photos.path, true, "Photos", "/backup", SyncMode.BACKUP_ONE_WAY, false, true, true, true, 120)
        return vm.syncRules.first()
    }

    /**
     * Periodic work is registered as the unique name prirerio_sync_ followed by the rule id, and
     * single() asserts there is exactly one entry.
     */
    private fun periodicWork(ruleId: String): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("prirerio_sync_$ruleId").get().single()

    /**
     * Reads the rule as stored in the vault, not vm's copy.
     */
    private fun savedRule(id: String) = PrirerioVault.loadSyncRules(app).single { it.id == id }

    @Test fun enablingARuleEnqueuesItsPeriodicWork() {
        val added = addRule()
        vm.toggleSyncRule(added, false)
        assertEquals(WorkInfo.State.CANCELLED, periodicWork(added.id).state)
        // The rule is re-read from vm before enabling it again rather than reusing the disabled
        // copy.
        vm.toggleSyncRule(vm.syncRules.first(), true)
        val info = periodicWork(added.id)
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // Enabling again must restore the 120-minute period, the unmetered-network constraint and
        // the charging constraint.
        assertEquals(TimeUnit.MINUTES.toMillis(120), info.periodicityInfo?.repeatIntervalMillis)
        assertEquals(NetworkType.UNMETERED, info.constraints.requiredNetworkType)
        assertTrue(info.constraints.requiresCharging())
    }

    @Test fun aManualOnlyRuleGetsNoPeriodicWork() {
        vm.addSyncRule("Photos", photos.path, true, "Photos", "/backup", SyncMode.MANUAL_ONLY, false, false, false, true, 60)
        // A MANUAL_ONLY rule must register no periodic work at all.
        assertEquals(emptyList<WorkInfo>(), WorkManager.getInstance(app).getWorkInfosForUniqueWork("prirerio_sync_${vm.syncRules.first().id}").get())
    }

    @Test fun periodicWorkWithASavedLoginUploadsAndRecordsTheRun() {
        // Keep-logged-in is switched on before signing in so that the worker has saved
        // credentials.
        vm.updateKeepLoggedIn(true)
        TestServer.signIn(rule)
        val added = addRule()
        File(served, "backup").mkdir()
        // A copy of a.jpg with the same content is already on the server, so only b.jpg is
        // uploaded. That gives "Backed up 1 • Skipped 1".
        File(served, "backup/a.jpg").writeText("first")
        val id = periodicWork(added.id).id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marking the constraints and the period delay as met makes the test driver run the
        // periodic work at once.
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        TestServer.looperUntil { savedRule(added.id).lastSyncEpochSec != null }
        assertEquals("second", File(served, "backup/b.jpg").readText())
        assertTrue(savedRule(added.id).lastSummary.startsWith("Backed up 1 • Skipped 1"))
        // After a pause and resume, vm's rule must equal the one the worker saved.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals(savedRule(added.id), vm.syncRules.single())
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.channelId == FolderSyncEngine.NOTIF_CHANNEL_ID })
    }

    @Test fun withoutASavedLoginTheWorkFailsAndChangesNothing() {
        val added = addRule()
        vm.runSyncNow(added)
        TestServer.looperUntil { vm.syncingRuleId == null }
        // Manual runs use their own unique name, prirerio_manual_sync_ followed by the rule id.
        val manual = WorkManager.getInstance(app).getWorkInfosForUniqueWork("prirerio_manual_sync_${added.id}").get()
        assertEquals(WorkInfo.State.FAILED, manual.single().state)
        assertEquals("Photos: No saved login — enable Keep Me Logged In", vm.statusMessage)
        assertNull(savedRule(added.id).lastSyncEpochSec)
        // Without saved credentials nothing reaches the server, not even a backup folder.
        assertEquals(emptyList<String>(), served.list()!!.toList())
    }
}
