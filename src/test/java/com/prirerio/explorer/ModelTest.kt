/*
 * Checks that what ExplorerViewModel saves is read back by a second ExplorerViewModel built on the
 * same Application, as after a restart. It also checks that the keep-logged-in and biometric flags
 * and the vault credentials change together. WorkManager is put into test mode before each test.
 */
package com.prirerio.explorer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The model's saved session and settings, read back by a new ExplorerViewModel as after a restart. */
@RunWith(AndroidJUnit4::class)
class ModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @Test fun rulesAndCredentialsSurviveANewModel() {
        val vm = ExplorerViewModel(app)
        // 120 is the interval in minutes, as SyncTest's periodicity check shows.
        vm.addSyncRule("Camera", "/sdcard/DCIM", true, "DCIM", "/backup/dcim", SyncMode.TWO_WAY_SYNC, true, false, true, false, 120)
        PrirerioVault.saveCredentials(app, VaultCredentials("quic://", "host", "me", "pw", "box"))
        // Idling the main looper runs any saves posted to it before the second model reads them
        // back.
        ShadowLooper.idleMainLooper()
        val again = ExplorerViewModel(app)
        assertEquals(vm.syncRules, again.syncRules)
        assertEquals("pw", PrirerioVault.loadCredentials(app)?.password)
    }

    @Test fun keepLoggedInAndBiometricsFollowEachOther() {
        PrirerioVault.saveCredentials(app, VaultCredentials("quic://", "host", "me", "pw", "box"))
        val vm = ExplorerViewModel(app)
        // Turning biometrics on must force keep-logged-in on.
        vm.updateBiometricEnabled(true)
        assertTrue(vm.keepLoggedIn)
        // Turning keep-logged-in off must also turn biometrics off and empty the vault, and a new
        // model must still see biometrics off.
        vm.updateKeepLoggedIn(false)
        assertFalse(vm.biometricEnabled)
        assertFalse(vm.hasSavedVault)
        assertNull(PrirerioVault.loadCredentials(app))
        assertFalse(ExplorerViewModel(app).biometricEnabled)
    }

    @Test fun clearingTheSessionForgetsTheCredentials() {
        PrirerioVault.saveCredentials(app, VaultCredentials("quic://", "host", "me", "pw", "box"))
        val vm = ExplorerViewModel(app)
        // Disconnecting with forgetSavedSession must delete the vault credentials, not just end
        // the session.
        vm.disconnect(forgetSavedSession = true)
        ShadowLooper.idleMainLooper()
        assertNull(PrirerioVault.loadCredentials(app))
        assertFalse(ExplorerViewModel(app).hasSavedVault)
    }
}
